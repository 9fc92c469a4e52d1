package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.notes.host.DocumentHost;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A tool that draws a new annotation on a page: the first touch makes it (initAnnot), a drag sizes it from that
 * point, and on release it is added to the page and its props dialog opens. While drawing, the tool stands over the
 * pages in the layout's ScrollViewWrapper and shows the annotation.
 */
public abstract class AnnotDrawingTool extends View {
	protected PDFPageView pageView;
	protected Annotation m_Annot;
	protected PointF startPoint;

	public AnnotDrawingTool(Context context) {
		super(context);
	}

	public PDFPageView getPageView() {
		return pageView;
	}

	public QPDFViewerView getViewer() {
		return pageView.getViewer();
	}

	/**
	 * A point of the page view to the page's display coordinates.
	 */
	public PointF convScreenToPdf(float x, float y) {
		float scale = getViewer().getCurrentScale();
		// Dividing by the scale undoes the zoom before the page converts the point.
		return pageView.getPage().convPoint(x / scale, y / scale);
	}

	public PointF convScreenToPdf(PointF point) {
		return convScreenToPdf(point.x, point.y);
	}

	/**
	 * The first touch on a page: the annotation is made there.
	 */
	public void startDrawing(PointF point, PDFPageView pageView) {
		this.pageView = pageView;
		// startPoint must be set before initAnnot, because the subclasses place the annotation at
		// it.
		startPoint = convScreenToPdf(point);
		m_Annot = initAnnot(point);
		invalidate();
	}

	/**
	 * Makes the annotation at this point of the page view.
	 */
	protected abstract Annotation initAnnot(PointF point);

	public void pressed(MotionEvent e) {
	}

	/**
	 * Sizes the annotation from the first point to this one.
	 */
	public void dragged(MotionEvent e) {
		// Without an annotation, for example a markup on a page with no text, there is nothing to
		// size.
		if (m_Annot == null) {
			return;
		}
		PointF p = convScreenToPdf(e.getX(), e.getY());
		// The min/max pairs keep the rectangle positive when the drag goes up or left of the
		// start.
		m_Annot.setRectangle(new RectF(Math.min(startPoint.x, p.x), Math.min(startPoint.y, p.y), Math.max(startPoint.x, p.x), Math.max(startPoint.y, p.y)));
		invalidate();
	}

	public void released(MotionEvent e) {
		finishDrawing();
	}

	public void doubleTap(MotionEvent e) {
	}

	/**
	 * Adds the annotation to the page, ends the tool, selects the annotation and opens its props dialog.
	 */
	protected void finishDrawing() {
		DocumentHost host = (DocumentHost) getViewer();
		// The tool is removed first, so it is gone even when nothing was made or adding fails.
		endTool();
		if (m_Annot == null) {
			return;
		}
		try {
			pageView.getPage().addAnnotation((AnnotationImpl) m_Annot);
		} catch (PDFException e) {
			ViewerUtils.showErrorToast(getViewer().getActivity(), e);
			return;
		}
		pageView.redraw();
		// Selection can return null; then no props dialog opens.
		AnnotComponent component = getViewer().selectAnnotation((AnnotationImpl) m_Annot, pageView.getPage().getPageIndex());
		Dialog dialog = component != null ? host.initAnnotPropsDialog(component, true) : null;
		if (dialog != null) {
			dialog.show();
		}
	}

	/**
	 * The tool is done: it leaves the toolbar and the screen.
	 */
	protected void endTool() {
		((DocumentHost) getViewer()).clearDrawingTool();
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	/**
	 * Subclasses whose annotations take no fill colour return false.
	 */
	public boolean supportsFillColor() {
		return true;
	}

	/**
	 * Shows the annotation being drawn, where it stands on the page view.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (m_Annot == null || pageView == null) {
			return;
		}
		RectF rect = new RectF(m_Annot.getRectangle());
		ViewerUtils.mapPageRect(rect, pageView.getPage(), getViewer());
		// The tool spans all pages, so the page view's offset within the parent is added to the
		// mapped rectangle.
		PointF offset = pageView.getOffsetIn((View) getParent());
		int rc = canvas.save();
		canvas.translate(offset.x + rect.left, offset.y + rect.top);
		// The canvas is scaled so the annotation paints in page units at the current zoom.
		canvas.scale(getViewer().getCurrentScale(), getViewer().getCurrentScale());
		m_Annot.paint(canvas, false);
		canvas.restoreToCount(rc);
	}
}
