package com.solvalio.android.pdf.annotations.markup;

import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.Callout;

public class CalloutAnnotation extends LineAnnotation implements Callout {

	private int leaderStyle;

	private int cornerRadius = 4;

	private RectF textBox;

	private float[] dashArray = new float[0];

	private float kneeHeight = 10;

	private float kneeWidth = 10;

	public CalloutAnnotation(float f) {
		super(f);
	}

	public CalloutAnnotation(String name) {
		super(name);
	}

}
