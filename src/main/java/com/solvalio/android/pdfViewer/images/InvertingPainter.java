/*
 * Inverts every sample of each row in place and passes the rows on to the wrapped filter, which
 * also supplies the converter.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.color.ColorConverter;
import com.solvalio.android.pdfViewer.images.reader.RowFilter;

public class InvertingPainter implements RowFilter {

	/**
	 * Next stage in the chain; getSink is delegated to it.
	 */
	private RowFilter inner;

	public InvertingPainter(RowFilter inner) {
		this.inner = inner;
	}

	@Override
	public ColorConverter getSink() {
		return inner.getSink();
	}

	@Override
	public void drawRows(int row, int[][] data, Canvas canvas, Paint paint, ColorConverter converter) {
		// Simply invert bytes.
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				// Convert 16 bit to 8 bit color before inverting
				data[i][j] = 255 - data[i][j] / 256;
			}
		}

		inner.drawRows(row, data, canvas, paint, converter);
	}

}
