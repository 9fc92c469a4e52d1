/*
 * Draws a square annotation styled from SquareAnnotSettings; the base class's dragged sizes its
 * rectangle between the first touch and the finger.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.SquareAnnotation;
import com.solvalio.notes.settings.SquareAnnotSettings;

public class SquareDrawingTool extends AnnotDrawingTool {

	public SquareDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected Annotation initAnnot(PointF point) {
		SquareAnnotation square = new SquareAnnotation((String) null);
		square.setBorderWidth(SquareAnnotSettings.BORDER_WIDTH);
		square.setColor(SquareAnnotSettings.BORDER_COLOR);
		square.setAlpha(SquareAnnotSettings.ALPHA);
		// When HAS_FILL_COLOR is false, null is passed as the interior colour, so the annotation
		// gets no fill setting.
		square.setInternalColor(SquareAnnotSettings.HAS_FILL_COLOR ? SquareAnnotSettings.FILL_COLOR : null);
		// startPoint is set by startDrawing before initAnnot runs; the first drag replaces this
		// rectangle.
		square.setRectangle(startPoint.x, startPoint.y, 0, 0);
		return square;
	}
}
