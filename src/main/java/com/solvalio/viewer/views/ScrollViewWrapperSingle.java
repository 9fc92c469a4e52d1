package com.solvalio.viewer.views;

import android.content.Context;

/**
 * The wrapper of one page in the single page layout.
 */
public class ScrollViewWrapperSingle extends ScrollViewWrapper {

	public ScrollViewWrapperSingle(Context context) {
		super(context);
	}
}
