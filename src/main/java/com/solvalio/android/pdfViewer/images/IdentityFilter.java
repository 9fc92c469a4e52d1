/*
 * Row filter that keeps the high byte of each 16 bit sample, so 0xABCD becomes 0xAB. It rewrites
 * the rows in place and then hands them to the next filter.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.color.ColorConverter;
import com.solvalio.android.pdfViewer.images.reader.RowFilter;

/**
 * Passes 16 bit samples on as 8 bit ones (the colours are unchanged: only the precision drops).
 */
public class IdentityFilter implements RowFilter {

	private final RowFilter sink;

	public IdentityFilter(RowFilter sink) {
		this.sink = sink;
	}

	@Override
	public ColorConverter getSink() {
		return sink.getSink();
	}

	@Override
	public void drawRows(int row, int[][] data, Canvas canvas, Paint paint, ColorConverter converter) {
		for (int[] comp : data) {
			for (int i = 0; i < comp.length; i++) {
				comp[i] = (comp[i] >> 8) & 0xFF;
			}
		}
		sink.drawRows(row, data, canvas, paint, converter);
	}
}
