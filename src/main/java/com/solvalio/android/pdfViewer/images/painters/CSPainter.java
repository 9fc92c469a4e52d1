/*
 * Converts pixels of a colour space, each given as n interleaved component values, to ARGB through
 * ColorSpace.toRgb and draws the block; the ARGB buffer is kept between calls.
 */
package com.solvalio.android.pdfViewer.images.painters;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.color.ColorSpace;

/**
 * Paints pixels given as interleaved 0..255 components of a colour space.
 */
public class CSPainter implements PixelPainter {

	private final Canvas canvas;
	private final Paint paint;
	private final ColorSpace colorSpace;
	private int[] argb;

	public CSPainter(Canvas canvas, Paint paint, ColorSpace colorSpace, int width) {
		this.canvas = canvas;
		this.paint = paint;
		this.colorSpace = colorSpace;
		this.argb = new int[width];
	}

	@Override
	public void paint(int x, int y, int width, int height, int[] pixels) {
		int n = colorSpace.getComponentCount();
		// The buffer only grows, so it always holds at least width * height pixels.
		if (argb.length < width * height) {
			argb = new int[width * height];
		}
		int[] comps = new int[n];
		for (int i = 0; i < width * height; i++) {
			// Pixel i takes its n components from pixels[i * n]: with 4 components, pixel 2 reads
			// pixels[8..11].
			System.arraycopy(pixels, i * n, comps, 0, n);
			argb[i] = colorSpace.toRgb(comps);
		}
		canvas.drawBitmap(argb, 0, width, x, y, width, height, true, paint); // false would draw through RGB 565
	}
}
