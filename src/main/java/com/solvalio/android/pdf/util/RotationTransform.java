package com.solvalio.android.pdf.util;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * A rotation matrix and the rotated extent of the box it was built for (see PdfUtil.buildRotationTransform).
 */
public class RotationTransform {
	/**
	 * Both fields are null until assigned.
	 */
	public Matrix matrix;
	public PointF size;

	public RotationTransform() {
	}
}
