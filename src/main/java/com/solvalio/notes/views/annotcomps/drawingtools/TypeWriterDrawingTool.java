/*
 * Places typewriter text styled from TypewriterAnnotSettings at the first touch. The empty dragged
 * keeps its size fixed while the finger moves, and release adds it.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.TypewriterAnnotation;
import com.solvalio.notes.settings.TypewriterAnnotSettings;

/**
 * Types text where the page is touched.
 */
public class TypeWriterDrawingTool extends AnnotDrawingTool {

	public TypeWriterDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected Annotation initAnnot(PointF point) {
		TypewriterAnnotation text = new TypewriterAnnotation(0);
		text.setFont(TypewriterAnnotSettings.FONT);
		// The cast drops any fraction of the settings' size, so 10.5 becomes 10.
		text.setFontSize((int) TypewriterAnnotSettings.FONT_SIZE);
		text.setTextColor(TypewriterAnnotSettings.TEXT_COLOR);
		text.setRectangle(startPoint.x, startPoint.y, 0, 0);
		// Called after setRectangle so the rectangle fits the text instead of keeping the one set
		// from startPoint.
		text.resizeToText();
		return text;
	}

	@Override
	public void dragged(MotionEvent e) {
	}
}
