package com.solvalio.android.pdf.layout;

import android.text.SpannableStringBuilder;

/**
 * A piece of a page's text as the layout walks it: a glyph, a line, a block.
 */
public interface TextElement {
	/**
	 * TextShape returns getBounds here by default.
	 */
	Bounds getBoundsB();

	void appendSeparator(SpannableStringBuilder builder, Arc next);

	void appendText(StringBuffer buffer);

	boolean isValid();
}
