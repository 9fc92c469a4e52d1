package com.solvalio.viewer.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds a layout's scroll view as its first child; selected annotations and the drawing tool stand over it.
 */
public class ScrollViewWrapper extends FrameLayout {

	/**
	 * Views added after the scroll view draw over it, because FrameLayout draws its children in
	 * order.
	 */
	public ScrollViewWrapper(Context context) {
		super(context);
	}
}
