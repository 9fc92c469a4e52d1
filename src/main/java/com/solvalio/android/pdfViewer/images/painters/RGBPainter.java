/*
 * Draws each decoded block of ARGB pixels straight onto the canvas with the given paint, with no
 * masking or colour conversion.
 */
package com.solvalio.android.pdfViewer.images.painters;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Paints opaque RGB pixels.
 */
public class RGBPainter implements PixelPainter {

	protected final Canvas canvas;
	protected final Paint paint;

	public RGBPainter(Canvas canvas, Paint paint) {
		this.canvas = canvas;
		this.paint = paint;
	}

	@Override
	public void paint(int x, int y, int width, int height, int[] pixels) {
		canvas.drawBitmap(pixels, 0, width, x, y, width, height, true, paint); // false would draw through RGB 565
	}
}
