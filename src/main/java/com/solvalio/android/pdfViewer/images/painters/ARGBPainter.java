/*
 * Runs each row of a decoded block through a SoftMaskApplier, when one is given, to set its alpha,
 * then draws the block with alpha kept.
 */
package com.solvalio.android.pdfViewer.images.painters;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.images.SoftMaskApplier;

/**
 * Paints RGB pixels with the alpha of a mask.
 */
public class ARGBPainter implements PixelPainter {

	private final Canvas canvas;
	private final Paint paint;
	private final SoftMaskApplier mask;

	public ARGBPainter(Canvas canvas, Paint paint, SoftMaskApplier mask) {
		this.canvas = canvas;
		this.paint = paint;
		this.mask = mask;
	}

	@Override
	public void paint(int x, int y, int width, int height, int[] pixels) {
		if (mask != null) {
			// Row r of the block is image row y + r and starts at r * width in pixels, so mask
			// rows line up with image rows.
			for (int r = 0; r < height; r++) {
				mask.fillRow(3, y + r, width, height, r * width, pixels);
			}
		}
		canvas.drawBitmap(pixels, 0, width, x, y, width, height, true, paint);
	}
}
