package com.solvalio.android.pdf.layout;

/**
 * Paragraphs (TextBlocks) of one column that follow each other.
 */
public class Region extends Curve {
	public Region(TextBlock first) {
		super(first);
	}

	/** Adds t when it comes next in the column: below the last paragraph, across from it. */
	public boolean attachTo(TextBlock t) {
		Block<?> last = blocks.get(blocks.size() - 1);
		// Bottom plus height is the last block's top, so t is refused when its top is above the
		// last top, or when ColumnOrder.sameLine rejects it.
		if (t.getTop() > last.getBottom() + last.getHeight() || !ColumnOrder.sameLine(last, t))
			return false;
		add(t);
		return true;
	}

	/** Upper and lower as one column, or null when lower does not follow upper. */
	public static Block<?> connect(TextBlock upper, TextBlock lower) {
		// The region is only kept when lower attaches.
		Region r = new Region(upper);
		return r.attachTo(lower) ? r : null;
	}
}
