package com.solvalio.android.pdfViewer.actions;

/**
 * Go to a page of another PDF file (/GoToR).
 */
public class GotoPageRemoteAction extends Action {
	private String fileName;
	private int pageNumber;

	/**
	 * @param fileName  the file, relative to this document's folder unless absolute
	 * @param pageNumber  the page, 1-based
	 */
	public GotoPageRemoteAction(String fileName, int pageNumber) {
		this.fileName = fileName;
		// Kept 1-based, unlike PDFPage.getPageIndex, which is 0-based.
		this.pageNumber = pageNumber;
	}

	@Override
	public String getActionType() {
		return "GoToR";
	}

	@Override
	public String getActionTypeDesc() {
		return "Go to a Page in Another Document";
	}

	public String getFileName() {
		return fileName;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
