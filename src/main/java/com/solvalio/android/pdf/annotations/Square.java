package com.solvalio.android.pdf.annotations;

/**
 * A Square annotation: a rectangle.
 */
public interface Square extends Annotation {
}
