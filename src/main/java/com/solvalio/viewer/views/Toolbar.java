/*
 * Builds a bar of icon buttons with a page label between previous and next. The bar runs
 * vertically when placed at the left or right and horizontally otherwise. Getters hand the buttons
 * out for other code to wire; the toolbar sets no listeners itself.
 */
package com.solvalio.viewer.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.viewer.Location;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.icons.IconButton;

/**
 * The viewer's buttons: open, search, zoom out and in, previous and next page, and the page label "n / N".
 */
public class Toolbar extends LinearLayout {
	private ImageButton ibOpen;
	private ImageButton ibShowSearch;
	private ImageButton ibZoomOut;
	private ImageButton ibZoomIn;
	private ImageButton ibPrev;
	private ImageButton ibNext;
	private TextView tvPages;

	public Toolbar(Context context, Location location) {
		super(context);
		setOrientation(location == Location.LEFT || location == Location.RIGHT ? VERTICAL : HORIZONTAL);
		setGravity(Gravity.CENTER);

		ibOpen = addButton("open");
		ibShowSearch = addButton("search");
		ibZoomOut = addButton("zoomout");
		ibZoomIn = addButton("zoomin");
		ibPrev = addButton("prev");
		// The label goes between prev and next, because the bar's order is the order of the
		// addView calls.
		tvPages = new TextView(context);
		tvPages.setTextColor(Color.LTGRAY);
		// Eight dp on either side, converted to this screen's pixels.
		tvPages.setPadding(ViewerUtils.dpToPixels(8, context), 0, ViewerUtils.dpToPixels(8, context), 0);
		addView(tvPages);
		ibNext = addButton("next");
	}

	/**
	 * Adds an IconButton with the icon of this name.
	 */
	protected ImageButton addButton(String name) {
		// Overriding this changes how every button of the bar is made.
		IconButton button = new IconButton(getContext(), name);
		addView(button);
		return button;
	}

	public ImageButton getIbOpen() {
		return ibOpen;
	}

	public ImageButton getIbShowSearch() {
		return ibShowSearch;
	}

	public ImageButton getIbZoomIn() {
		return ibZoomIn;
	}

	public ImageButton getIbZoomOut() {
		return ibZoomOut;
	}

	public ImageButton getIbPrev() {
		return ibPrev;
	}

	public ImageButton getIbNext() {
		return ibNext;
	}

	public TextView getTvPages() {
		return tvPages;
	}
}
