package com.solvalio.android.pdf.annotations;

/**
 * The widget of a text field.
 */
public interface WidgetText extends Widget {

	/**
	 * Takes an Integer rather than an int, so null can be passed.
	 */
	void setMaxLength(Integer max);
}
