package com.solvalio.viewer.views.pages;

import android.app.Activity;

/**
 * The gap after a page in the horizontal layout, as high as the page.
 */
public class HorizontalPageHolder extends PageHolder {

	public HorizontalPageHolder(Activity activity, float scale, float pageDisplayHeight) {
		super(activity, scale, pageDisplayHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width and height swapped: GAP wide and as high as the page.
		setMeasuredDimension(Math.round(GAP * scale), Math.round(pageSize * scale));
	}
}
