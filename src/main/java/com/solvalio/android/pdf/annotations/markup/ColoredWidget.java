package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.annotations.WidgetPushButton;
import com.solvalio.android.pdf.form.fields.BaseFormField;

/**
 * The widget of a button field that is not a push button: it draws its appearance stream.
 */
public class ColoredWidget extends WidgetAnnotation implements WidgetPushButton {

	/**
	 * Takes the page height and the button's field; WidgetAnnotation does the rest.
	 */
	public ColoredWidget(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}
}
