/*
 * Places a note with empty text at the first touch. dragged is overridden to do nothing, so the
 * note neither moves nor resizes while the finger moves, and release adds it through the base
 * finishDrawing.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.TextAnnotation;

/**
 * Places a note icon where the page is touched.
 */
public class NoteDrawingTool extends AnnotDrawingTool {

	public NoteDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected Annotation initAnnot(PointF point) {
		TextAnnotation note = new TextAnnotation("", false, "Note"); //$NON-NLS-1$ //$NON-NLS-2$
		// The note gets a position rather than a rectangle, from startPoint in page display
		// coordinates.
		note.setPosition(startPoint.x, startPoint.y);
		return note;
	}

	@Override
	public void dragged(MotionEvent e) {
	}
}
