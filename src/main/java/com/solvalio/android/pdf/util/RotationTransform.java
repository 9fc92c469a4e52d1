package com.solvalio.android.pdf.util;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * A rotation matrix and the rotated extent of the box it was built for (see PdfUtil.buildRotationTransform).
 * The callers name the extent translation, size, extent or point: one value under four names, set by fill().
 */
public class RotationTransform {
	public Matrix matrix;
	public PointF translation;
	public PointF size;
	public PointF extent;
	public PointF point;

	public RotationTransform() {
	}

	/**
	 * Copies translation into size, extent and point.
	 */
	public RotationTransform fill() {
		size = extent = point = translation;
		return this;
	}
}
