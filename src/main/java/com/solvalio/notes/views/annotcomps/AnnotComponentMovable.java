package com.solvalio.notes.views.annotcomps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A selected annotation that can be dragged: by a corner handle to resize it, from inside to move it.
 */
public class AnnotComponentMovable extends AnnotComponent {
	private static final int NONE = -1;
	/**
	 * Corner handles are 0 to 3: an even number is a left corner, an odd one a right corner, and
	 * one below 2 a top corner.
	 */
	private static final int MOVE = 4;
	private int grabbed = NONE;
	private PointF last;

	public AnnotComponentMovable(AnnotationImpl annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	/**
	 * A touch of the page view: on a corner handle, or inside the annotation.
	 */
	@Override
	public void pressed(MotionEvent e) {
		RectF rect = new RectF(m_Annot.getRectangle());
		ViewerUtils.mapPageRect(rect, m_Annot.getPage(), getViewer());
		float[] xs = { rect.left, rect.right, rect.left, rect.right };
		float[] ys = { rect.top, rect.top, rect.bottom, rect.bottom };
		grabbed = rect.contains(e.getX(), e.getY()) ? MOVE : NONE;
		// Corners are tested after the inside test, so a touch near a corner resizes even inside
		// the rectangle. When two corners match, the last one wins.
		for (int i = 0; i < 4; i++) {
			if (Math.abs(e.getX() - xs[i]) <= 2 * BUFFER && Math.abs(e.getY() - ys[i]) <= 2 * BUFFER) {
				grabbed = i;
			}
		}
		last = new PointF(e.getX(), e.getY());
	}

	public void dragged(MotionEvent e) {
		if (grabbed == NONE) {
			return;
		}
		float scale = getViewer().getCurrentScale();
		// Screen pixels become page units: at scale 1.5, a 30-pixel drag moves the annotation 20.
		float dx = (e.getX() - last.x) / scale, dy = (e.getY() - last.y) / scale;
		last = new PointF(e.getX(), e.getY());
		if (grabbed == MOVE) {
			m_Annot.shiftRectangle(dx, dy);
		} else {
			RectF rect = new RectF(m_Annot.getRectangle());
			rect.left += grabbed % 2 == 0 ? dx : 0;
			rect.right += grabbed % 2 == 1 ? dx : 0;
			rect.top += grabbed < 2 ? dy : 0;
			rect.bottom += grabbed >= 2 ? dy : 0;
			// This swaps the edges when a handle is dragged past the opposite one, so the
			// rectangle never gets a negative size.
			rect.sort();
			m_Annot.setRectangle(rect);
		}
		invalidate();
	}

	/**
	 * The move or resize ends: the annotation's dictionary and appearance follow, and the page is drawn again.
	 */
	public void released(MotionEvent e) {
		// The dictionary and page are rebuilt only if a move or resize was under way.
		if (grabbed != NONE) {
			grabbed = NONE;
			m_Annot.createDictionary(m_Annot.getPage().getDocument(), true);
			pageView.redraw();
		}
	}

	@Override
	public void singleTap(MotionEvent e) {
	}

	@Override
	public void doubleTap(MotionEvent e) {
	}
}
