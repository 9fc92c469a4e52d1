package com.solvalio.android.pdf.annotations;

/**
 * A Circle annotation: an ellipse in its rectangle.
 */
public interface Circle extends Annotation {
}
