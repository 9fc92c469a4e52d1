/*
 * Type 0 function that unpacks every sample of the stream up front into floats mapped through
 * Decode. On each call it maps each input through Domain and Encode to a fractional grid position,
 * then blends the 2^m surrounding grid points multilinearly using per-input strides. Each grid
 * point holds its outputs consecutively.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;

/**
 * Type 0 function: a table of samples, interpolated linearly in each input.
 */
class SampledFunction extends ColorFunction {
	private int[] size;
	private float[] encode;
	/** Decoded samples, n per grid point, the first input varying fastest */
	private float[] samples;
	private int outputs;

	SampledFunction(PdfStream stream) throws PDFException {
		super(stream, 1);
		float[] s = toFloats(stream.get("Size"));
		if (s == null || range == null)
			throw new PDFException("Invalid sampled function.");
		size = new int[s.length];
		for (int i = 0; i < s.length; i++)
			size[i] = Math.max(1, (int) s[i]);
		if (domain.length < 2 * size.length)
			throw new PDFException("Invalid sampled function domain.");
		outputs = range.length / 2;

		encode = toFloats(stream.get("Encode"));
		if (encode == null) {
			encode = new float[2 * size.length];
			for (int i = 0; i < size.length; i++)
				encode[2 * i + 1] = size[i] - 1;
		}
		float[] decode = toFloats(stream.get("Decode"));
		if (decode == null)
			decode = range;

		int bps = PdfUtil.toInt(stream.get("BitsPerSample"));
		// count is the number of outputs times the product of the Size entries, capped at 2^24
		// samples; for example, Size [256 256] with 3 outputs gives 196,608.
		long count = outputs;
		for (int n : size)
			count *= n;
		if (bps < 1 || bps > 32 || count > (1 << 24))
			throw new PDFException("Invalid sampled function.");

		byte[] data = stream.getDecodedBytes();
		samples = new float[(int) count];
		double max = Math.pow(2, bps) - 1;
		long bit = 0;
		for (int i = 0; i < samples.length; i++, bit += bps) {
			long v = 0;
			// 8 bit samples are read one byte each; other widths are read most significant bit
			// first, across byte boundaries. Data shorter than the table yields zeros.
			if (bps == 8)
				v = data != null && i < data.length ? data[i] & 0xff : 0;
			else for (int b = 0; b < bps; b++) {
				long p = bit + b;
				int idx = (int) (p >> 3);
				int value = data != null && idx < data.length ? data[idx] : 0;
				v = (v << 1) | ((value >> (7 - (int) (p & 7))) & 1);
			}
			int k = i % outputs;
			// k cycles through the outputs, so sample i is decoded with output k's Decode pair: v
			// = 0 maps to the low value and v = max to the high value.
			samples[i] = (float) (decode[2 * k] + v / max * (decode[2 * k + 1] - decode[2 * k]));
		}
	}

	@Override
	public int getOutputCount() {
		return outputs;
	}

	@Override
	protected void compute(float[] in, float[] out) {
		int m = size.length;
		int[] index = new int[m];
		float[] frac = new float[m];
		int[] stride = new int[m];
		int st = outputs;
		for (int i = 0; i < m; i++) {
			float e = interpolate(in[i], domain[2 * i], domain[2 * i + 1], encode[2 * i], encode[2 * i + 1]);
			e = clip(e, 0, size[i] - 1);
			int i0 = (int) Math.floor(e);
			// At the top edge the cell moves down one so that i0 + 1 stays inside the grid. With
			// Size 5 and e = 4, i0 = 3 and frac = 1, which gives exactly the last sample.
			if (i0 >= size[i] - 1)
				i0 = Math.max(0, size[i] - 2);
			index[i] = i0;
			frac[i] = size[i] > 1 ? e - i0 : 0;
			stride[i] = st;
			st *= size[i];
		}

		for (int k = 0; k < out.length; k++)
			out[k] = 0;
		// sum over the 2^m corners of the cell
		for (int corner = 0; corner < (1 << m); corner++) {
			float w = 1;
			int offset = 0;
			for (int i = 0; i < m; i++) {
				boolean up = (corner & (1 << i)) != 0;
				w *= up ? frac[i] : 1 - frac[i];
				// With Size 1, frac is 0, and the min keeps the upper corner on index 0 instead of
				// stepping past the grid.
				offset += Math.min(index[i] + (up ? 1 : 0), size[i] - 1) * stride[i];
			}
			// Corners with zero weight are skipped; exactly on a grid point, only one corner
			// contributes.
			if (w == 0)
				continue;
			for (int k = 0; k < out.length; k++)
				out[k] += w * samples[offset + k];
		}
	}
}
