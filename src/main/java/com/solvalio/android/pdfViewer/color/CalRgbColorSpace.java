/*
 * Converts three-component calibrated RGB samples to opaque Android ARGB colors. Each component is
 * raised to its own gamma, and a nine-entry matrix mixes the three into X, Y and Z. X and Z are
 * rescaled toward D65_WHITE, and the result goes through XYZ_TO_RGB, clamping and a 1/2.2 gamma
 * encode. Integer and buffer entry points divide 0..255 samples by 255 and reuse toRgb(float[]),
 * and ConverterBridge forwards ColorConverter calls to this instance.
 */
package com.solvalio.android.pdfViewer.color;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.util.PdfUtil;

public class CalRgbColorSpace implements ColorSpace {

	/** The gamma */
	private double[] gamma;

	/** The transformation matrix */
	private double[] matrix;

	/** X and Z scales that map the white point to D65 */
	private double whiteX, whiteZ;

	/**
	 * Missing gamma or white point arrays default to 1.0 per entry, and the white-point ratios are
	 * computed once here so toRgb only multiplies. A supplied matrix must have at least nine
	 * entries.
	 */
	public CalRgbColorSpace(PdfArray whitepoint, PdfArray blackpoint, PdfArray gamma, PdfArray matrix) throws PDFException {
		this.gamma = ColorSpaceFactory.toDoubleArray(gamma, 3, 1.0);
		double[] white = ColorSpaceFactory.toDoubleArray(whitepoint, 3, 1.0);
		whiteX = white[0] > 0 ? D65_WHITE[0] / white[0] : 1;
		whiteZ = white[2] > 0 ? D65_WHITE[2] / white[2] : 1;

		// Without a matrix the identity is used, so X, Y and Z equal the gamma-adjusted
		// components.
		if (matrix == null)
			this.matrix = new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1 };
		else {
			this.matrix = new double[9];
			for (int i = 0; i < 9; i++)
				this.matrix[i] = PdfUtil.toDouble(matrix.get(i));
		}
	}

	@Override
	public int toRgb(float[] val) {
		// Works on a copy so the caller's array, which the buffer methods reuse across pixels, is
		// not overwritten with gamma-adjusted values.
		val = val.clone();
		val[0] = (float) Math.pow(val[0], gamma[0]);
		val[1] = (float) Math.pow(val[1], gamma[1]);
		val[2] = (float) Math.pow(val[2], gamma[2]);

		// Convert from the CalRgb color space to XYZ
		double X = val[0] * matrix[0] +
				val[1] * matrix[3] +
				val[2] * matrix[6];

		// The matrix is read in groups of three per input component: entries 0..2 are the X, Y, Z
		// contributions of the first component, 3..5 those of the second and 6..8 those of the
		// third.
		double Y = val[0] * matrix[1] +
				val[1] * matrix[4] +
				val[2] * matrix[7];

		double Z = val[0] * matrix[2] +
				val[1] * matrix[5] +
				val[2] * matrix[8];

		// Only X and Z take the white-point ratio; Y stays as computed.
		X *= whiteX;
		Z *= whiteZ;

		// Convert from XYZ to RGB color space
		double r = (X * XYZ_TO_RGB[0] +
				Y * XYZ_TO_RGB[3] +
				Z * XYZ_TO_RGB[6]);

		double g = (X * XYZ_TO_RGB[1] +
				Y * XYZ_TO_RGB[4] +
				Z * XYZ_TO_RGB[7]);

		double b = (X * XYZ_TO_RGB[2] +
				Y * XYZ_TO_RGB[5] +
				Z * XYZ_TO_RGB[8]);

		// Clamping before the 1/2.2 power keeps negatives out of Math.pow; an in-range 0.5 then
		// encodes to about 0.73, which becomes 186 after scaling and truncation.
		r = Math.max(0.0, Math.min(1.0, r));
		g = Math.max(0.0, Math.min(1.0, g));
		b = Math.max(0.0, Math.min(1.0, b));

		r = Math.pow(r, 1.0 /2.2);
		g = Math.pow(g, 1.0/2.2);
		b = Math.pow(b, 1.0/2.2);

		return Color.argb(0xff, (int)(r*255), (int)(g*255), (int)(b*255));
	}

	@Override
	public int toRgb(int[] val) {
		return toRgb(new float[] {(float)(val[0]/255.0), (float)(val[1]/255.0), (float)(val[2]/255.0)});
	}

	class ConverterBridge implements ColorConverter {
		@Override
		public int toRgb (float [] val) { return CalRgbColorSpace.this.toRgb(val); }
		@Override
		public void convertPixels (int [][] pixbuf, int [] buf){ CalRgbColorSpace.this.convertPixels(pixbuf, buf); }
	}

	@Override
	public ColorConverter createConverter() { return new ConverterBridge(); }

	@Override
	public void convertPixels(int [] pixbuf, int offset, int numPixels, int [] buf) {
    	float val[] = new float[3];
    	for(int i = 0; i < numPixels; i++) {
    		// Samples are interleaved three per pixel, so offset advances by 3 while buf is filled
    		// from index 0.
    		val[0] = (float)pixbuf[offset+0]/255.0f;
    		val[1] = (float)pixbuf[offset+1]/255.0f;
    		val[2] = (float)pixbuf[offset+2]/255.0f;
    		buf[i] = toRgb(val);
    		offset +=3;
    	}
    }

    /** {@inheritDoc} */
    @Override
    public void convertPixels(int [][] pixbuf, int [] buf) {
    	// Planes 0, 1 and 2 supply the three components at the same index, and buf.length sets how
    	// many pixels are converted.
    	int max = buf.length;
    	float val[] = new float[3];
    	for(int i = 0; i < max; i++) {
    		val[0] = (float)pixbuf[0][i]/255.0f;
    		val[1] = (float)pixbuf[1][i]/255.0f;
    		val[2] = (float)pixbuf[2][i]/255.0f;
    		buf[i] = toRgb(val);
    	}
	}

	@Override
	public int getComponentCount(){
		return 3;
	}

	/**
	 * The range is 0..1 for every component index.
	 */
	public float getMinimum(int index) {
		return 0;
	}

	public float getMaximum(int index) {
		return 1.f;
	}

	/**
	 * The same name is returned for any index.
	 */
	public String getName(int index){
		return "CalRGB";
	}
}
