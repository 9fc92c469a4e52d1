package com.solvalio.android.pdf.annotations.markup;

/**
 * A widget that takes no input; so far a type the viewer tests for.
 */
public abstract class NonInteractiveWidget extends FormWidget {
}
