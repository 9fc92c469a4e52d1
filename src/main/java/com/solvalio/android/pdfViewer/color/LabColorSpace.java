/*
 * Turns CIE L*a*b* components into opaque sRGB colors. L is clipped to 0..100 and a, b to their
 * ranges, then converted to XYZ scaled by the D65 white, then taken through XYZ_TO_RGB and the
 * sRGB transfer curve. Image samples enter through toRgb(int[]), which first rescales 0..255 onto
 * those ranges.
 */
package com.solvalio.android.pdfViewer.color;

/**
 * CIE L*a*b*, relative to the space's white point, shown as sRGB.
 */
public class LabColorSpace implements ColorSpace {
	private final float[] aRange;
	private final float[] bRange;

	public LabColorSpace(float[] white, float[] black, float[] aRange, float[] bRange) {
		// A missing range defaults to -100..100.
		this.aRange = aRange != null ? aRange : new float[] { -100, 100 };
		this.bRange = bRange != null ? bRange : new float[] { -100, 100 };
	}

	/**
	 * Inverse of the CIE Lab function: the cube above 6/29, the linear segment below it.
	 */
	private static double inverse(double x) {
		return x >= 6.0 / 29 ? x * x * x : 108.0 / 841 * (x - 4.0 / 29);
	}

	private static int encode(double v) {
		v = v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
		return v <= 0 ? 0 : (v >= 1 ? 255 : (int) (v * 255 + 0.5));
	}

	private static float clip(float v, float[] r) {
		return Math.max(r[0], Math.min(r[1], v));
	}

	@Override
	public int toRgb(float[] val) {
		// With L 100 and a, b 0, m is 1, so x, y, z equal the white point and each channel comes
		// out near 1, giving 0xffffffff.
		double m = (Math.max(0, Math.min(100, val[0])) + 16) / 116;
		double x = D65_WHITE[0] * inverse(m + clip(val[1], aRange) / 500);
		double y = D65_WHITE[1] * inverse(m);
		double z = D65_WHITE[2] * inverse(m - clip(val[2], bRange) / 200);
		double[] t = XYZ_TO_RGB;
		return 0xff000000 | encode(x * t[0] + y * t[3] + z * t[6]) << 16 | encode(x * t[1] + y * t[4] + z * t[7]) << 8
				| encode(x * t[2] + y * t[5] + z * t[8]);
	}

	/** Values 0..255 over L 0..100 and the a and b ranges */
	@Override
	public int toRgb(int[] val) {
		// Sample 0 maps to a range's low end and 255 to its high end.
		return toRgb(new float[] { val[0] * 100 / 255f, aRange[0] + val[1] * (aRange[1] - aRange[0]) / 255f,
				bRange[0] + val[2] * (bRange[1] - bRange[0]) / 255f });
	}

	@Override
	public void convertPixels(int[] pixbuf, int offset, int numPixels, int[] buf) {
		int[] v = new int[3];
		for (int i = 0; i < numPixels; i++, offset += 3) {
			System.arraycopy(pixbuf, offset, v, 0, 3);
			buf[i] = toRgb(v);
		}
	}

	@Override
	public void convertPixels(int[][] pixbuf, int[] buf) {
		int[] v = new int[3];
		for (int i = 0; i < buf.length; i++) {
			v[0] = pixbuf[0][i];
			v[1] = pixbuf[1][i];
			v[2] = pixbuf[2][i];
			buf[i] = toRgb(v);
		}
	}

	@Override
	public int getComponentCount() {
		return 3;
	}
}
