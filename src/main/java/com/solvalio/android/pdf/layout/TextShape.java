/*
 * Declares what a text-layer shape offers: bounds and matrices, hit tests and distances, mapping
 * between points and Positions, and extracting paths, text and points between two Positions. The
 * defaults tie visibility and validity to breaksLines, and make the TextElement view use getBounds
 * with a newline separator.
 */
package com.solvalio.android.pdf.layout;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.SpannableStringBuilder;

/**
 * A shape of the text layer (AbstractShape and its kinds), in page space with y going up.
 */
public interface TextShape extends TextElement {
	boolean hasPositiveSize();

	Bounds getBounds();

	Matrix getBoundsMatrix();

	Matrix getMatrix();

	boolean containsPoint(double x, double y);

	Bounds getExtent();

	double getExtentWidth();

	double getExtentHeight();

	boolean isInside(double x, double y);

	boolean intersects(Bounds bounds);

	PointF offsetOutside(double x, double y);

	double squaredDistance(double x, double y);

	double getWidth();

	double getHeight();

	AbstractShape.Position positionAt(double x, double y);

	PointF pointAt(AbstractShape.Position at);

	void appendPath(Path path, AbstractShape.Position t1, AbstractShape.Position t2);

	void appendText(StringBuffer buffer, AbstractShape.Position t1, AbstractShape.Position t2);

	void collectPoints(java.util.Vector<PointF[]> points, AbstractShape.Position t1, AbstractShape.Position t2);

	void writeTo(Appendable builder);

	void writeTo(Appendable builder, TextShape parent);

	/** Whether the text that follows this shape starts on a new line. */
	boolean breaksLines();

	/**
	 * Visibility and validity both follow breaksLines, so a shape that does not end a line is
	 * neither visible nor valid.
	 */
	default boolean isVisible() {
		return breaksLines();
	}

	@Override
	default boolean isValid() {
		return breaksLines();
	}

	@Override
	default Bounds getBoundsB() {
		return getBounds();
	}

	/**
	 * The next element is ignored: a shape is always followed by a newline.
	 */
	@Override
	default void appendSeparator(SpannableStringBuilder builder, Arc next) {
		builder.append('\n');
	}
}
