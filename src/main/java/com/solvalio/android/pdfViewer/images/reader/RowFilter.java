package com.solvalio.android.pdfViewer.images.reader;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.color.ColorConverter;

/**
 * One stage of the image row pipeline: changes the samples of a row and passes them on, or draws them.
 */
public interface RowFilter {

	/** The converter that turns the final 0..255 samples into ARGB pixels (null when the sink needs none). */
	ColorConverter getSink();

	/**
	 * data is indexed [component][x] for this row. converter is the one from getSink and can be
	 * null.
	 */
	void drawRows(int row, int[][] data, Canvas canvas, Paint paint, ColorConverter converter);
}
