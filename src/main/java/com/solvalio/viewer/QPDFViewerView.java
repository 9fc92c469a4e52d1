package com.solvalio.viewer;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The PDF viewer. So far only what the rendering code's ViewerUtils calls; the viewer's issue completes it.
 */
public class QPDFViewerView extends RelativeLayout {
	private Activity activity;
	private float currentScale = 1;

	public QPDFViewerView(Context context) {
		super(context);
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public float getCurrentScale() {
		return currentScale;
	}
}
