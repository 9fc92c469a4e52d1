package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

public class LineDrawingTool extends AnnotDrawingTool {

	public LineDrawingTool(Context context) {
		super(context);
	}
}
