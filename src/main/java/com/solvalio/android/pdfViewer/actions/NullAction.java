package com.solvalio.android.pdfViewer.actions;

/**
 * An action that does nothing: one without /S, or one that could not be read.
 */
public class NullAction extends Action {

	@Override
	public String getActionType() {
		// "None" marks the absent or unreadable action; it is not an /S name of PDF.
		return "None";
	}

	@Override
	public String getActionTypeDesc() {
		return "None";
	}
}
