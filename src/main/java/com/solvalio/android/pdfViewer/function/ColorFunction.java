package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;

/**
 * A PDF function object: type 0 (sampled), 2 (exponential), 3 (stitching) or 4 (PostScript calculator).
 * An array of functions acts as one function whose outputs are the outputs of each.
 */
public abstract class ColorFunction {

	/** Two values per input */
	protected float[] domain;

	/** Two values per output, or null */
	protected float[] range;

	/**
	 * Reads a function dictionary or stream, or an array of them.
	 */
	public static ColorFunction create(PdfValue obj) throws PDFException {
		// Only one level of reference is resolved.
		if (obj instanceof PdfReference)
			obj = ((PdfReference) obj).getObject();
		if (obj instanceof PdfArray) {
			PdfArray array = (PdfArray) obj;
			// Arrays may nest. An empty array gives a function with domain [0, 1] and no outputs.
			ColorFunction[] functions = new ColorFunction[array.size()];
			for (int i = 0; i < functions.length; i++)
				functions[i] = create(array.get(i));
			return new FunctionArray(functions);
		}
		if (!(obj instanceof PdfDictionary))
			throw new PDFException("Invalid function object.");

		PdfDictionary dict = (PdfDictionary) obj;
		int type = PdfUtil.toInt(dict.get("FunctionType"));
		ColorFunction f;
		// Types 0 and 4 keep their data in the stream body, so a plain dictionary is rejected.
		if (type == 0 && dict instanceof PdfStream)
			f = new SampledFunction((PdfStream) dict);
		else if (type == 2)
			f = new ExponentialFunction(dict);
		else if (type == 3)
			f = new StitchingFunction(dict);
		else if (type == 4 && dict instanceof PdfStream)
			f = new PostScriptFunction((PdfStream) dict);
		else
			throw new PDFException("Unsupported function type: " + type);
		return f;
	}

	protected ColorFunction() {
	}

	protected ColorFunction(PdfDictionary dict, int defaultInputs) throws PDFException {
		domain = toFloats(dict.get("Domain"));
		// Without /Domain each input gets [0, 1]: 2 inputs give {0, 1, 0, 1}.
		if (domain == null) {
			domain = new float[2 * defaultInputs];
			for (int i = 1; i < domain.length; i += 2)
				domain[i] = 1;
		}
		range = toFloats(dict.get("Range"));
	}

	static float[] toFloats(PdfValue obj) throws PDFException {
		return obj instanceof PdfArray ? PdfUtil.toFloatArray((PdfArray) obj) : null;
	}

	/** Linear map of x from [x0, x1] to [y0, y1] */
	static float interpolate(float x, float x0, float x1, float y0, float y1) {
		// A zero-width interval gives y0 instead of dividing by zero; interpolate(0.5, 0, 1, 10,
		// 20) is 15.
		return x1 == x0 ? y0 : y0 + (x - x0) * (y1 - y0) / (x1 - x0);
	}

	static float clip(float x, float min, float max) {
		return x < min ? min : (x > max ? max : x);
	}

	public int getInputCount() {
		return domain.length / 2;
	}

	public int getOutputCount() {
		return range == null ? 0 : range.length / 2;
	}

	/**
	 * Evaluates the function; the inputs are clipped to the domain and the outputs to the range.
	 *
	 * @param in  input values
	 * @param out  array for the outputs, or null (a new array is made when it has the wrong size)
	 * @return  the outputs
	 */
	public float[] evaluate(float[] in, float[] out) throws PDFException {
		float[] x = new float[getInputCount()];
		for (int i = 0; i < x.length; i++)
			x[i] = clip(i < in.length ? in[i] : 0, domain[2 * i], domain[2 * i + 1]);

		int n = getOutputCount();
		if (out == null || out.length != n)
			out = new float[n];
		compute(x, out);

		if (range != null)
			for (int i = 0; i < n && 2 * i + 1 < range.length; i++)
				out[i] = clip(out[i], range[2 * i], range[2 * i + 1]);
		return out;
	}

	/** Computes the outputs from inputs already clipped to the domain */
	protected abstract void compute(float[] in, float[] out) throws PDFException;

	/** An array of functions of the same inputs; the outputs follow one another */
	static class FunctionArray extends ColorFunction {
		private final ColorFunction[] functions;

		FunctionArray(ColorFunction[] functions) {
			this.functions = functions;
			// Inputs are clipped to the first function's domain, then again by each function to
			// its own.
			domain = functions.length > 0 ? functions[0].domain : new float[] { 0, 1 };
		}

		@Override
		public int getOutputCount() {
			int n = 0;
			for (ColorFunction f : functions)
				n += f.getOutputCount();
			return n;
		}

		@Override
		protected void compute(float[] in, float[] out) throws PDFException {
			int k = 0;
			for (ColorFunction f : functions) {
				// out has the summed output count, so each block fits at offset k.
				float[] o = f.evaluate(in, null);
				System.arraycopy(o, 0, out, k, o.length);
				k += o.length;
			}
		}
	}
}
