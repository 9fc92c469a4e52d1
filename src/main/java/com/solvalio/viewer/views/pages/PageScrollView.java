package com.solvalio.viewer.views.pages;

import android.content.Context;

/**
 * The pages' scroll view as the layouts name it; com.solvalio.viewer.views.scroll.PageScrollView does the work.
 */
public class PageScrollView extends com.solvalio.viewer.views.scroll.PageScrollView {

	public PageScrollView(Context context) {
		super(context);
	}
}
