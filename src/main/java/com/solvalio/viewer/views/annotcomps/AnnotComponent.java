package com.solvalio.viewer.views.annotcomps;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.pdf.annotations.markup.Annotation2;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The view of a selected annotation over its page; so far what the viewer calls.
 */
public abstract class AnnotComponent extends View {

	public AnnotComponent(Context context) {
		super(context);
	}

	public abstract Annotation2 getAnnot();

	public abstract PDFPageView getPageView();

	public abstract RectF getScreenLocation();

	public abstract void remove();

	public abstract void singleTap(MotionEvent e);

	public abstract void doubleTap(MotionEvent e);

	public abstract void pressed(MotionEvent e);
}
