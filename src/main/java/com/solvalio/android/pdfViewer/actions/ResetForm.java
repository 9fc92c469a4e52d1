package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.objects.PdfArray;

/**
 * Reset the form's fields to their default values (/ResetForm).
 */
public class ResetForm extends Action {
	private int flags;
	private PdfArray fields;

	/**
	 * Flags 0 and null fields, so every field is reset.
	 */
	public ResetForm() {
	}

	/**
	 * @param flags  the /Flags entry: bit 1 resets all fields but those of /Fields
	 */
	public ResetForm(int flags, PdfArray fields) {
		this.flags = flags;
		this.fields = fields;
	}

	@Override
	public String getActionType() {
		return "ResetForm";
	}

	@Override
	public String getActionTypeDesc() {
		return "Reset a Form";
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * @return the /Fields entry: the fields reset, or left alone with the Include/Exclude flag; null for all
	 */
	public PdfArray getFields() {
		return fields;
	}
}
