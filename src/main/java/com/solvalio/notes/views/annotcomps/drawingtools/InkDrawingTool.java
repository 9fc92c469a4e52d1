package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

public class InkDrawingTool extends AnnotDrawingTool {

	public InkDrawingTool(Context context) {
		super(context);
	}

	/**
	 * Ends the strokes of the annotation being drawn.
	 */
	public void stopTool() {
	}
}
