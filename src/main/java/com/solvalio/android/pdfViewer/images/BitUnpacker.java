/*
 * Row filter that replaces each 1, 2 or 4 bit sample with an 8 bit value from a table built once,
 * then passes the rows to the next filter. The magnitude of mode gives the bit depth, and a
 * negative mode inverts the table.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.color.ColorConverter;
import com.solvalio.android.pdfViewer.images.reader.RowFilter;

/**
 * Scales 1, 2 and 4 bit samples to 0..255, optionally inverted (Decode [1 0]).
 */
public class BitUnpacker implements RowFilter {

	public static final int ONE_BIT = 1;
	public static final int TWO_BIT = 2;
	public static final int FOUR_BIT = 4;
	public static final int ONE_BIT_INVERTED = -1;
	public static final int TWO_BIT_INVERTED = -2;
	public static final int FOUR_BIT_INVERTED = -4;

	private final RowFilter sink;
	private final int[] table;

	public BitUnpacker(int mode, RowFilter sink) {
		this.sink = sink;
		int bits = Math.abs(mode);
		int max = (1 << bits) - 1;
		table = new int[max + 1];
		for (int i = 0; i <= max; i++) {
			// Spreads 0..max evenly over 0..255: for 2 bits the table is 0, 85, 170, 255, or 255,
			// 170, 85, 0 when inverted.
			int v = i * 255 / max;
			table[i] = mode < 0 ? 255 - v : v;
		}
	}

	@Override
	public ColorConverter getSink() {
		return sink.getSink();
	}

	@Override
	public void drawRows(int row, int[][] data, Canvas canvas, Paint paint, ColorConverter converter) {
		int max = table.length - 1;
		for (int[] comp : data) {
			for (int i = 0; i < comp.length; i++) {
				// The mask keeps any sample wider than the bit depth inside the table, and the
				// rows are rewritten in place before being passed on.
				comp[i] = table[comp[i] & max];
			}
		}
		sink.drawRows(row, data, canvas, paint, converter);
	}
}
