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
		// setValues takes the 3x3 row by row: x' = a*x + c*y + e and y' = b*x + d*y + f. For
		// example, [2 0 0 3 10 20] gives {2, 0, 10, 0, 3, 20, 0, 0, 1}.
		return new float[] { a, c, e, b, d, f, 0, 0, 1 };
	}

	/**
	 * Appends the matrix to the array as a PDF matrix: a b c d e f.
	 */
	public static void writeMatrix(com.solvalio.android.pdf.objects.PdfArray array, android.graphics.Matrix matrix) {
		float[] v = new float[9];
		matrix.getValues(v);
		// The reverse of toMatrixArray. Any perspective values are dropped.
		float[] pdf = { v[android.graphics.Matrix.MSCALE_X], v[android.graphics.Matrix.MSKEW_Y], v[android.graphics.Matrix.MSKEW_X], v[android.graphics.Matrix.MSCALE_Y],
				v[android.graphics.Matrix.MTRANS_X], v[android.graphics.Matrix.MTRANS_Y] };
		for (float f : pdf) {
			array.add(new com.solvalio.android.pdf.objects.PdfNumber(f));
		}
	}

	/**
	 * A new Paint with these Paint flags.
	 */
	public static Paint createPaint(int flags) {
		return new Paint(flags);
	}

	public static double distance(PointF a, PointF b) {
		// The straight-line distance, in the points' own units.
		return Math.hypot(b.x - a.x, b.y - a.y);
	}
}
