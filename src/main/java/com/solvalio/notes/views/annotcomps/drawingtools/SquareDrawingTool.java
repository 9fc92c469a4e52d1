package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

public class SquareDrawingTool extends AnnotDrawingTool {

	public SquareDrawingTool(Context context) {
		super(context);
	}
}
