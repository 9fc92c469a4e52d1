package com.solvalio.android.pdf.layout;

import android.text.SpannableStringBuilder;

import java.util.List;

/**
 * A block of a page's text that ColumnOrder puts in reading order: a line (Arc), lines of one paragraph
 * (TextBlock), blocks stacked in a column (CompositePath, Curve) or set side by side (CompoundShape).
 * The kinds name the same operations differently; the defaults here map each name to the other.
 * In page space: y goes up, so the top is above the bottom.
 */
public interface Block<T extends Block<T>> extends TextShape {
	default double getLeft() {
		return getBounds().getLeft();
	}

	default double getRight() {
		return getBounds().getRight();
	}

	default double getTop() {
		return getBounds().getTop();
	}

	default double getBottom() {
		return getBounds().getBottom();
	}

	default double getMinX() {
		return getLeft();
	}

	default double getMaxX() {
		return getRight();
	}

	default double getMinY() {
		return getBottom();
	}

	default double getMaxY() {
		return getTop();
	}

	default Bounds getTightBounds() {
		return getBounds();
	}

	default Bounds getBoundsA() {
		return getTightBounds();
	}

	default double getSortOrder() {
		return getBottom();
	}

	default double getSlope() {
		return 0;
	}

	default double getLength() {
		return getWidth();
	}

	default double getStartX() {
		return getLeft();
	}

	default double getStartY() {
		return getTop();
	}

	default double getTolerance() {
		return 0;
	}

	/** Whether the block may widen a column's frontier when ColumnOrder looks for gaps. */
	default boolean isExtensible() {
		return true;
	}

	List<? extends AbstractShape> getLines();

	List<? extends TextShape> getSegments();

	// joining: each returns the joined block, or null when the two do not go together

	/** Joins b, in the same column (blocks side by side at one height), into this block. */
	default Block<?> merge(Block<?> b) {
		return null;
	}

	default Block<?> chainHorizontally(Block<?> b) {
		return merge(b);
	}

	/** Stacks b (below this, overlapping it across) under this block: a column. */
	default Block<?> addShape(Block<?> b) {
		if (b.getTop() > getTop() || ColumnOrder.sameColumn(this, b))
			return null;
		double gap = getBottom() - b.getTop();
		double line = Math.min(getLineHeight(this), getLineHeight(b));
		return gap <= 2 * line ? new CompositePath(this, b) : null;
	}

	/** The height of a line of a block: of its first line, or the block's own height. */
	static double getLineHeight(Block<?> b) {
		List<? extends AbstractShape> lines = b.getLines();
		// An Arc is its own line. Otherwise the first line's height is used when that line is an
		// Arc, else the whole block's height.
		if (b instanceof Arc || lines == null || lines.isEmpty() || !(lines.get(0) instanceof Arc))
			return b.getHeight();
		return lines.get(0).getHeight();
	}

	default Block<?> chainVertically(Block<?> b) {
		return addShape(b);
	}

	/** Joins b to the end of this block. */
	default Block<?> joinWith(Block<?> b) {
		return null;
	}

	default Block<?> subtract(Block<?> b) {
		return joinWith(b);
	}

	default Block<?> appendBox(TextBlock t) {
		return null;
	}

	default Block<?> prependBox(TextBlock t) {
		return null;
	}

	default Block<?> appendCurve(Arc a) {
		return null;
	}

	default Block<?> prependCurve(Arc a) {
		return null;
	}

	default Block<?> appendSegment(Curve c) {
		return null;
	}

	default Block<?> prependSegment(Curve c) {
		return null;
	}

	default Block<?> appendSegment(Region r) {
		return appendSegment((Curve) r);
	}

	default Block<?> prependSegment(Region r) {
		return prependSegment((Curve) r);
	}

	default Block<?> subtractLine(TextBlock t) {
		return null;
	}

	default Block<?> intersectLine(TextBlock t) {
		return null;
	}

	default Block<?> intersectArc(Arc a) {
		return null;
	}

	default Block<?> subtractArc(Arc a) {
		return null;
	}

	default Block<?> intersectCurve(Curve c) {
		return null;
	}

	default Block<?> subtractCurve(Curve c) {
		return null;
	}

	default T clipWith(T b, Bounds clip) {
		return null;
	}

	default T intersectWith(T b, Bounds clip) {
		return null;
	}

	default T clipEnd(T b, Bounds clip) {
		return clipWith(b, clip);
	}

	default T clipStart(T b, Bounds clip) {
		return intersectWith(b, clip);
	}

	// distance in lines between this block and b below it (head) or above it (end)

	default int headDistance(Block<?> b) {
		double gap = getBottom() - b.getTop();
		// Counts whole heights of this block in the gap, rounded down: a gap of 25 with height 10
		// gives 2. An overlap or a zero height gives 0.
		return gap <= 0 || getHeight() <= 0 ? 0 : (int) (gap / getHeight());
	}

	/**
	 * Same count, measured from this block's top up to b's bottom.
	 */
	default int endDistance(Block<?> b) {
		double gap = b.getBottom() - getTop();
		return gap <= 0 || getHeight() <= 0 ? 0 : (int) (gap / getHeight());
	}

	default int gapSteps(Block<?> b) {
		return headDistance(b);
	}

	default int distanceSteps(Block<?> b) {
		return endDistance(b);
	}

	// output

	default void appendStyled(SpannableStringBuilder builder, float textSize) {
		// Appends the plain text only, with no styling spans.
		StringBuffer text = new StringBuffer();
		appendText(text);
		builder.append(text);
	}

	default void appendTo(Appendable out, TextElement element) {
		appendTo(out, (TextShape) element);
	}

	default void appendTo(Appendable out, TextShape element) {
		writeTo(out, element);
	}
}
