/*
 * Gives composite text shapes their behaviour by flattening them to one glyph list. getGlyphs
 * walks the segments, or the lines when there are no segments, and recurses through nested
 * BaseShapes. Everything else starts from that list: bounds are the union of glyph boxes,
 * positions are indexes into it, and ranges, paths, text, per-line quadrilaterals and pattern
 * matches are built from a slice of it. Text and line grouping go through TextLine, so spacing and
 * breaks follow its rules.
 */
package com.solvalio.android.pdf.layout;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A shape made of other shapes (its segments, or else its lines), down to glyphs. Positions count its glyphs
 * in order; its text is theirs, with spaces and line breaks where the glyphs leave them.
 */
public abstract class BaseShape extends AbstractShape {
	public static final String SEPARATOR = "\n";

	protected boolean isComposite() {
		return true;
	}

	public List<? extends AbstractShape> getLines() {
		return null;
	}

	public List<? extends TextShape> getSegments() {
		return null;
	}

	/** The glyphs of this shape in order. */
	public List<Glyph> getGlyphs() {
		List<Glyph> glyphs = new ArrayList<Glyph>();
		List<? extends TextShape> parts = getSegments();
		// Lines are consulted only when getSegments returns null, not when it returns an empty
		// list.
		if (parts == null)
			parts = getLines();
		if (parts != null) {
			for (TextShape part : parts) {
				// Parts that are neither a Glyph nor a BaseShape add nothing.
				if (part instanceof Glyph)
					glyphs.add((Glyph) part);
				else if (part instanceof BaseShape)
					glyphs.addAll(((BaseShape) part).getGlyphs());
			}
		}
		return glyphs;
	}

	/** The height of the tallest glyph. */
	public double getLineHeight() {
		double h = 0;
		for (Glyph g : getGlyphs())
			h = Math.max(h, g.getBounds().getHeight());
		return h;
	}

	@Override
	public Bounds getBounds() {
		Bounds bounds = null;
		// The first box is cloned because union grows its receiver in place; without the clone the
		// first glyph's own box would be enlarged.
		for (Glyph g : getGlyphs())
			bounds = bounds == null ? g.getBounds().clone() : bounds.union(g.getBounds());
		// With no glyphs the result is a zero rectangle at the origin, never null.
		return bounds != null ? bounds : new Bounds(0, 0, 0, 0);
	}

	@Override
	public Bounds getExtent() {
		return getBounds();
	}

	@Override
	public Position positionAt(double x, double y) {
		List<Glyph> glyphs = getGlyphs();
		// best stays -1 only when there are no glyphs, giving null; on ties the strict comparison
		// keeps the earlier glyph.
		int best = -1;
		double min = Double.MAX_VALUE;
		for (int i = 0; i < glyphs.size(); i++) {
			double d = glyphs.get(i).squaredDistance(x, y);
			if (d < min) {
				min = d;
				best = i;
			}
		}
		return best < 0 ? null : new Position(best);
	}

	@Override
	public PointF pointAt(Position at) {
		return getGlyphs().get(at.index).pointAt(at);
	}

	/** The glyphs from t1 to t2 (either way round; null is the start or the end). */
	List<Glyph> range(Position t1, Position t2) {
		List<Glyph> glyphs = getGlyphs();
		// Example: t1 at 5 and t2 at 2 give glyphs 2 to 5 inclusive; null for both gives every
		// glyph.
		int a = t1 == null ? 0 : t1.index;
		int b = t2 == null ? glyphs.size() - 1 : t2.index;
		return glyphs.isEmpty() ? glyphs : glyphs.subList(Math.min(a, b), Math.max(a, b) + 1);
	}

	@Override
	public void appendPath(Path path, Position t1, Position t2) {
		for (Glyph g : range(t1, t2))
			g.appendPath(path, null, null);
	}

	@Override
	public void appendText(StringBuffer buffer) {
		buffer.append(new TextLine(getGlyphs()).getText());
	}

	@Override
	public void appendText(StringBuffer buffer, Position t1, Position t2) {
		buffer.append(new TextLine(range(t1, t2)).getText());
	}

	@Override
	protected void collectPositions(Vector<TextPosition> positions, Matrix matrix) {
		// Positions are one TextPosition per line found by TextLine.group, not one per glyph; the
		// matrix is not applied here.
		for (TextLine line : TextLine.group(new Vector<Glyph>(getGlyphs()), true))
			positions.add(line.snapshot());
	}

	/** One quadrilateral per line of the glyphs from t1 to t2. */
	@Override
	public void collectPoints(Vector<PointF[]> points, Position t1, Position t2) {
		for (TextLine line : TextLine.group(new Vector<Glyph>(range(t1, t2)), true)) {
			Bounds b = null;
			for (Glyph g : line.getGlyphs())
				b = b == null ? g.getBounds().clone() : b.union(g.getBounds());
			if (b != null)
				points.add(Glyph.quad(b));
		}
	}

	@Override
	protected void collectMatches(Vector<TextPosition> matches, Pattern pattern) {
		TextLine text = new TextLine(getGlyphs());
		Matcher m = pattern.matcher(text.getText());
		while (m.find()) {
			// Zero-length matches are skipped, so a pattern that can match nothing adds no empty
			// positions.
			if (m.end() > m.start())
				matches.add(text.substring(m.start(), m.end()).snapshot());
		}
	}

	@Override
	protected void collectContextMatches(Vector<TextPositionWithContext> matches, Pattern pattern, int context) {
		TextLine text = new TextLine(getGlyphs());
		String s = text.getText();
		Matcher m = pattern.matcher(s);
		while (m.find()) {
			if (m.end() > m.start()) {
				// Example: context 10 and a match at 3 to 7 give a window from 0 to 17 (or the
				// text's end), with the match at offset 3 in it.
				int from = Math.max(0, m.start() - context);
				TextLine found = text.substring(m.start(), m.end());
				matches.add(new TextPositionWithContext(found.getGlyphs(), found.getText(),
						s.substring(from, Math.min(s.length(), m.end() + context)), m.start() - from));
			}
		}
	}

	@Override
	public boolean breaksLines() {
		return true;
	}
}
