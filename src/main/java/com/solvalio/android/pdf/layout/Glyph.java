package com.solvalio.android.pdf.layout;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;

import java.util.Collections;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One glyph shown on a page: its text (from /ToUnicode or the encoding) and its box in page space.
 * Glyphs sort by their place in reading order, which GlyphCollector sets.
 */
public class Glyph extends AbstractShape implements Comparable<Glyph> {
	private final String text;
	private final Bounds box;
	private final double angle;
	private final double size;
	/**
	 * Not final: GlyphCollector.collect overwrites it with the reading position after the columns
	 * are ordered.
	 */
	int order;

	public Glyph(String text, Bounds box, double angle, double size, int order) {
		this.text = text;
		this.box = box;
		this.angle = angle;
		this.size = size;
		this.order = order;
	}

	public String getText() {
		return text;
	}

	/** The angle of the glyph's baseline in radians. */
	public double getAngle() {
		return angle;
	}

	/** The font size in page space. */
	public double getSize() {
		return size;
	}

	public boolean isBlank() {
		return text.trim().isEmpty();
	}

	@Override
	public int compareTo(Glyph g) {
		// Only order is compared, so two glyphs with the same order compare as equal whatever
		// their text.
		return Integer.compare(order, g.order);
	}

	/** Whether b starts a new line after a: another baseline, or back to the left. */
	static boolean newLine(Glyph a, Glyph b) {
		// The smaller height sets the tolerance. With heights 10 and 12, h = 10: baselines more
		// than 5 apart, or b starting more than 2.5 left of a, start a new line.
		double h = Math.min(a.box.getHeight(), b.box.getHeight());
		return Math.abs(a.box.getBottom() - b.box.getBottom()) > h / 2 || b.box.getLeft() < a.box.getLeft() - h / 4;
	}

	/** Whether there is a space between a and b on one line that no space glyph shows. */
	static boolean spaced(Glyph a, Glyph b) {
		// The gap must exceed 0.15 of the smaller size, e.g. more than 1.5 for size 10. A blank
		// glyph already shows the space, so no space is added next to it.
		return !a.isBlank() && !b.isBlank() && b.box.getLeft() - a.box.getRight() > 0.15 * Math.min(a.size, b.size);
	}

	/** A quadrilateral around b: top left, top right, bottom left, bottom right (as QuadPoints lists them). */
	static PointF[] quad(Bounds b) {
		// The points zigzag, so they do not go around the box: getSelectionShape walks them 0, 1,
		// 3, 2 to trace the outline.
		return new PointF[] { new PointF((float) b.getLeft(), (float) b.getTop()), new PointF((float) b.getRight(), (float) b.getTop()),
				new PointF((float) b.getLeft(), (float) b.getBottom()), new PointF((float) b.getRight(), (float) b.getBottom()) };
	}

	@Override
	public Bounds getBounds() {
		return box;
	}

	@Override
	public Bounds getExtent() {
		return box;
	}

	@Override
	public Position positionAt(double x, double y) {
		// A glyph is never split, so every point maps to its start.
		return new Position(0);
	}

	@Override
	public PointF pointAt(Position at) {
		// Always the centre of the box, whatever at is.
		return new PointF((float) (box.getLeft() + box.getRight()) / 2, (float) (box.getBottom() + box.getTop()) / 2);
	}

	@Override
	public void appendPath(Path path, Position t1, Position t2) {
		// The whole box is added; t1 and t2 do not cut it.
		path.addRect((float) box.getLeft(), (float) box.getBottom(), (float) box.getRight(), (float) box.getTop(), Path.Direction.CW);
	}

	@Override
	public void appendText(StringBuffer buffer) {
		buffer.append(text);
	}

	@Override
	public void appendText(StringBuffer buffer, Position t1, Position t2) {
		buffer.append(text);
	}

	@Override
	protected void collectPositions(Vector<TextPosition> positions, Matrix matrix) {
		TextPosition position = new TextPosition(Collections.singletonList(this), text);
		if (matrix != null) {
			// mapRect gives the axis-aligned box of the mapped rectangle.
			RectF r = new RectF((float) box.getLeft(), (float) box.getBottom(), (float) box.getRight(), (float) box.getTop());
			matrix.mapRect(r);
			// r.top is passed as the bottom, which works either way because the Bounds constructor
			// sorts the edges, even when the matrix flips y.
			position = new TextPosition(Collections.singletonList(new Glyph(text, new Bounds(r.left, r.top, r.right, r.bottom), angle, size, order)), text);
		}
		positions.add(position);
	}

	@Override
	public void collectPoints(Vector<PointF[]> points, Position t1, Position t2) {
		points.add(quad(box));
	}

	@Override
	protected void collectMatches(Vector<TextPosition> matches, Pattern pattern) {
		// The pattern is tried on this glyph's text alone, so a match that spans several glyphs is
		// not found here.
		if (pattern.matcher(text).find())
			matches.add(new TextPosition(Collections.singletonList(this), text));
	}

	@Override
	protected void collectContextMatches(Vector<TextPositionWithContext> matches, Pattern pattern, int context) {
		Matcher m = pattern.matcher(text);
		if (m.find())
			matches.add(new TextPositionWithContext(Collections.singletonList(this), text, text, m.start()));
	}

	@Override
	public boolean breaksLines() {
		// False, so the TextShape defaults make a glyph neither visible nor valid.
		return false;
	}
}
