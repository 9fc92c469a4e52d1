package com.solvalio.android.pdfViewer.actions;

/**
 * Reset the form's fields to their default values (/ResetForm).
 */
public class ResetForm extends Action {

	@Override
	public String getActionType() {
		return "ResetForm";
	}

	@Override
	public String getActionTypeDesc() {
		return "Reset a Form";
	}
}
