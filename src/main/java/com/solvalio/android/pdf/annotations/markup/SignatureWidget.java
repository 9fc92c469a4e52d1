package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.form.fields.BaseFormField;

/**
 * The widget of a signature field: it draws its appearance stream and takes no input.
 */
public class SignatureWidget extends NonInteractiveWidget {

	public SignatureWidget(float pageHeight, BaseFormField field) {
		// Adds nothing to NonInteractiveWidget; only the type marks it a signature.
		super(pageHeight, field);
	}
}
