/*
 * Keeps InkDrawingTool's stroke handling unchanged and only restyles the ink annotation it
 * creates.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.InkAnnotation;
import com.solvalio.notes.settings.HighlightAnnotSettings;

/**
 * Highlights by hand: wide ink strokes in the highlight colour, see-through.
 */
public class FreeHighlightDrawingTool extends InkDrawingTool {
	/**
	 * The stroke width used in place of InkAnnotSettings.BORDER_WIDTH.
	 */
	private static final float WIDTH = 12;

	public FreeHighlightDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected Annotation initAnnot(PointF point) {
		// super sets ink colour, alpha and width and starts the first stroke at startPoint; the
		// three setters below overwrite that style.
		InkAnnotation ink = (InkAnnotation) super.initAnnot(point);
		ink.setColor(HighlightAnnotSettings.COLOR);
		ink.setAlpha(HighlightAnnotSettings.ALPHA);
		ink.setBorderWidth(WIDTH);
		return ink;
	}
}
