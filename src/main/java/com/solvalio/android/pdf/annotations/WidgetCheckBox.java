package com.solvalio.android.pdf.annotations;

/**
 * The widget of a check box.
 */
public interface WidgetCheckBox extends Widget {

	/**
	 * The value the field takes when this box is checked.
	 */
	String getOnValue();
}
