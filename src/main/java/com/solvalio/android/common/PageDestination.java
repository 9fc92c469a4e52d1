package com.solvalio.android.common;

/**
 * A place in a document: a page (0-based index), a point on it and a zoom.
 */
public class PageDestination {
	private int pageIndex;
	private int x;
	private int y;
	private float zoom;

	/**
	 * Nothing is checked: the index, point and zoom are stored as given.
	 */
	public PageDestination(int pageIndex, int x, int y, float zoom) {
		this.pageIndex = pageIndex;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public float getZoom() {
		return zoom;
	}
}
