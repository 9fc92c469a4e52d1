package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

public class FreeTextDrawingTool extends AnnotDrawingTool {

	public FreeTextDrawingTool(Context context) {
		super(context);
	}
}
