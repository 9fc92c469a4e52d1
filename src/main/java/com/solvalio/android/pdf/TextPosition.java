package com.solvalio.android.pdf;

import android.graphics.Path;
import android.graphics.PointF;

import com.solvalio.android.pdf.layout.BaseShape;
import com.solvalio.android.pdf.layout.Glyph;
import com.solvalio.android.pdf.layout.TextLine;
import com.solvalio.android.pdfProcess.PDFPage;

import java.util.List;
import java.util.Vector;

/**
 * Text found on a page (a match, a line, a word) with the glyphs that show it.
 */
public class TextPosition extends BaseShape {
	private final List<Glyph> glyphs;
	private final String text;

	/** text null: the glyphs' own text. */
	public TextPosition(List<Glyph> glyphs, String text) {
		this.glyphs = glyphs;
		// With no text given, the text is taken from the glyphs once here, so getText and toString
		// never rebuild it.
		this.text = text != null ? text : new TextLine(glyphs).getText();
	}

	public String getText() {
		return text;
	}

	@Override
	public List<Glyph> getLines() {
		return glyphs;
	}

	@Override
	public List<Glyph> getGlyphs() {
		return glyphs;
	}

	/** The outline of tp's text on page, one quadrilateral a line, in the page's display coordinates (y down). */
	public Path getSelectionPath(TextPosition tp, PDFPage page) {
		Vector<PointF[]> quads = new Vector<PointF[]>();
		// The quads are read from tp, not from this object.
		tp.collectPoints(quads, null, null);
		float h = page.flipHeight();
		Path path = new Path();
		for (PointF[] q : quads) {
			// Corners join in the order 0, 1, 3, 2, which goes round the quad when 2 lies under 0
			// and 3 under 1. Each y turns from PDF's y-up to display y-down as h - y.
			path.moveTo(q[0].x, h - q[0].y);
			path.lineTo(q[1].x, h - q[1].y);
			path.lineTo(q[3].x, h - q[3].y);
			path.lineTo(q[2].x, h - q[2].y);
			path.close();
		}
		return path;
	}

	@Override
	public String toString() {
		return text;
	}
}
