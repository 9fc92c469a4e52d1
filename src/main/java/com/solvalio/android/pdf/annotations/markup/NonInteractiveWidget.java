package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.form.fields.BaseFormField;

/**
 * A widget that takes no input; the viewer draws it and makes no editor for it.
 */
public class NonInteractiveWidget extends FormWidget {

	public NonInteractiveWidget(float pageHeight, BaseFormField field) {
		// Adds no state of its own; everything comes from FormWidget.
		super(pageHeight, field);
	}
}
