package com.solvalio.android.util;

import android.graphics.Paint;
import android.graphics.PointF;

/**
 * Small helpers for matrices and paints.
 */
public final class MathUtil {
	private MathUtil() {
	}

	/**
	 * The values of a PDF matrix [a b c d e f] in the order Matrix.setValues takes them.
	 */
	public static float[] toMatrixArray(float a, float b, float c, float d, float e, float f) {
		return new float[] { a, c, e, b, d, f, 0, 0, 1 };
	}

	/**
	 * A new Paint with these Paint flags.
	 */
	public static Paint createPaint(int flags) {
		return new Paint(flags);
	}

	public static double distance(PointF a, PointF b) {
		return Math.hypot(b.x - a.x, b.y - a.y);
	}
}
