/*
 * Evaluates a type 2 function: the one clipped input is raised to N and used to blend each C0
 * entry toward the matching C1 entry, so there are as many outputs as C0 has entries.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.util.PdfUtil;

/**
 * Type 2 function: y = C0 + x^N * (C1 - C0).
 */
class ExponentialFunction extends ColorFunction {
	private float[] c0;
	private float[] c1;
	private double exponent;

	ExponentialFunction(PdfDictionary dict) throws PDFException {
		super(dict, 1);
		c0 = toFloats(dict.get("C0"));
		c1 = toFloats(dict.get("C1"));
		if (c0 == null)
			c0 = new float[] { 0 };
		if (c1 == null)
			c1 = new float[] { 1 };
		exponent = PdfUtil.toDouble(dict.get("N"));
	}

	@Override
	public int getOutputCount() {
		return c0.length;
	}

	@Override
	protected void compute(float[] in, float[] out) {
		// With N = 1 the power call is skipped. For example, x = 0.5, N = 2, C0 = {0}, C1 = {1}
		// gives p = 0.25 and output 0.25.
		double p = exponent == 1 ? in[0] : Math.pow(in[0], exponent);
		for (int i = 0; i < out.length; i++)
			out[i] = (float) (c0[i] + p * (c1[i] - c0[i]));
	}
}
