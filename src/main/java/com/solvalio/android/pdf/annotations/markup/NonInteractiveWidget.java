package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.form.fields.BaseFormField;

/**
 * A widget that takes no input; so far a type the viewer tests for.
 */
public abstract class NonInteractiveWidget extends FormWidget {

	public NonInteractiveWidget(float scale, BaseFormField field) {
		super(scale, field);
	}
}
