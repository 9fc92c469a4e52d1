package com.solvalio.android.pdfViewer.actions;

/**
 * Open a file with the application for it (/Launch).
 */
public class LaunchAction extends Action {
	private String fileName;

	/**
	 * @param fileName  the file, relative to this document's folder unless absolute
	 */
	public LaunchAction(String fileName) {
		// The name is kept as given; nothing here resolves it.
		this.fileName = fileName;
	}

	@Override
	public String getActionType() {
		return "Launch";
	}

	@Override
	public String getActionTypeDesc() {
		return "Open a File";
	}

	public String getFileName() {
		return fileName;
	}
}
