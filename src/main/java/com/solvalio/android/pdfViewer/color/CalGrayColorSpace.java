/*
 * Converts single-component calibrated gray samples to opaque Android ARGB colors. Each value is
 * raised to the gamma and interpolated between the black and white points. X and Z are then scaled
 * so the white point lands on D65_WHITE, and the result is multiplied by XYZ_TO_RGB, clamped and
 * gamma-encoded with 1/2.2. The integer and pixel-buffer methods normalize 0..255 samples to 0..1
 * and route through toRgb(float[]), and ConverterBridge exposes the same conversion through
 * ColorConverter.
 */
package com.solvalio.android.pdfViewer.color;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.util.PdfUtil;

public class CalGrayColorSpace implements ColorSpace {

	/** White point */
	double[] whitePoint;

	/** Black point */
	double[] blackPoint;

	/** Gamma */
	double gamma;

	/**
	 * An absent white or black point array becomes three zeros and an absent gamma becomes 1, so
	 * with gamma 1 the sample feeds the interpolation linearly.
	 */
	public CalGrayColorSpace(PdfArray whitePointArray, PdfArray blackPointArray, PdfValue gammaObj) throws PDFException {
		whitePoint = ColorSpaceFactory.toDoubleArray(whitePointArray, 3, 0d);
		blackPoint = ColorSpaceFactory.toDoubleArray(blackPointArray, 3, 0d);

		if (gammaObj ==null)
			gamma = 1;
		else
			gamma = PdfUtil.toDouble(gammaObj);
	}

	public CalGrayColorSpace(double[] whitePoint, double[] blackPoint, double gamma) {
		this.whitePoint = whitePoint;
		this.blackPoint = blackPoint;
		this.gamma = gamma;
	}

	@Override
	public int toRgb(float [] val){
		double dfA = val[0];
		// With gamma 2 a sample of 0.5 becomes 0.25 before interpolation.
		double dfB = Math.pow(dfA, gamma);

		// the white point maps to D65
		double dfLMS_L = (blackPoint[0] + (whitePoint[0] - blackPoint[0]) * dfB) * (whitePoint[0] > 0 ? D65_WHITE[0] / whitePoint[0] : 1);
		// Y is interpolated but not rescaled; only X and Z carry the white-point ratio, and a
		// non-positive white component leaves its channel unscaled instead of dividing by zero.
		double dfLMS_M = blackPoint[1] + (whitePoint[1] - blackPoint[1]) * dfB;
		double dfLMS_S = (blackPoint[2] + (whitePoint[2] - blackPoint[2]) * dfB) * (whitePoint[2] > 0 ? D65_WHITE[2] / whitePoint[2] : 1);

		double r = (dfLMS_L * XYZ_TO_RGB[0] + dfLMS_M * XYZ_TO_RGB[3] + dfLMS_S * XYZ_TO_RGB[6]);
		double g = (dfLMS_L * XYZ_TO_RGB[1] + dfLMS_M * XYZ_TO_RGB[4] + dfLMS_S * XYZ_TO_RGB[7]);
		double b = (dfLMS_L * XYZ_TO_RGB[2] + dfLMS_M * XYZ_TO_RGB[5] + dfLMS_S * XYZ_TO_RGB[8]);

		// Out-of-range results are clamped to 0..1 before the 1/2.2 power, which keeps Math.pow
		// away from negative bases and keeps each channel within 0..255 after scaling.
		r = Math.max(0.0, Math.min(1.0, r));
		g = Math.max(0.0, Math.min(1.0, g));
		b = Math.max(0.0, Math.min(1.0, b));

		r = Math.pow(r, 1.0 / 2.2);
		g = Math.pow(g, 1.0 / 2.2);
		b = Math.pow(b, 1.0 / 2.2);

		// Scaling truncates, so 1.0 gives 255 while 0.999 gives 254.
		return Color.argb(0xff, (int)(r*255), (int)(g*255), (int)(b*255));
	}

	@Override
	public int toRgb(int[] val){
		return toRgb(new float[] {(float)(val[0]/255.0)});
	}

	class ConverterBridge implements ColorConverter {
		@Override
		public int toRgb (float [] val) { return CalGrayColorSpace.this.toRgb(val); }
		@Override
		public void convertPixels (int [][] pixbuf, int [] buf){ CalGrayColorSpace.this.convertPixels(pixbuf, buf); }
	}

	@Override
	public ColorConverter createConverter() { return new ConverterBridge(); }

	@Override
	public void convertPixels(int [] pixbuf, int offset, int numPixels, int [] buf) {
    	float val[] = new float[1];
    	for(int i = 0; i < numPixels; i++) {
    		// Reads one sample per pixel starting at offset and writes buf from index 0, so buf
    		// needs at least numPixels slots.
    		val[0] = (float)pixbuf[offset]/255.0f;
    		buf[i] = toRgb(val);
    		offset++;
    	}
    }

    /** {@inheritDoc} */
    @Override
    public void convertPixels(int [][] pixbuf, int [] buf) {
    	// The pixel count comes from buf, and only plane 0 of pixbuf is read, so that plane must
    	// hold at least buf.length samples.
    	int max = buf.length;
    	float val[] = new float[1];
    	for(int i = 0; i < max; i++) {
    		val[0] = (float)pixbuf[0][i]/255.0f;
    		buf[i] = toRgb(val);
    	}
	}

	@Override
	public int getComponentCount(){
		return 1;
	}
}
