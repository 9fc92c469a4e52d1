package com.solvalio.android.pdfViewer.fonts.program;

import android.graphics.Path;

/**
 * The pen of a charstring interpreter: the current point, the glyph's origin and the open contour, drawing
 * into a path (or nowhere, when only the width is wanted) through the font matrix.
 */
abstract class GlyphPen {
	final Path path;
	double x, y, ox, oy;
	boolean open;

	GlyphPen(Path path) {
		this.path = path;
	}

	/** The font matrix from charstring units to em units. */
	abstract double[] matrix();

	/**
	 * Relative move. Any open contour is closed first, so each moveTo starts its own subpath.
	 */
	void moveTo(double dx, double dy) {
		x += dx;
		y += dy;
		closeContour();
		if (path != null)
			path.moveTo(tx(x, y), ty(x, y));
		open = true;
	}

	void lineTo(double dx, double dy) {
		x += dx;
		y += dy;
		if (path != null)
			path.lineTo(tx(x, y), ty(x, y));
	}

	void curveTo(double dx1, double dy1, double dx2, double dy2, double dx3, double dy3) {
		double x1 = x + dx1, y1 = y + dy1, x2 = x1 + dx2, y2 = y1 + dy2;
		curveAbs(x1, y1, x2, y2, x2 + dx3, y2 + dy3);
	}

	/**
	 * Absolute control and end points. The end point becomes the current point even when no path
	 * is drawn.
	 */
	void curveAbs(double x1, double y1, double x2, double y2, double x3, double y3) {
		x = x3;
		y = y3;
		if (path != null)
			path.cubicTo(tx(x1, y1), ty(x1, y1), tx(x2, y2), ty(x2, y2), tx(x3, y3), ty(x3, y3));
	}

	void closeContour() {
		if (open && path != null)
			path.close();
		open = false;
	}

	/**
	 * The origin (ox, oy) is added before the matrix [a b c d e f] maps x to a·x + c·y + e; ty
	 * gives b·x + d·y + f.
	 */
	float tx(double px, double py) {
		double[] m = matrix();
		px += ox;
		py += oy;
		return (float) (m[0] * px + m[2] * py + m[4]);
	}

	float ty(double px, double py) {
		double[] m = matrix();
		px += ox;
		py += oy;
		return (float) (m[1] * px + m[3] * py + m[5]);
	}
}
