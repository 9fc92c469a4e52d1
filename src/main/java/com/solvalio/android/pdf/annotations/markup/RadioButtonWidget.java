package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.form.fields.BaseFormField;

/**
 * One button of a radio group; its on state is the group's value when chosen.
 */
public class RadioButtonWidget extends WidgetAnnotation {

	public RadioButtonWidget(float pageHeight, BaseFormField field) {
		// Adds no state; the on state and selection come from WidgetAnnotation.
		super(pageHeight, field);
	}
}
