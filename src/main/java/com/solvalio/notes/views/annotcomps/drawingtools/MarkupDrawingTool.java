package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.Annotation;

public class MarkupDrawingTool extends AnnotDrawingTool {
	protected String subtype;

	/**
	 * @param subtype "Highlight", "Underline" or "StrikeOut"
	 */
	public MarkupDrawingTool(Context context, String subtype) {
		super(context);
		this.subtype = subtype;
	}

	/**
	 * Draws nothing yet: the text issue gives this tool its annotation.
	 */
	@Override
	protected Annotation initAnnot(PointF point) {
		return null;
	}
}
