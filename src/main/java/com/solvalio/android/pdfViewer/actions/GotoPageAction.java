package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Go to a page of this document (/GoTo): the page, how to fit it, and the position and zoom of /XYZ.
 */
public class GotoPageAction extends Action {
	private PDFPage page;
	/**
	 * Everything but the page stays 0 until set; zoomMode 0 is none of the modes listed at
	 * getZoomMode.
	 */
	private int x;
	private int y;
	private float scale;
	private int zoomMode;

	public GotoPageAction(PDFPage page) {
		this.page = page;
	}

	@Override
	public String getActionType() {
		// The /S name, as in every subclass of Action.
		return "GoTo";
	}

	@Override
	public String getActionTypeDesc() {
		return "Go to Page";
	}

	public PDFPage getPage() {
		return page;
	}

	/**
	 * @return the left of the view, in page units from the left of the crop box
	 */
	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	/**
	 * @return the top of the view, in page units down from the top of the page as shown
	 */
	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	/**
	 * @return the zoom of /XYZ, 0 to keep the current one
	 */
	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/**
	 * @return 1 Fit, 2 FitH, 3 FitV, 4 XYZ
	 */
	public int getZoomMode() {
		return zoomMode;
	}

	public void setZoomMode(int zoomMode) {
		this.zoomMode = zoomMode;
	}
}
