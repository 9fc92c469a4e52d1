package com.solvalio.android.pdfViewer.color;

/**
 * Indexed: one component, an index into a table of ARGB colors built from the base space.
 */
public class IndexedColorSpace implements ColorSpace {
	private final int[] lookup;

	public IndexedColorSpace(int[] lookup) {
		this.lookup = lookup;
	}

	private int lookup(int index) {
		// An index outside the table is clamped to the nearest end. In a 256-entry table, -3 picks
		// entry 0 and 300 picks entry 255.
		return lookup[index < 0 ? 0 : (index >= lookup.length ? lookup.length - 1 : index)];
	}

	@Override
	public int toRgb(float[] val) {
		// A float index is rounded first, so 2.5 picks entry 3.
		return lookup(Math.round(val[0]));
	}

	/** The value is the index itself, not scaled */
	@Override
	public int toRgb(int[] val) {
		return lookup(val[0]);
	}

	@Override
	public void convertPixels(int[] pixbuf, int offset, int numPixels, int[] buf) {
		// pixbuf holds one index per pixel, clamped the same way as in toRgb.
		for (int i = 0; i < numPixels; i++)
			buf[i] = lookup(pixbuf[offset + i]);
	}

	@Override
	public void convertPixels(int[][] pixbuf, int[] buf) {
		for (int i = 0; i < buf.length; i++)
			buf[i] = lookup(pixbuf[0][i]);
	}

	@Override
	public int getComponentCount() {
		return 1;
	}
}
