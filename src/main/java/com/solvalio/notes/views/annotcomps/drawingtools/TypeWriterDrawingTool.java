package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

public class TypeWriterDrawingTool extends AnnotDrawingTool {

	public TypeWriterDrawingTool(Context context) {
		super(context);
	}
}
