package com.solvalio.android.pdf.layout;

/**
 * A rectangle of page space, y going up: left &lt;= right, bottom &lt;= top. getMinX/getMaxX are the left and
 * right edges, getMinY/getMaxY the bottom and top.
 */
public class Bounds implements Cloneable {
	private double left, bottom, right, top;

	/**
	 * The edges are sorted here, so the corners may come in any order: new Bounds(5, 0, 1, 2) is
	 * [1 0 5 2]. Every method relies on left <= right and bottom <= top.
	 */
	public Bounds(double left, double bottom, double right, double top) {
		this.left = Math.min(left, right);
		this.right = Math.max(left, right);
		this.bottom = Math.min(bottom, top);
		this.top = Math.max(bottom, top);
	}

	@Override
	public Bounds clone() {
		return new Bounds(left, bottom, right, top);
	}

	/** Grows these bounds to hold b too; returns this. */
	public Bounds union(Bounds b) {
		// Null leaves the bounds as they are. This object changes in place, so callers that must
		// keep b or a shared box intact union into a clone.
		if (b != null) {
			left = Math.min(left, b.left);
			bottom = Math.min(bottom, b.bottom);
			right = Math.max(right, b.right);
			top = Math.max(top, b.top);
		}
		return this;
	}

	public double getLeft() {
		return left;
	}

	public double getRight() {
		return right;
	}

	public double getTop() {
		return top;
	}

	public double getBottom() {
		return bottom;
	}

	/**
	 * Same as getLeft: the constructor keeps the edges ordered, so min x is always the left edge.
	 */
	public double getMinX() {
		return left;
	}

	public double getMaxX() {
		return right;
	}

	public double getMinY() {
		return bottom;
	}

	public double getMaxY() {
		return top;
	}

	public double getWidth() {
		return right - left;
	}

	public double getHeight() {
		return top - bottom;
	}

	public double area() {
		return getWidth() * getHeight();
	}

	/**
	 * Edges are closed: a b sharing an edge with these bounds is still contained.
	 */
	public boolean contains(Bounds b) {
		return b.left >= left && b.right <= right && b.bottom >= bottom && b.top <= top;
	}

	public boolean contains(float[] pt) {
		return containsPoint(pt[0], pt[1]);
	}

	public boolean containsPoint(double x, double y) {
		return x >= left && x <= right && y >= bottom && y <= top;
	}

	/** The four corners as x, y pairs: bottom left, bottom right, top right, top left. */
	public float[] getCorners() {
		// Narrowed to float, so very large coordinates lose precision.
		return new float[] { (float) left, (float) bottom, (float) right, (float) bottom, (float) right, (float) top,
				(float) left, (float) top };
	}

	/**
	 * Touching edges count as intersecting.
	 */
	public boolean intersects(Bounds b) {
		return b.left <= right && b.right >= left && b.bottom <= top && b.top >= bottom;
	}

	/** The common part of both (empty bounds at the nearer edge when they do not meet). */
	public Bounds intersect(Bounds b) {
		// With [0 0 2 2] and [3 0 5 2], l = 3 and r = 2, so the right edge becomes 3: a zero-width
		// box at x = 3.
		double l = Math.max(left, b.left), r = Math.min(right, b.right);
		double bt = Math.max(bottom, b.bottom), t = Math.min(top, b.top);
		return new Bounds(l, bt, Math.max(l, r), Math.max(bt, t));
	}

	@Override
	public String toString() {
		return "[" + left + " " + bottom + " " + right + " " + top + "]";
	}
}
