/*
 * Holds a segment's two endpoints and tests two segments for contact with orientation signs from
 * cross products.
 */
package com.solvalio.android.geom;

import android.graphics.PointF;

/**
 * Segments of the plane.
 */
public final class LineSegment {
	private final PointF start;
	private final PointF end;

	public LineSegment(float x1, float y1, float x2, float y2) {
		start = new PointF(x1, y1);
		end = new PointF(x2, y2);
	}

	public PointF getStart() {
		return start;
	}

	public PointF getEnd() {
		return end;
	}

	/**
	 * Whether the segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) cross or touch.
	 */
	public static boolean intersects(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		double d1 = side(x3, y3, x4, y4, x1, y1);
		double d2 = side(x3, y3, x4, y4, x2, y2);
		double d3 = side(x1, y1, x2, y2, x3, y3);
		double d4 = side(x1, y1, x2, y2, x4, y4);
		// Proper crossing: each segment's endpoints lie strictly on opposite sides of the other's
		// line, e.g. (0,0)-(2,2) against (0,2)-(2,0) gives d1 = -4, d2 = 4, d3 = 4, d4 = -4.
		if ((d1 > 0 && d2 < 0 || d1 < 0 && d2 > 0) && (d3 > 0 && d4 < 0 || d3 < 0 && d4 > 0)) {
			return true;
		}
		// A zero side value means collinear, so an endpoint counts only when it also lies within
		// the other segment's bounding box.
		return d1 == 0 && within(x3, y3, x4, y4, x1, y1) || d2 == 0 && within(x3, y3, x4, y4, x2, y2)
				|| d3 == 0 && within(x1, y1, x2, y2, x3, y3) || d4 == 0 && within(x1, y1, x2, y2, x4, y4);
	}

	private static double side(double ax, double ay, double bx, double by, double px, double py) {
		return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
	}

	private static boolean within(double ax, double ay, double bx, double by, double px, double py) {
		return Math.min(ax, bx) <= px && px <= Math.max(ax, bx) && Math.min(ay, by) <= py && py <= Math.max(ay, by);
	}
}
