/*
 * Holds the target of a PDF URI action and reports that action's type name and a readable
 * description.
 */
package com.solvalio.android.pdfViewer.actions;

/**
 * Open a web address (/URI).
 */
public class URLAction extends Action {
	private String url;

	public URLAction(String url) {
		this.url = url;
	}

	@Override
	public String getActionType() {
		return "URI";
	}

	@Override
	public String getActionTypeDesc() {
		return "Open a Web Link";
	}

	public String getURL() {
		return url;
	}
}
