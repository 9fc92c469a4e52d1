package com.solvalio.viewer.views.annotcomps;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.Annotation2;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The view of a selected annotation, over its page in the layout's ScrollViewWrapper.
 */
public abstract class AnnotComponent extends View {
	protected Annotation2 m_Annot;
	protected PDFPageView pageView;

	public AnnotComponent(Annotation2 annot, PDFPageView pageView) {
		super(pageView.getContext());
		this.m_Annot = annot;
		this.pageView = pageView;
	}

	public Annotation2 getAnnot() {
		return m_Annot;
	}

	public PDFPageView getPageView() {
		return pageView;
	}

	public QPDFViewerView getViewer() {
		return pageView.getViewer();
	}

	/**
	 * The annotation's rectangle in the coordinates of the page view's parent.
	 */
	public RectF getScreenLocation() {
		RectF rect = new RectF(m_Annot.getRectangle());
		ViewerUtils.mapPageRect(rect, m_Annot.getPage(), getViewer());
		rect.offset(pageView.getLeft(), pageView.getTop());
		return rect;
	}

	/**
	 * Deletes the annotation from its page, takes the component off the screen and draws the page again.
	 */
	public void delete() {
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
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	public abstract void singleTap(MotionEvent e);

	public abstract void doubleTap(MotionEvent e);

	public abstract void pressed(MotionEvent e);
}
