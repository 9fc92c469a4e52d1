package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.TextMarkupAnnotation;
import com.solvalio.android.pdf.layout.Glyph;
import com.solvalio.android.pdf.layout.GlyphCollector;
import com.solvalio.android.pdf.layout.QuadBuilder;
import com.solvalio.notes.settings.HighlightAnnotSettings;
import com.solvalio.notes.settings.StrikethroughAnnotSettings;
import com.solvalio.notes.settings.UnderlineAnnotSettings;

import java.util.List;
import java.util.Vector;

/**
 * Marks text: the glyphs from the one nearest the first touch to the one nearest the finger, a quadrilateral a line.
 */
public class MarkupDrawingTool extends AnnotDrawingTool {
	protected String subtype;
	private QuadBuilder selection;

	/**
	 * @param subtype "Highlight", "Underline" or "StrikeOut"
	 */
	public MarkupDrawingTool(Context context, String subtype) {
		super(context);
		this.subtype = subtype;
	}

	/**
	 * Reads the page's glyphs and marks the one at the touch; null on a page without text.
	 */
	@Override
	protected Annotation initAnnot(PointF point) {
		List<Glyph> glyphs;
		try {
			// Glyphs are read once per drawing, and every drag reuses them.
			glyphs = GlyphCollector.collect(pageView.getPage());
		} catch (PDFException e) {
			Log.w("MarkupDrawingTool", "No text read: " + e);
			// Returning null leaves m_Annot null, so dragging and finishing do nothing.
			return null;
		}
		if (glyphs.isEmpty()) {
			return null;
		}
		// The anchor is fixed here; each drag extends the selection from it.
		selection = new QuadBuilder(glyphs, 0);
		selection.extendBy(toPage(startPoint));
		return markup();
	}

	@Override
	public void dragged(MotionEvent e) {
		if (selection == null) {
			return;
		}
		// The display point is flipped back to PDF space, where the glyphs are.
		selection.extendBy(toPage(convScreenToPdf(e.getX(), e.getY())));
		// Every drag builds a fresh annotation in place of the last, and only the one held at
		// release is added.
		m_Annot = markup();
		invalidate();
	}

	@Override
	public boolean supportsFillColor() {
		// Text markups take no fill colour.
		return false;
	}

	/** A point of the page's display coordinates (y down) in its PDF space (y up), where the glyphs are. */
	private PointF toPage(PointF display) {
		return new PointF(display.x, pageView.getPage().flipHeight() - display.y);
	}

	/** The annotation over the selected glyphs; TextMarkupAnnotation keeps its quadrilaterals in display coordinates. */
	private TextMarkupAnnotation markup() {
		float h = pageView.getPage().flipHeight();
		Vector<PointF[]> quads = new Vector<PointF[]>();
		for (PointF[] q : selection.getQuadrilaterals()) {
			PointF[] d = new PointF[4];
			for (int j = 0; j < 4; j++) {
				// With a page height of 800, a corner at y 700 in PDF space lands at display y
				// 100.
				d[j] = new PointF(q[j].x, h - q[j].y);
			}
			quads.add(d);
		}
		TextMarkupAnnotation markup = new TextMarkupAnnotation(null, quads, subtype, null);
		// Any subtype other than Underline or StrikeOut takes the highlight settings.
		if ("Underline".equals(subtype)) {
			markup.setColor(UnderlineAnnotSettings.COLOR);
			markup.setAlpha(UnderlineAnnotSettings.ALPHA);
		} else if ("StrikeOut".equals(subtype)) {
			markup.setColor(StrikethroughAnnotSettings.COLOR);
			markup.setAlpha(StrikethroughAnnotSettings.ALPHA);
		} else {
			markup.setColor(HighlightAnnotSettings.COLOR);
			markup.setAlpha(HighlightAnnotSettings.ALPHA);
		}
		return markup;
	}
}
