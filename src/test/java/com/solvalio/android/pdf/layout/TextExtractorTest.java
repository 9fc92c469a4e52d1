package com.solvalio.android.pdf.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The text layer of a page in two columns, written row by row across both: its text in reading order, and a selection;
 * and the blocks that lines make.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextExtractorTest {
	/**
	 * The resources below name this font as object 5 (/F1 5 0 R), so it must be the first extra
	 * object passed to RenderSupport.pdf.
	 */
	static final String HELVETICA = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>";

	/** Lines at 6 pt, 8 apart from y = 80 down: the left column at x = 5, the right one at x = 55. */
	static String columns(String[] left, String[] right) {
		StringBuilder content = new StringBuilder("BT /F1 6 Tf ");
		for (int i = 0; i < left.length; i++) {
			// Each row writes the left line and then the right one, so the content stream
			// interleaves the columns. Baselines are 80, 72 and 64.
			content.append("1 0 0 1 5 ").append(80 - 8 * i).append(" Tm (").append(left[i]).append(") Tj ");
			content.append("1 0 0 1 55 ").append(80 - 8 * i).append(" Tm (").append(right[i]).append(") Tj ");
		}
		return content.append("ET").toString();
	}

	/** A line of n glyphs, each 10 wide and 6 high, from (left, bottom). */
	static Arc line(double left, double bottom, int n) {
		List<Glyph> glyphs = new ArrayList<Glyph>();
		for (int i = 0; i < n; i++)
			glyphs.add(new Glyph("x", new Bounds(left + 10 * i, bottom, left + 10 * i + 10, bottom + 6), 0, 6, i));
		return new Arc(glyphs);
	}

	@Test
	public void twoColumnsInReadingOrderAndSelectionQuads() throws Exception {
		PDFDocument doc = RenderSupport.pdf(columns(new String[] { "Once upon", "a time in", "the west," },
				new String[] { "there was", "a small", "village." }), "<< /Font << /F1 5 0 R >> >>", HELVETICA);
		List<Glyph> glyphs = GlyphCollector.collect(doc.getPage(0));

		TextExtractor extractor = new TextExtractor(new Vector<Glyph>(glyphs));
		// Both columns' text is in the content stream, yet all three left lines come before the
		// right ones.
		assertEquals("Once upon\na time in\nthe west,\nthere was\na small\nvillage.\n", extractor.toText());
		List<String> words = new ArrayList<String>();
		for (Object word : extractor.getWords())
			words.add(word.toString());
		// Words lose the comma after "west" but keep the final period; the trimmed tokens drop
		// that period too.
		assertEquals("[Once, upon, a, time, in, the, west, there, was, a, small, village.]", words.toString());
		assertEquals("[Once, upon, a, time, in, the, west, there, was, a, small, village]", extractor.getTrimmedTokens().toString());

		// from the u of "upon" (x 21 to 24.3) to the m of "time" (13 to 18) on the next line
		PathSelector selector = new PathSelector(glyphs);
		selector.extendBy(new PointF(22, 81));
		// Awaited so that the anchor point is handled before the selection is extended.
		selector.awaitQuadrilaterals();
		selector.extendBy(new PointF(15, 81 - 8));
		List<PointF[]> quads = new ArrayList<PointF[]>(selector.awaitQuadrilaterals());
		assertEquals(2, quads.size());
		assertEquals(21.0, quads.get(0)[0].x, 0.1);
		assertEquals(34.3, quads.get(0)[1].x, 0.1);
		assertEquals(5.0, quads.get(1)[2].x, 0.1);
		assertEquals(18.0, quads.get(1)[3].x, 0.1);
		// The top is 0.718 of the 6 pt size above the first baseline (84.3), and the bottom is
		// 0.207 of it below the second (70.8).
		assertEquals(80 + 0.718 * 6, quads.get(0)[0].y, 0.1);
		assertEquals(72 - 0.207 * 6, quads.get(1)[3].y, 0.1);
	}

	@Test
	public void selectionTakesTheTransformAndItsThreadStopsOnClose() throws Exception {
		PDFDocument doc = RenderSupport.pdf(columns(new String[] { "Once upon", "a time in", "the west," },
				new String[] { "there was", "a small", "village." }), "<< /Font << /F1 5 0 R >> >>", HELVETICA);
		PathSelector selector = new PathSelector(GlyphCollector.collect(doc.getPage(0)));
		selector.awaitQuadrilaterals();
		Field field = PathSelector.class.getDeclaredField("worker");
		field.setAccessible(true);
		Thread worker = (Thread) field.get(selector);
		// points given 8 below the page, from the u of "upon" to the m of "time"; the first is awaited before the worker wakes
		Matrix toPage = new Matrix();
		toPage.setTranslate(0, 8);
		synchronized (worker) {
			selector.transform(toPage);
			// Shifted by the translate of 8, the points become 81 and then 73, the same as in the
			// test above.
			selector.extendBy(new PointF(22, 81 - 8));
			selector.awaitQuadrilaterals();
		}
		selector.extendBy(new PointF(15, 81 - 16));
		assertEquals(2, selector.awaitQuadrilaterals().size());
		selector.close();
		// Closing must end the worker thread within 5 s.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void transformedShapeIntersectsTheBoundsItMeets() {
		// a glyph at 0..10 in its own space, which lies 100 to the right in page space
		Glyph glyph = new Glyph("x", new Bounds(0, 0, 10, 10), 0, 10, 0) {
			@Override
			public Matrix getMatrix() {
				Matrix m = new Matrix();
				m.setTranslate(-100, 0);
				return m;
			}

			@Override
			public Matrix getBoundsMatrix() {
				Matrix m = new Matrix();
				m.setTranslate(100, 0);
				return m;
			}
		};
		// In the glyph's own space these bounds are 2..8, inside its 0..10.
		assertTrue(glyph.intersects(new Bounds(102, 2, 108, 8)));
		assertTrue(glyph.intersects(new Bounds(95, -5, 130, 30)));
		// Page-space 0..10 is -100..-90 in glyph space, which misses the glyph.
		assertFalse(glyph.intersects(new Bounds(0, 0, 10, 10)));
	}

	@Test
	public void sideBySideBlocksKeepTheirExtentStepsAndCurves() {
		// Nine glyphs reach x = 200; the overridden extent reaches 220, and getMaxX must follow
		// the extent.
		Arc right = new Arc(line(110, 80, 9).getGlyphs()) {
			@Override
			public Bounds getExtent() {
				return new Bounds(110, 80, 220, 86);
			}
		};
		CompoundShape shape = new CompoundShape(line(0, 80, 10), right);
		assertEquals(220, shape.getMaxX(), 0);
		// 24 below and 24 above a block 6 high
		assertEquals(4, shape.gapSteps(line(0, 50, 10)));
		assertEquals(4, shape.distanceSteps(line(0, 110, 10)));
		// A curve at x 300..400 misses the shape: no intersection, and subtracting returns the
		// same instance.
		assertNull(shape.intersectCurve(new Curve(line(300, 20, 10))));
		assertSame(shape, shape.subtractCurve(new Curve(line(300, 20, 10))));
	}

	@Test
	public void paragraphLinesStepByTheirHeight() {
		// two lines 100 wide and 6 high, 8 apart, and a line 32 below them
		TextBlock block = (TextBlock) TextBlock.tryCreate(line(0, 80, 10), line(0, 72, 10));
		assertEquals(2, block.getLines().size());
		// The new line's top at 40 lies 32 below the second line's bottom at 72.
		assertEquals(4, block.headDistance(line(0, 34, 10)));
	}
}
