package com.solvalio.android.pdf.annotations;

/**
 * The widget of a list box.
 */
public interface WidgetList extends Widget {
}
