package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;

public class SignatureDrawingTool extends AnnotDrawingTool {

	public SignatureDrawingTool(Context context) {
		super(context);
	}
}
