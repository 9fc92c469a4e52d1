package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

public class FreeHighlightDrawingTool extends AnnotDrawingTool {

	public FreeHighlightDrawingTool(Context context) {
		super(context);
	}
}
