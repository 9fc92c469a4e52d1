package com.solvalio.android.pdf.layout;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The text layer of a page in two columns, written row by row across both: its text in reading order, and a selection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextExtractorTest {
	static final String HELVETICA = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>";

	/** Lines at 6 pt, 8 apart from y = 80 down: the left column at x = 5, the right one at x = 55. */
	static String columns(String[] left, String[] right) {
		StringBuilder content = new StringBuilder("BT /F1 6 Tf ");
		for (int i = 0; i < left.length; i++) {
			content.append("1 0 0 1 5 ").append(80 - 8 * i).append(" Tm (").append(left[i]).append(") Tj ");
			content.append("1 0 0 1 55 ").append(80 - 8 * i).append(" Tm (").append(right[i]).append(") Tj ");
		}
		return content.append("ET").toString();
	}

	@Test
	public void twoColumnsInReadingOrderAndSelectionQuads() throws Exception {
		PDFDocument doc = RenderSupport.pdf(columns(new String[] { "Once upon", "a time in", "the west," },
				new String[] { "there was", "a small", "village." }), "<< /Font << /F1 5 0 R >> >>", HELVETICA);
		List<Glyph> glyphs = GlyphCollector.collect(doc.getPage(0));

		TextExtractor extractor = new TextExtractor(new Vector<Glyph>(glyphs));
		assertEquals("Once upon\na time in\nthe west,\nthere was\na small\nvillage.\n", extractor.toText());
		List<String> words = new ArrayList<String>();
		for (Object word : extractor.getWords())
			words.add(word.toString());
		assertEquals("[Once, upon, a, time, in, the, west, there, was, a, small, village.]", words.toString());
		assertEquals("[Once, upon, a, time, in, the, west, there, was, a, small, village]", extractor.getTrimmedTokens().toString());

		// from the u of "upon" (x 21 to 24.3) to the m of "time" (13 to 18) on the next line
		PathSelector selector = new PathSelector(glyphs);
		selector.extendBy(new PointF(22, 81));
		selector.awaitQuadrilaterals();
		selector.extendBy(new PointF(15, 81 - 8));
		List<PointF[]> quads = new ArrayList<PointF[]>(selector.awaitQuadrilaterals());
		assertEquals(2, quads.size());
		assertEquals(21.0, quads.get(0)[0].x, 0.1);
		assertEquals(34.3, quads.get(0)[1].x, 0.1);
		assertEquals(5.0, quads.get(1)[2].x, 0.1);
		assertEquals(18.0, quads.get(1)[3].x, 0.1);
		assertEquals(80 + 0.718 * 6, quads.get(0)[0].y, 0.1);
		assertEquals(72 - 0.207 * 6, quads.get(1)[3].y, 0.1);
	}
}
