package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * A resolved explicit destination: the page, how to fit it, and the position in
 * display coordinates of the page (y down from the top of the crop box, rotation applied
 * as ActionDictionaryUtil.addYCoordinate undoes it).
 */
public class Destination {
	/** /XYZ left top zoom. */
	public static final int FIT_XYZ = 0;
	/** /Fit, /FitB and /FitR (fit the whole page). */
	public static final int FIT_PAGE = 1;
	/** /FitH and /FitBH top. */
	public static final int FIT_H = 2;
	/** /FitV and /FitBV left. */
	public static final int FIT_V = 3;

	private final PDFPage page;
	private final int fitType;
	private final int x;
	private final int y;
	private final float scale;

	/**
	 * Only the coordinates the fit type names matter: x for FIT_V, y for FIT_H, both for FIT_XYZ.
	 * A scale of 0 keeps the current zoom.
	 */
	public Destination(PDFPage page, int fitType, int x, int y, float scale) {
		this.page = page;
		this.fitType = fitType;
		this.x = x;
		this.y = y;
		this.scale = scale;
	}

	public PDFPage getPage() {
		return page;
	}

	public int getFitType() {
		return fitType;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/**
	 * @return The zoom factor, 0 when the destination keeps the current zoom.
	 */
	public float getScale() {
		return scale;
	}

	@Override
	public String toString() {
		// A missing page prints as -1.
		return "Destination[page " + (page != null ? page.getPageIndex() : -1) + ", fit " + fitType + ", " + x + "," + y + ", " + scale + "]";
	}
}
