package com.solvalio.android.pdfViewer.color;

import com.solvalio.android.pdfViewer.function.TintTransform;

import java.util.Arrays;

/**
 * Separation: tints (0..1) mapped by the tint transform into the alternate space.
 * DeviceN is the same with several tints.
 */
public class SeparationColorSpace implements ColorSpace {
	private final ColorSpace alternate;
	private final TintTransform transform;
	private final int count;
	/** The /None colorant paints nothing */
	private final boolean none;

	/** Colors of the 256 tints of one component, made on first use */
	private int[] table;
	/** The last pixel converted, for runs of one color */
	private int[] lastPixel;
	private int lastColor;

	public SeparationColorSpace(String colorant, ColorSpace alt, TintTransform tt) {
		// Only the colorant named None paints nothing.
		this(1, alt, tt, "None".equals(colorant));
	}

	protected SeparationColorSpace(int count, ColorSpace alt, TintTransform tt, boolean none) {
		this.count = count;
		this.alternate = alt;
		this.transform = tt;
		this.none = none;
	}

	@Override
	public int toRgb(float[] val) {
		// 0 is fully transparent ARGB, so /None leaves the backdrop as it is.
		if (none)
			return 0;
		float[] comps = transform.eval(val);
		// A transform with fewer outputs than the alternate space needs is padded with zeros.
		if (comps.length < alternate.getComponentCount())
			comps = Arrays.copyOf(comps, alternate.getComponentCount());
		return alternate.toRgb(comps);
	}

	/**
	 * Synchronized because table, lastPixel and lastColor are shared by all callers.
	 */
	@Override
	public synchronized int toRgb(int[] val) {
		if (count == 1) {
			if (table == null) {
				// With one component, all 256 tints are converted once and every later pixel is a
				// lookup. The tint is masked to 0..255.
				table = new int[256];
				for (int i = 0; i < 256; i++)
					table[i] = toRgb(new float[] { i / 255f });
			}
			return table[val[0] & 0xff];
		}
		// With several components, only the previous pixel is cached, which helps on runs of one
		// color.
		if (lastPixel != null && Arrays.equals(lastPixel, val))
			return lastColor;
		float[] tints = new float[count];
		for (int i = 0; i < count; i++)
			tints[i] = val[i] / 255f;
		// The input is cloned because convertPixels reuses its buffer for every pixel.
		lastPixel = val.clone();
		lastColor = toRgb(tints);
		return lastColor;
	}

	@Override
	public void convertPixels(int[] pixbuf, int offset, int numPixels, int[] buf) {
		int[] v = new int[count];
		// pixbuf holds count ints per pixel, interleaved from offset.
		for (int i = 0; i < numPixels; i++, offset += count) {
			System.arraycopy(pixbuf, offset, v, 0, count);
			buf[i] = toRgb(v);
		}
	}

	@Override
	public void convertPixels(int[][] pixbuf, int[] buf) {
		int[] v = new int[count];
		for (int i = 0; i < buf.length; i++) {
			for (int k = 0; k < count; k++)
				v[k] = pixbuf[k][i];
			buf[i] = toRgb(v);
		}
	}

	@Override
	public int getComponentCount() {
		return count;
	}
}
