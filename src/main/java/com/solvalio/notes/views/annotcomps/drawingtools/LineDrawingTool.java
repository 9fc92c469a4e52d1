/*
 * Draws a straight line as a LineAnnot styled from LineAnnotSettings, including its start and end
 * styles. The start point stays at the first touch while each drag moves only the end point.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.LineAnnot;
import com.solvalio.notes.settings.LineAnnotSettings;

public class LineDrawingTool extends AnnotDrawingTool {

	public LineDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected Annotation initAnnot(PointF point) {
		LineAnnot line = new LineAnnot(0);
		line.setBorderWidth(LineAnnotSettings.BORDER_WIDTH);
		line.setColor(LineAnnotSettings.BORDER_COLOR);
		line.setAlpha(LineAnnotSettings.ALPHA);
		line.setInternalColor(LineAnnotSettings.HAS_FILL_COLOR ? LineAnnotSettings.FILL_COLOR : null);
		line.setLineStartStyle(LineAnnotSettings.LINEENDING_START);
		line.setLineEndStyle(LineAnnotSettings.LINEENDING_END);
		// Both points are startPoint, so the line has no length until the first drag.
		line.setPoints(startPoint, startPoint);
		return line;
	}

	/**
	 * The line goes from the first point to this one.
	 */
	@Override
	public void dragged(MotionEvent e) {
		((LineAnnot) m_Annot).setPoints(startPoint, convScreenToPdf(e.getX(), e.getY()));
		// Unlike the base dragged, no rectangle is set here; the two points alone place the line.
		invalidate();
	}
}
