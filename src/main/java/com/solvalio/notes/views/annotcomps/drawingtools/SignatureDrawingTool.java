package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.Annotation;

public class SignatureDrawingTool extends AnnotDrawingTool {

	public SignatureDrawingTool(Context context) {
		super(context);
	}

	/**
	 * Draws nothing yet: the signatures issue gives this tool its annotation.
	 */
	@Override
	protected Annotation initAnnot(PointF point) {
		return null;
	}
}
