/*
 * Draws a circle annotation styled from CircleAnnotSettings; the base class's dragged then sizes
 * its rectangle between the first touch and the finger.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.CircleAnnotation;
import com.solvalio.notes.settings.CircleAnnotSettings;

public class CircleDrawingTool extends AnnotDrawingTool {

	public CircleDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected Annotation initAnnot(PointF point) {
		CircleAnnotation circle = new CircleAnnotation((String) null);
		circle.setBorderWidth(CircleAnnotSettings.BORDER_WIDTH);
		circle.setColor(CircleAnnotSettings.BORDER_COLOR);
		circle.setAlpha(CircleAnnotSettings.ALPHA);
		// When HAS_FILL_COLOR is false, null is passed as the interior colour, so the annotation
		// gets no fill setting.
		circle.setInternalColor(CircleAnnotSettings.HAS_FILL_COLOR ? CircleAnnotSettings.FILL_COLOR : null);
		// startPoint, already in page display coordinates, is set by startDrawing before initAnnot
		// runs; the first drag replaces this rectangle.
		circle.setRectangle(startPoint.x, startPoint.y, 0, 0);
		return circle;
	}
}
