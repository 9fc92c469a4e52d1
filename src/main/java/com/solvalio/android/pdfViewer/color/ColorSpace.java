package com.solvalio.android.pdfViewer.color;

/**
 * A PDF color space: converts component values to ARGB colors.
 */
public interface ColorSpace {

	/** CIE XYZ (D65) to linear sRGB, read column-wise: r = X*M[0] + Y*M[3] + Z*M[6] */
	double[] XYZ_TO_RGB = { 3.2404542, -0.9692660, 0.0556434, -1.5371385, 1.8760108, -0.2040259, -0.4985314,
			0.0415560, 1.0572252 };

	/** The white of sRGB, to which the white point of a CIE-based space is mapped */
	double[] D65_WHITE = { 0.95047, 1.0, 1.08883 };

	/** ARGB color for components in the space's own ranges (operands of sc/scn) */
	int toRgb(float[] val);

	/** ARGB color for components scaled to 0..255 (image samples) */
	int toRgb(int[] val);

	/** Converts numPixels pixels of interleaved components (0..255) from pixbuf[offset] into buf */
	void convertPixels(int[] pixbuf, int offset, int numPixels, int[] buf);

	/** Converts buf.length pixels, one array per component (0..255), into buf */
	void convertPixels(int[][] pixbuf, int[] buf);

	int getComponentCount();

	/** A converter that hands toRgb and convertPixels(int[][], int[]) to this space. */
	default ColorConverter createConverter() {
		final ColorSpace space = this;
		// The converter reaches only toRgb(float[]) and convertPixels(int[][], int[]); the int[]
		// and interleaved forms are not carried over.
		return new ColorConverter() {
			@Override
			public int toRgb(float[] val) {
				return space.toRgb(val);
			}

			@Override
			public void convertPixels(int[][] pixbuf, int[] buf) {
				space.convertPixels(pixbuf, buf);
			}
		};
	}

	/**
	 * Builds a new converter on every call; nothing is cached.
	 */
	default ColorConverter getConverter() {
		return createConverter();
	}
}
