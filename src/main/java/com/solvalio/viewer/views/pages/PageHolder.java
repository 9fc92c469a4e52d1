package com.solvalio.viewer.views.pages;

import android.app.Activity;
import android.view.View;

/**
 * The gap after a page in a continuous layout, as wide as the page; it scales with the zoom.
 */
public class PageHolder extends View {
	/**
	 * In page units and scaled like the page: at scale 1.5 the gap is 12 pixels.
	 */
	protected static final float GAP = 8;
	protected float scale;
	protected float pageSize;

	public PageHolder(Activity activity, float scale, float pageDisplayWidth) {
		super(activity);
		this.scale = scale;
		this.pageSize = pageDisplayWidth;
	}

	public void zoomChanged(float scale) {
		this.scale = scale;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(Math.round(pageSize * scale), Math.round(GAP * scale));
	}
}
