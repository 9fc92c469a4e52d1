package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

public class NoteDrawingTool extends AnnotDrawingTool {

	public NoteDrawingTool(Context context) {
		super(context);
	}
}
