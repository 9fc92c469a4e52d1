package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.viewer.views.PDFPageView;

/**
 * A tool that draws a new annotation on a page; so far what the viewer calls. The notes issue gives the tools their drawing.
 */
public abstract class AnnotDrawingTool extends View {
	protected PDFPageView pageView;

	public AnnotDrawingTool(Context context) {
		super(context);
	}

	public PDFPageView getPageView() {
		return pageView;
	}

	public void startDrawing(PointF point, PDFPageView pageView) {
		this.pageView = pageView;
	}

	public void pressed(MotionEvent e) {
	}

	public void dragged(MotionEvent e) {
	}

	public void released(MotionEvent e) {
	}

	public void doubleTap(MotionEvent e) {
	}
}
