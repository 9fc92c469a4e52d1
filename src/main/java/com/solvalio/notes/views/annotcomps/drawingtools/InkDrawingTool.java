package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.annotations.markup.InkAnnotation;
import com.solvalio.notes.settings.InkAnnotSettings;

/**
 * Draws strokes on one page, each touch a stroke, until the tool is stopped: by a touch on another page or off the
 * pages, or by its button.
 */
public class InkDrawingTool extends AnnotDrawingTool {
	private Vertices stroke;
	private boolean stopped = false;

	public InkDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected Annotation initAnnot(PointF point) {
		InkAnnotation ink = new InkAnnotation((String) null);
		ink.setColor(InkAnnotSettings.BORDER_COLOR);
		ink.setAlpha(InkAnnotSettings.ALPHA);
		ink.setBorderWidth(InkAnnotSettings.BORDER_WIDTH);
		// The first stroke begins at the first touch.
		stroke = ink.addGesture();
		stroke.addVertex(startPoint.x, startPoint.y);
		return ink;
	}

	/**
	 * A touch on the same page starts another stroke.
	 */
	@Override
	public void pressed(MotionEvent e) {
		// Each later touch starts a new gesture in the same annotation, not a new annotation.
		PointF p = convScreenToPdf(e.getX(), e.getY());
		stroke = ((InkAnnotation) m_Annot).addGesture();
		stroke.addVertex(p.x, p.y);
	}

	@Override
	public void dragged(MotionEvent e) {
		PointF p = convScreenToPdf(e.getX(), e.getY());
		stroke.addVertex(p.x, p.y);
		((InkAnnotation) m_Annot).revalidateRectangle();
		invalidate();
	}

	/**
	 * A stroke ends; the annotation waits for more.
	 */
	@Override
	public void released(MotionEvent e) {
	}

	/**
	 * Ends the strokes: the annotation is added to its page.
	 */
	public void stopTool() {
		// The stopped flag makes later calls do nothing, so the annotation is added only once.
		if (!stopped && m_Annot != null) {
			stopped = true;
			finishDrawing();
		}
	}
}
