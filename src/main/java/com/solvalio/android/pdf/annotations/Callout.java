package com.solvalio.android.pdf.annotations;

/**
 * A FreeText callout annotation: a text box with a leader line.
 */
public interface Callout extends Annotation {
}
