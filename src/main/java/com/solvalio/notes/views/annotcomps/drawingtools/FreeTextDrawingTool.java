/*
 * Draws a box for text as a LineAnnotation styled from FreeTextAnnotSettings: border, optional
 * fill, text colour, font and font size. The base class's dragged sizes its rectangle from the
 * first touch.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.LineAnnotation;
import com.solvalio.notes.settings.FreeTextAnnotSettings;

public class FreeTextDrawingTool extends AnnotDrawingTool {

	public FreeTextDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected Annotation initAnnot(PointF point) {
		LineAnnotation text = new LineAnnotation((String) null);
		text.setBorderWidth(FreeTextAnnotSettings.BORDER_WIDTH);
		text.setBorderColor(FreeTextAnnotSettings.BORDER_COLOR);
		// Without a fill setting setColor is not called, so the annotation keeps the colour it was
		// constructed with.
		if (FreeTextAnnotSettings.HAS_FILL_COLOR) {
			text.setColor(FreeTextAnnotSettings.FILL_COLOR);
		}
		text.setTextColor(FreeTextAnnotSettings.TEXT_COLOR);
		text.setFont(FreeTextAnnotSettings.FONT);
		text.setFontSize(FreeTextAnnotSettings.FONT_SIZE);
		// startDrawing has already set startPoint in page display coordinates; the first drag
		// replaces this rectangle.
		text.setRectangle(startPoint.x, startPoint.y, 0, 0);
		return text;
	}
}
