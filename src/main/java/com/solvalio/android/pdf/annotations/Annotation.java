/*
 * Declares what every annotation offers: a rectangle to read and set, and painting onto a canvas.
 */
package com.solvalio.android.pdf.annotations;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * An annotation of a page.
 */
public interface Annotation {
	RectF getRectangle();

	void setRectangle(RectF rect);

	void paint(Canvas canvas, boolean forPrint);
}
