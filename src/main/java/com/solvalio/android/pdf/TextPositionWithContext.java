package com.solvalio.android.pdf;

import com.solvalio.android.pdf.layout.Glyph;

import java.util.List;

/**
 * A match with the text around it.
 */
public class TextPositionWithContext extends TextPosition {
	private final String context;
	/**
	 * An index into context, not into the page's text; it only means something together with that
	 * context.
	 */
	private final int offset;

	public TextPositionWithContext(List<Glyph> glyphs, String text, String context, int offset) {
		super(glyphs, text);
		this.context = context;
		this.offset = offset;
	}

	public String getContext() {
		return context;
	}

	/** Where the match starts in the context. */
	public int getOffset() {
		return offset;
	}
}
