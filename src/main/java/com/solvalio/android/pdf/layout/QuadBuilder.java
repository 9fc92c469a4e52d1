package com.solvalio.android.pdf.layout;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Selects the glyphs between two points: the first point given to extendBy anchors the selection, later
 * ones move its other end, and moveBy shifts both. The selection is the glyphs from the one nearest the
 * anchor to the one nearest the other end, in their order; its quadrilaterals are one per line.
 */
public class QuadBuilder {
	private final List<Glyph> glyphs;
	private final Matrix toPage = new Matrix();
	private PointF anchor;
	private PointF end;

	/**
	 * @param glyphs the glyphs in reading order
	 * @param start the index of the first glyph that may be selected
	 */
	public QuadBuilder(List<Glyph> glyphs, int start) {
		// The start is clamped to 0..size. subList is a view of the caller's list, and indexes
		// below count from start.
		this.glyphs = glyphs.subList(Math.max(0, Math.min(start, glyphs.size())), glyphs.size());
	}

	/** Sets the matrix that maps the points given from now on to page space. */
	public void transform(Matrix matrix) {
		toPage.set(matrix);
	}

	public void extendBy(PointF point) {
		float[] p = { point.x, point.y };
		toPage.mapPoints(p);
		end = new PointF(p[0], p[1]);
		// Only the first point sets the anchor; after that, extendBy moves only the end.
		if (anchor == null)
			anchor = end;
	}

	public void moveBy(PointF delta) {
		// Before any extendBy there is nothing to move.
		if (anchor == null)
			return;
		float[] d = { delta.x, delta.y };
		// mapVectors drops translation, so the delta moves the points without being offset.
		toPage.mapVectors(d);
		anchor = new PointF(anchor.x + d[0], anchor.y + d[1]);
		end = new PointF(end.x + d[0], end.y + d[1]);
	}

	private int nearest(PointF p) {
		int best = 0;
		double min = Double.MAX_VALUE;
		for (int i = 0; i < glyphs.size(); i++) {
			double d = glyphs.get(i).squaredDistance(p.x, p.y);
			// Strict <, so on a tie the earlier glyph wins.
			if (d < min) {
				min = d;
				best = i;
			}
		}
		return best;
	}

	/** The selected glyphs. */
	public List<Glyph> getSelection() {
		if (anchor == null || glyphs.isEmpty())
			return new ArrayList<Glyph>();
		int a = nearest(anchor);
		int b = nearest(end);
		// Both ends are included, and either may come first. The result is a view of glyphs.
		return glyphs.subList(Math.min(a, b), Math.max(a, b) + 1);
	}

	public Collection<PointF[]> getQuadrilaterals() {
		Vector<PointF[]> quads = new Vector<PointF[]>();
		// wholeLines is true, so word gaps do not split a quad: there is one per line.
		for (TextLine line : TextLine.group(new Vector<Glyph>(getSelection()), true)) {
			Bounds b = null;
			for (Glyph g : line.getGlyphs())
				b = b == null ? g.getBounds().clone() : b.union(g.getBounds());
			quads.add(Glyph.quad(b));
		}
		return quads;
	}

	/** The quadrilaterals as one shape, in page space. */
	public Shape getSelectionShape() {
		Path path = new Path();
		for (PointF[] q : getQuadrilaterals()) {
			// The points go around the box in the order 0, 1, 3, 2 (top left, top right, bottom
			// right, bottom left), since quad lists them zigzag.
			path.moveTo(q[0].x, q[0].y);
			path.lineTo(q[1].x, q[1].y);
			path.lineTo(q[3].x, q[3].y);
			path.lineTo(q[2].x, q[2].y);
			path.close();
		}
		RectF r = new RectF();
		path.computeBounds(r, true);
		// The path is in page space from the origin, so right and bottom serve as its size. Each
		// is at least 1 so an empty selection still gets a nonzero size.
		return new PathShape(path, Math.max(1, r.right), Math.max(1, r.bottom));
	}
}
