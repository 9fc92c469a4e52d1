package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

public class CircleDrawingTool extends AnnotDrawingTool {

	public CircleDrawingTool(Context context) {
		super(context);
	}
}
