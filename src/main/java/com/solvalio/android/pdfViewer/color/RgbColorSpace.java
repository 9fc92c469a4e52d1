/*
 * Provides the single shared DeviceRGB space, whose three components map straight onto the red,
 * green and blue bytes of an opaque ARGB int.
 */
package com.solvalio.android.pdfViewer.color;

/**
 * DeviceRGB.
 */
public class RgbColorSpace implements ColorSpace {
	private static final RgbColorSpace instance = new RgbColorSpace();

	private RgbColorSpace() {
	}

	public static RgbColorSpace getInstance() {
		return instance;
	}

	static int toByte(float v) {
		// Clamps to 0..1 and rounds, e.g. 0.5 gives 128.
		return v <= 0 ? 0 : (v >= 1 ? 255 : (int) (v * 255 + 0.5f));
	}

	@Override
	public int toRgb(float[] val) {
		return 0xff000000 | toByte(val[0]) << 16 | toByte(val[1]) << 8 | toByte(val[2]);
	}

	@Override
	public int toRgb(int[] val) {
		// Masking keeps each sample to its low byte, so an out-of-range value can't spill into a
		// neighbouring channel or the alpha.
		return 0xff000000 | (val[0] & 0xff) << 16 | (val[1] & 0xff) << 8 | (val[2] & 0xff);
	}

	@Override
	public void convertPixels(int[] pixbuf, int offset, int numPixels, int[] buf) {
		for (int i = 0; i < numPixels; i++, offset += 3)
			buf[i] = 0xff000000 | (pixbuf[offset] & 0xff) << 16 | (pixbuf[offset + 1] & 0xff) << 8
					| (pixbuf[offset + 2] & 0xff);
	}

	@Override
	public void convertPixels(int[][] pixbuf, int[] buf) {
		for (int i = 0; i < buf.length; i++)
			buf[i] = 0xff000000 | (pixbuf[0][i] & 0xff) << 16 | (pixbuf[1][i] & 0xff) << 8 | (pixbuf[2][i] & 0xff);
	}

	@Override
	public int getComponentCount() {
		return 3;
	}
}
