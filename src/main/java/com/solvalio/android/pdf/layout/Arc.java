package com.solvalio.android.pdf.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A line of text: glyphs on one baseline, left to right.
 */
public class Arc extends BaseShape implements Block<Arc> {
	private final List<Glyph> glyphs = new ArrayList<Glyph>();
	private Bounds bounds;

	public Arc(List<Glyph> glyphs) {
		add(glyphs);
	}

	private void add(List<Glyph> more) {
		for (Glyph g : more) {
			glyphs.add(g);
			// The first glyph's bounds are cloned so the line holds its own Bounds, not the
			// glyph's.
			bounds = bounds == null ? g.getBounds().clone() : bounds.union(g.getBounds());
		}
		// All glyphs are sorted by left edge again after every add, so merged lines stay left to
		// right.
		Collections.sort(glyphs, new Comparator<Glyph>() {
			@Override
			public int compare(Glyph a, Glyph b) {
				return Double.compare(a.getBounds().getLeft(), b.getBounds().getLeft());
			}
		});
	}

	@Override
	public List<Glyph> getLines() {
		return glyphs;
	}

	@Override
	public List<Glyph> getGlyphs() {
		return glyphs;
	}

	@Override
	public Bounds getBounds() {
		return bounds;
	}

	@Override
	public Bounds getBoundsA() {
		return bounds;
	}

	@Override
	public Bounds getBoundsB() {
		return bounds;
	}

	/** The average width of a glyph. */
	public double getGlyphWidth() {
		return glyphs.isEmpty() ? 0 : bounds.getWidth() / glyphs.size();
	}

	/** The room between words that still counts as one line or one edge. */
	public double getSpacing() {
		return getGlyphWidth();
	}

	@Override
	public double getLineHeight() {
		return bounds.getHeight();
	}

	@Override
	public boolean isValid() {
		// A line counts only when at least one of its glyphs is not blank.
		for (Glyph g : glyphs)
			if (!g.isBlank())
				return true;
		return false;
	}

	private boolean sameBaseline(Arc a) {
		// Two lines share a baseline when their bottoms differ by less than half the shorter
		// height: for heights 10 and 12, by less than 5.
		return Math.abs(a.getBottom() - getBottom()) < Math.min(a.getHeight(), getHeight()) / 2;
	}

	/** Takes the glyphs of a line on the same baseline into this one. */
	public boolean tryMerge(Arc a) {
		if (!sameBaseline(a))
			return false;
		add(a.glyphs);
		return true;
	}

	/** A line of both lines' glyphs, or null when they are not on one baseline. */
	public Arc mergeWith(Arc a, Bounds clip) {
		if (!sameBaseline(a))
			return null;
		// Builds a new line from copies of both glyph lists; neither input line is changed.
		Arc merged = new Arc(glyphs);
		merged.add(a.glyphs);
		return merged;
	}

	public Arc joinWith(Arc a, Bounds clip) {
		return mergeWith(a, clip);
	}
}
