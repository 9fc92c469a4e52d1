package com.solvalio.android.pdfViewer.color;

/**
 * Converts colors of one color space to ARGB.
 */
public interface ColorConverter {

	int toRgb(float[] val);

	void convertPixels(int[][] pixbuf, int[] buf);

	/**
	 * Gives the same result as toRgb.
	 */
	default int convert(float[] val) {
		return toRgb(val);
	}
}
