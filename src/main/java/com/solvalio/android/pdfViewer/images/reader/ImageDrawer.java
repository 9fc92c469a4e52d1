package com.solvalio.android.pdfViewer.images.reader;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;

/**
 * Source of image rows. draw() decodes each row into int[components][width] raw samples (0 .. 2^bpc - 1) and hands
 * it to the filter, which draws row r at y = r on a canvas scaled to width x height units.
 */
public interface ImageDrawer {

	int getWidth();

	int getHeight();

	/**
	 * Already 1 for an image mask. Every sample handed on by draw is below 2 to this power.
	 */
	int getBitsPerComponent();

	void draw(RowFilter filter, Canvas canvas, Paint paint) throws PDFException;
}
