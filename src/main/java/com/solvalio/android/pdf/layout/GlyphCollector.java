/*
 * Reuses BaseRenderer's content interpreter with the drawing hooks left empty, so glyphShown does
 * the work: each shown glyph becomes a Glyph with a page-space box, baseline angle and em size, in
 * content order. collect runs the content once, cuts glyphs into lines, lets ColumnOrder arrange
 * two or more lines into blocks, flattens those back to lines and renumbers each glyph's order to
 * its place. search builds on collect, so matches follow that order.
 */
package com.solvalio.android.pdf.layout;

import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.objects.Operator;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.path.BaseRenderer;
import com.solvalio.android.pdf.path.PathPicture;
import com.solvalio.android.pdf.util.PeekInputStream;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.content.CustomRenderer;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.images.ImageSource;
import com.solvalio.android.pdfViewer.pattern.Shading;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Runs a page's content without drawing and records each glyph shown: its text through the font's
 * /ToUnicode or encoding, and its box in page space from the font's widths, ascent and descent.
 * Text in form XObjects is not collected.
 */
public class GlyphCollector extends BaseRenderer {
	private final List<Glyph> glyphs = new ArrayList<Glyph>();

	public GlyphCollector(PDFPage page) {
		super(page.getResources(), PathPicture.contextFor(page.getDocument()));
	}

	/** The glyphs of the page in reading order (lines, then columns as ColumnOrder finds them). */
	public static List<Glyph> collect(PDFPage page) throws PDFException {
		GlyphCollector collector = new GlyphCollector(page);
		InputStream content = PathPicture.openContents(page.getPageDict());
		// A page without content yields an empty list.
		if (content != null)
			collector.render(new PeekInputStream(content));
		List<Arc> lines = lines(collector.glyphs);
		List<Arc> ordered = new ArrayList<Arc>();
		// Zero or one line needs no column analysis.
		if (lines.size() < 2)
			ordered.addAll(lines);
		else
			addLines(new ColumnOrder().orderBlocks(lines), ordered);
		List<Glyph> glyphs = new ArrayList<Glyph>();
		for (Arc line : ordered) {
			for (Glyph g : line.getGlyphs()) {
				// Rewriting order makes compareTo sort by reading order rather than content order.
				g.order = glyphs.size();
				glyphs.add(g);
			}
		}
		return glyphs;
	}

	/** The matches of pattern in the page's text, in reading order. */
	public static Vector<TextPosition> search(PDFPage page, Pattern pattern) throws PDFException {
		Vector<TextPosition> matches = new Vector<TextPosition>();
		new TextPosition(collect(page), null).collectMatches(matches, pattern);
		return matches;
	}

	/** Glyphs in content order cut into lines: at a new baseline, a step back or a gap of two ems. */
	private static List<Arc> lines(List<Glyph> glyphs) {
		List<Arc> lines = new ArrayList<Arc>();
		List<Glyph> line = new ArrayList<Glyph>();
		Glyph prev = null;
		for (Glyph g : glyphs) {
			// Example: with a 10-unit em, a gap over 20 units splits a line even on one baseline.
			if (prev != null && (Glyph.newLine(prev, g) || g.getBounds().getLeft() - prev.getBounds().getRight() > 2 * g.getSize())) {
				lines.add(new Arc(line));
				line = new ArrayList<Glyph>();
			}
			line.add(g);
			prev = g;
		}
		if (!line.isEmpty())
			lines.add(new Arc(line));
		return lines;
	}

	private static void addLines(List<? extends TextShape> blocks, List<Arc> out) {
		for (TextShape b : blocks) {
			if (b instanceof Arc) {
				out.add((Arc) b);
			} else if (b instanceof BaseShape) {
				List<? extends TextShape> parts = ((BaseShape) b).getSegments();
				// Segments win over lines, as in BaseShape.getGlyphs; blocks that are neither Arc
				// nor BaseShape are dropped.
				addLines(parts != null ? parts : ((BaseShape) b).getLines(), out);
			}
		}
	}

	@Override
	protected void glyphShown(PdfFont font, int code, Matrix glyph) {
		String text = font.toUnicode(code);
		float size = font.getFontSize();
		// A zero size would divide the metrics below by zero.
		if (text == null || text.isEmpty() || size == 0)
			return;
		float ascent = font.getAscent() / size;
		float descent = font.getDescent() / size;
		// Missing or wrongly signed metrics fall back to 0.75 and -0.25.
		if (ascent <= 0)
			ascent = 0.75f;
		if (descent >= 0)
			descent = -0.25f;
		float width = font.getCodeWidth(code);
		Matrix m = new Matrix(glyph);
		m.postConcat(state.transform);
		// Four box corners from the advance width, ascent and descent, then the origin, a unit
		// step along the baseline and a unit step up, whose mapped images give the angle and em
		// size.
		float[] p = { 0, descent, width, descent, width, ascent, 0, ascent, 0, 0, 1, 0, 0, 1 };
		m.mapPoints(p);
		// The upright hull of the mapped corners, so a rotated glyph gets a larger box.
		double left = Math.min(Math.min(p[0], p[2]), Math.min(p[4], p[6]));
		double right = Math.max(Math.max(p[0], p[2]), Math.max(p[4], p[6]));
		double bottom = Math.min(Math.min(p[1], p[3]), Math.min(p[5], p[7]));
		double top = Math.max(Math.max(p[1], p[3]), Math.max(p[5], p[7]));
		double angle = Math.atan2(p[11] - p[9], p[10] - p[8]);
		double em = Math.hypot(p[12] - p[8], p[13] - p[9]);
		glyphs.add(new Glyph(text, new Bounds(left, bottom, right, top), angle, em, glyphs.size()));
	}

	@Override
	protected void concatMatrix(Matrix matrix) {
		// Points go through matrix first, then the existing transform.
		state.transform.preConcat(matrix);
	}

	@Override
	protected void addPathSegment(Operator operator, Stack tokens) {
	}

	@Override
	protected void paintPath(Operator operator, Stack tokens) {
	}

	@Override
	protected void drawTextArray(PdfArray object) throws PDFException {
		drawArray(object, null);
	}

	@Override
	protected void drawForm(CustomRenderer renderer) {
	}

	@Override
	protected void paintShading(Shading shading) {
	}

	@Override
	protected void drawImage(ImageSource imageSource) {
	}

	@Override
	protected void drawText(char[] chars) throws PDFException {
		drawChars(chars, null);
	}

	@Override
	protected void missingFont(String fontName) {
	}

	@Override
	protected void noOp() {
	}

	@Override
	protected Matrix currentMatrix() {
		return new Matrix(state.transform);
	}

	@Override
	protected void applyClip() {
		// Clips are cleared instead of applied, so glyph boxes are never cut.
		state.clearClip();
	}
}
