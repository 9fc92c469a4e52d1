/*
 * Paints a one-component image as a solid fill colour whose opacity comes from each sample.
 * paintWithAlpha builds a row painter sized to the drawer's width. It may put the decode filter
 * for the image's bit depth and decode array in front of that painter, then hands the chain to the
 * drawer, which calls drawRows for each row. Each row becomes ARGB pixels in a reused buffer and
 * is drawn as a bitmap strip one pixel high.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.color.ColorConverter;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;
import com.solvalio.android.pdfViewer.images.reader.RowFilter;
import com.solvalio.viewer.render.ViewerUtils;

public class AlphaPainter implements RowFilter {
	private int[] pixels;
	private int rgb;
	private int width;

	private AlphaPainter(int rgb, int width) {
		this.pixels = new int[width];
		// The alpha byte of the fill colour is cleared so that the sample alone sets the opacity.
		this.rgb = 0x00FFFFFF & rgb;
		this.width = width;
	}

	public static void paintWithAlpha(ImageDrawer drawer,
			double[] decode, int fillColor, Canvas canvas) throws PDFException {
		AlphaPainter rowPainter = new AlphaPainter(fillColor, drawer.getWidth());

		RowFilter decodeFilter = BitmapRowPainter.decodeFilter(decode, drawer.getBitsPerComponent(), rowPainter);

		// A null filter means the samples are 8-bit and the decode array is absent or identity, so
		// rows go straight to this painter.
		if (decodeFilter == null) {
			drawer.draw(rowPainter, canvas, null);
		} else {
			drawer.draw(decodeFilter, canvas, null);
		}
	}

	@Override
	public ColorConverter getSink() {
		// No converter is supplied, and drawRows does not use the converter argument.
		return null;
	}

	@Override
	public void drawRows(int row, int[][] data, Canvas canvas, Paint paint, ColorConverter converter) {
		// Convert data to alpha
		for (int col = 0; col < data[0].length; col++) {
			// Sample 0 gives full opacity and 255 gives none, e.g. sample 0x40 gives alpha 0xBF.
			// Only the first component row, data[0], is read.
			pixels[col] = (0xFF - data[0][col]) << 24 | rgb;
		}

		// On legacy devices every strip is drawn while holding the shared draw lock.
		if (ViewerUtils.isLegacyDevice()) {
			synchronized (ViewerUtils.drawLock) {
				canvas.drawBitmap(pixels, 0, pixels.length, 0, row, width, 1, true, paint);
			}
		} else {
			canvas.drawBitmap(pixels, 0, pixels.length, 0, row, width, 1, true, paint);
		}
	}

}
