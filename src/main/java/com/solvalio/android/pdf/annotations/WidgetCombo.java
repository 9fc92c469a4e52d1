package com.solvalio.android.pdf.annotations;

/**
 * The widget of a combo box.
 */
public interface WidgetCombo extends Widget {
}
