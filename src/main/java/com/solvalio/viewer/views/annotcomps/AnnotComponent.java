package com.solvalio.viewer.views.annotcomps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The view of a selected annotation, over its page in the layout's ScrollViewWrapper.
 */
public abstract class AnnotComponent extends View {
	/** half the side of a handle, in pixels */
	protected static final int BUFFER = 6;
	/**
	 * Built by the first component and shared by all later ones.
	 */
	private static Paint framePaint;
	protected AnnotationImpl m_Annot;
	protected PDFPageView pageView;

	public AnnotComponent(AnnotationImpl annot, PDFPageView pageView) {
		super(pageView.getContext());
		this.m_Annot = annot;
		this.pageView = pageView;
		if (framePaint == null) {
			framePaint = new Paint();
			framePaint.setColor(Color.rgb(51, 102, 255));
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(2);
		}
	}

	/**
	 * The selection: a frame around the annotation with a handle at each corner.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		RectF rect = getScreenLocation();
		canvas.drawRect(rect, framePaint);
		// Handles are 2 * BUFFER, so 12 pixels square, each centred on a corner of the frame.
		for (float x : new float[] { rect.left, rect.right }) {
			for (float y : new float[] { rect.top, rect.bottom }) {
				canvas.drawRect(x - BUFFER, y - BUFFER, x + BUFFER, y + BUFFER, framePaint);
			}
		}
	}

	public AnnotationImpl getAnnot() {
		return m_Annot;
	}

	public PDFPageView getPageView() {
		return pageView;
	}

	public QPDFViewerView getViewer() {
		return pageView.getViewer();
	}

	/**
	 * The annotation's rectangle in the coordinates of the ScrollViewWrapper that holds the component.
	 */
	public RectF getScreenLocation() {
		// A copy, so mapping to the screen leaves the annotation's own rectangle unchanged.
		RectF rect = new RectF(m_Annot.getRectangle());
		ViewerUtils.mapPageRect(rect, m_Annot.getPage(), getViewer());
		// Mapping gives page view pixels; the page view's offset moves them into the parent.
		PointF offset = pageView.getOffsetIn((View) getParent());
		rect.offset(offset.x, offset.y);
		return rect;
	}

	/**
	 * Maps a rectangle of the page to the screen, in place.
	 */
	protected void convPdfToScreen(RectF rect) {
		ViewerUtils.mapPageRect(rect, m_Annot.getPage(), getViewer());
	}

	/**
	 * Deletes the annotation from its page, takes the component off the screen and draws the page again.
	 */
	public void delete() {
		// On an error a toast is shown, but the selection is still cleared and the page drawn
		// again.
		try {
			m_Annot.getPage().removeAnnotation(m_Annot);
		} catch (PDFException e) {
			ViewerUtils.showErrorToast(getViewer().getActivity(), e);
		}
		getViewer().clearAnnotationSelection();
		pageView.redraw();
	}

	/**
	 * Takes the component off the screen.
	 */
	public void remove() {
		// Does nothing if the component is not on screen.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	public abstract void singleTap(MotionEvent e);

	public abstract void doubleTap(MotionEvent e);

	public abstract void pressed(MotionEvent e);
}
