package com.solvalio.android.pdfViewer.actions;

/**
 * An action of a link, an annotation or a form field (PDF 32000 12.6); the viewer's handleActions runs it.
 */
public abstract class Action {

	/**
	 * @return the /S name of the action dictionary
	 */
	public abstract String getActionType();

	/**
	 * A readable name of the action type, for display.
	 */
	public abstract String getActionTypeDesc();
}
