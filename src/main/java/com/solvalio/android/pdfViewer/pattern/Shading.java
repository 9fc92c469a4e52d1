package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Paints an area with a pattern or shading.
 */
public interface Shading {

	/**
	 * Fills a path.
	 *
	 * @param shape  the path, in the canvas's current (user) space
	 * @param canvas  the canvas, its matrix at the current transformation
	 * @param drawMatrix  the current transformation matrix (user space to the page's default space)
	 * @param paint  the paint of the fill
	 */
	void draw(Path shape, Canvas canvas, Matrix drawMatrix, Paint paint);

	/** Fills the bounds of a path given in the page's default space */
	void clip(Path shape, Canvas canvas, Matrix drawMatrix, Paint paint);
}
