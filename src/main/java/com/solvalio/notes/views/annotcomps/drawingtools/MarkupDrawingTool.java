package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

public class MarkupDrawingTool extends AnnotDrawingTool {
	protected String subtype;

	/**
	 * @param subtype "Highlight", "Underline" or "StrikeOut"
	 */
	public MarkupDrawingTool(Context context, String subtype) {
		super(context);
		this.subtype = subtype;
	}
}
