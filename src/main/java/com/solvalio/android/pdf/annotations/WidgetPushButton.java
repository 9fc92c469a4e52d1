package com.solvalio.android.pdf.annotations;

/**
 * The widget of a push button.
 */
public interface WidgetPushButton extends Widget {
}
