package com.solvalio.notes.views.annotcomps;

import android.content.Context;
import android.view.MotionEvent;

import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A component that can be dragged; so far what the viewer calls.
 */
public abstract class AnnotComponentMovable extends AnnotComponent {

	public AnnotComponentMovable(Context context) {
		super(context);
	}

	public abstract void dragged(MotionEvent e);

	public abstract void released(MotionEvent e);
}
