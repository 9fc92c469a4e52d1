package com.solvalio.android.pdf.layout;

import com.solvalio.android.pdf.TextPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The text of glyphs in order: their texts, with a space where a gap separates two glyphs of a line and a
 * line break where the next glyph starts a new line. Each character knows the glyph it came from.
 */
public class TextLine {
	private final List<Glyph> glyphs;
	private final String text;
	/** For each character of text, the index of its glyph in glyphs, or -1 for an added space or line break. */
	private final int[] owners;

	public TextLine(List<Glyph> glyphs) {
		this.glyphs = glyphs;
		StringBuilder sb = new StringBuilder();
		List<Integer> owner = new ArrayList<Integer>();
		Glyph prev = null;
		for (int i = 0; i < glyphs.size(); i++) {
			Glyph g = glyphs.get(i);
			if (prev != null && (Glyph.newLine(prev, g) || Glyph.spaced(prev, g))) {
				// When both tests hold, the line break wins over the space.
				sb.append(Glyph.newLine(prev, g) ? '\n' : ' ');
				// Added separators are owned by no glyph.
				owner.add(-1);
			}
			sb.append(g.getText());
			// A glyph with several characters, such as a ligature "fi", owns each of them.
			for (int k = 0; k < g.getText().length(); k++)
				owner.add(i);
			prev = g;
		}
		text = sb.toString();
		owners = new int[owner.size()];
		for (int k = 0; k < owners.length; k++)
			owners[k] = owner.get(k);
	}

	private TextLine(List<Glyph> glyphs, String text, int[] owners) {
		this.glyphs = glyphs;
		this.text = text;
		this.owners = owners;
	}

	/**
	 * Groups glyphs (in the order given) into lines; unless wholeLines, a gap between glyphs also ends a group,
	 * so that each group is at most a word.
	 */
	public static Vector<TextLine> group(Vector items, boolean wholeLines) {
		Vector<TextLine> lines = new Vector<TextLine>();
		List<Glyph> current = new ArrayList<Glyph>();
		Glyph prev = null;
		for (Object item : items) {
			// Items must be Glyphs; anything else fails the cast.
			Glyph g = (Glyph) item;
			// && binds tighter: a new line always ends a group, and a gap ends one only when
			// wholeLines is false.
			if (prev != null && (Glyph.newLine(prev, g) || !wholeLines && Glyph.spaced(prev, g))) {
				lines.add(new TextLine(current));
				current = new ArrayList<Glyph>();
			}
			current.add(g);
			prev = g;
		}
		if (!current.isEmpty())
			lines.add(new TextLine(current));
		return lines;
	}

	public String getText() {
		return text;
	}

	public List<Glyph> getGlyphs() {
		return glyphs;
	}

	/** The text with the glyphs it shows, as a TextPosition. */
	public TextPosition snapshot() {
		return new TextPosition(glyphs, text);
	}

	/** The characters from start to end, with the glyphs they come from. */
	public TextLine substring(int start, int end) {
		List<Glyph> sub = new ArrayList<Glyph>();
		// Requires 0 <= start <= end <= text length.
		int[] subOwners = new int[end - start];
		int last = -1;
		for (int k = start; k < end; k++) {
			int owner = owners[k];
			// A glyph spanning several characters is added once, and its owner index is renumbered
			// into sub.
			if (owner >= 0 && owner != last) {
				sub.add(glyphs.get(owner));
				last = owner;
			}
			// With owners [0, 0, -1, 1], substring(1, 4) gives glyphs [g0, g1] and owners [0, -1,
			// 1].
			subOwners[k - start] = owner < 0 ? -1 : sub.size() - 1;
		}
		return new TextLine(sub, text.substring(start, end), subOwners);
	}

	@Override
	public String toString() {
		return text;
	}
}
