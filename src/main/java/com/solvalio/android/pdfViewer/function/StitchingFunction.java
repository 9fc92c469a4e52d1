/*
 * Type 3 function that picks the subfunction whose Bounds interval contains the clipped input and
 * remaps that interval linearly through the subfunction's Encode pair. It then evaluates the
 * subfunction on the result, and that evaluation clips the value to the subfunction's own domain.
 * All subfunctions are built in the constructor through ColorFunction.create.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * Type 3 function: one input, split by /Bounds among the /Functions, each subdomain mapped by /Encode.
 */
class StitchingFunction extends ColorFunction {
	private ColorFunction[] functions;
	private float[] bounds;
	private float[] encode;

	StitchingFunction(PdfDictionary dict) throws PDFException {
		super(dict, 1);
		PdfArray fns = (PdfArray) dict.get("Functions");
		functions = new ColorFunction[fns.size()];
		for (int i = 0; i < functions.length; i++)
			functions[i] = create(fns.get(i));
		bounds = toFloats(dict.get("Bounds"));
		if (bounds == null)
			bounds = new float[0];
		encode = toFloats(dict.get("Encode"));
		if (encode == null) {
			encode = new float[2 * functions.length];
			for (int i = 1; i < encode.length; i += 2)
				encode[i] = 1;
		}
	}

	@Override
	public int getOutputCount() {
		return range != null ? range.length / 2 : functions[0].getOutputCount();
	}

	@Override
	protected void compute(float[] in, float[] out) throws PDFException {
		float x = in[0];
		int k = functions.length;
		int i = 0;
		// Stops at the first bound above x, so an x equal to a bound goes to the function on the
		// right. With Bounds [0.5], Domain [0 1] and x = 0.75, function 1 over [0.5, 1] is chosen,
		// and the default Encode gives e = 0.5.
		while (i < k - 1 && i < bounds.length && x >= bounds[i])
			i++;
		float low = i == 0 ? domain[0] : bounds[i - 1];
		float high = i == k - 1 || i >= bounds.length ? domain[1] : bounds[i];
		float e = interpolate(x, low, high, encode[2 * i], encode[2 * i + 1]);
		float[] o = functions[i].evaluate(new float[] { e }, null);
		// Copies only as many outputs as both arrays hold.
		System.arraycopy(o, 0, out, 0, Math.min(o.length, out.length));
	}
}
