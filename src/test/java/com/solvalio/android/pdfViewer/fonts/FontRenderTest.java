/*
 * Renders text pages with standard, Type0, embedded-CMap and Type3 fonts and checks where ink
 * lands. Glyph boxes are placed from advance widths in thousandths of the font size. Other checks
 * query a PdfFont directly for decoded codes, Unicode text and code widths. draw wraps the given
 * entries in a /Font resource dictionary and renders page 0; ink counts dark pixels in a box and
 * sameImage compares two renderings. font builds a document around one font dictionary, so
 * PdfFont.create can reach the ToUnicode and CMap streams it refers to.
 */
package com.solvalio.android.pdfViewer.fonts;

import static com.solvalio.android.pdf.path.RenderSupport.pdf;
import static com.solvalio.android.pdf.path.RenderSupport.render;
import static com.solvalio.android.pdf.path.RenderSupport.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;

import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdfProcess.PDFDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Text pages drawn through PDFPage.getPicture(), checked by their pixels: the standard fonts (drawn
 * with Android Typefaces), widths moving the pen, /Differences, Type0 with Identity-H, /W and
 * /ToUnicode, and Type3. Pages are [0 0 100 100] drawn at scale 2; ink(...) counts dark pixels
 * in a box given in PDF units.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontRenderTest {
	/**
	 * Pixels per PDF unit, used alike by draw, ink and at.
	 */
	private static final float SCALE = 2;
	private static final String HELVETICA = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";

	/**
	 * The resources refer to the extra objects as 5 0 R onwards, in the order given.
	 */
	private static Bitmap draw(String content, String fonts, String... objects) throws Exception {
		return render(pdf(content, "<< /Font << " + fonts + " >> >>", objects), 0, SCALE);
	}

	/** The dark pixels in [x0, x1] x [y0, y1] (PDF units, y up). */
	private static int ink(Bitmap b, float x0, float y0, float x1, float y1) {
		int n = 0;
		// PDF y grows upwards on a 100-unit page, so rows run from (100 - y1) * SCALE to (100 -
		// y0) * SCALE: y 40 to 52 covers rows 96 to 119. Pixels outside the bitmap are skipped,
		// and only the red channel decides darkness.
		for (int py = (int) ((100 - y1) * SCALE); py < (int) ((100 - y0) * SCALE); ++py)
			for (int px = (int) (x0 * SCALE); px < (int) (x1 * SCALE); ++px)
				if (px >= 0 && py >= 0 && px < b.getWidth() && py < b.getHeight() && Color.red(b.getPixel(px, py)) < 128)
					n++;
		return n;
	}

	/**
	 * Exact ARGB comparison over a's size; b must be at least as large.
	 */
	private static boolean sameImage(Bitmap a, Bitmap b) {
		for (int y = 0; y < a.getHeight(); ++y)
			for (int x = 0; x < a.getWidth(); ++x)
				if (a.getPixel(x, y) != b.getPixel(x, y))
					return false;
		return true;
	}

	@Test
	public void standardFontsDrawWithTypefaces() throws Exception {
		String fonts = "/F1 " + HELVETICA + " /F2 << /Type /Font /Subtype /Type1 /BaseFont /Times-Bold >>"
				+ " /F3 << /Type /Font /Subtype /Type1 /BaseFont /Courier >>";
		// Td moves are relative, so the three baselines are y 70, 40 and 10.
		Bitmap b = draw("BT /F1 24 Tf 5 70 Td (Hw) Tj /F2 24 Tf 0 -30 Td (Hw) Tj /F3 24 Tf 0 -30 Td (Hw) Tj ET", fonts);
		for (int line = 0; line < 3; ++line) {
			float y = 70 - 30 * line;
			assertTrue("line " + line + " has ink", ink(b, 5, y, 45, y + 20) > 100);
			// the text ends where its widths say: Helvetica 722+722, Times-Bold 778+722, Courier 600+600 (/ 1000 * 24)
			float end = 5 + 24 * new float[] { 1.444f, 1.5f, 1.2f }[line];
			// The box starts 2 units past the computed end to allow for anti-aliased edge pixels;
			// for Helvetica the end is 5 + 24 * 1.444 ≈ 39.7.
			assertEquals("nothing past the text on line " + line, 0, ink(b, end + 2, y - 8, 100, y + 25));
		}
		// the three faces differ
		Bitmap h = draw("BT /F1 24 Tf 5 50 Td (Hw) Tj ET", fonts);
		Bitmap c = draw("BT /F3 24 Tf 5 50 Td (Hw) Tj ET", fonts);
		// The same string in Helvetica and in Courier must not give identical pixels.
		assertFalse(sameImage(h, c));

		// outlines under native graphics: em = 1, y up
		for (String name : new String[] { "Helvetica", "Times-Roman", "Courier-BoldOblique", "Symbol" }) {
			PdfDictionary d = new PdfDictionary();
			d.put("Subtype", new PdfName("Type1"));
			d.put("BaseFont", new PdfName(name));
			// Size 1 gives the outline in em units.
			Path p = PdfFont.create(d, 1, null).getGlyphPath('H');
			assertNotNull(name, p);
			RectF r = new RectF();
			p.computeBounds(r, true);
			// RectF.top is the smallest y, which with y up is the baseline; bottom is the top of
			// the H.
			assertTrue(name + " H stands on the baseline, about 0.7 em tall: " + r, r.bottom > 0.5f && r.bottom < 0.9f && Math.abs(r.top) < 0.05f);
		}
	}

	@Test
	public void widthsMoveThePenAndWordSpacingAppliesToSpaces() throws Exception {
		// Gives code 73, the letter I, an advance of 1500 units.
		String wide = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /FirstChar 73 /LastChar 73 /Widths [1500] >>";
		// Helvetica's I: 278 units wide, its stem between 94 and 184
		Bitmap b = draw("BT /F1 20 Tf 10 40 Td (II) Tj ET", "/F1 " + HELVETICA);
		assertTrue(ink(b, 15, 40, 20, 52) > 10);
		assertEquals(0, ink(b, 21, 35, 100, 60));
		b = draw("BT /F1 20 Tf 10 40 Td (II) Tj ET", "/F1 " + wide);
		assertEquals("the second I moved by 1500 units", 0, ink(b, 15, 35, 40, 60));
		assertTrue(ink(b, 40, 40, 45, 52) > 10);
		// Tw widens the single-byte space (278 units): "I I" with 20 units of word spacing
		b = draw("BT /F1 20 Tf 20 Tw 10 40 Td (I I) Tj ET", "/F1 " + HELVETICA);
		float second = 10 + 20 * 0.556f + 20;
		assertEquals(0, ink(b, 14, 35, second, 60));
		assertTrue(ink(b, second, 40, second + 5, 52) > 10);
		// TJ adjustments and Tc
		b = draw("BT /F1 20 Tf 2 Tc 10 40 Td [(I) -1000 (I)] TJ ET", "/F1 " + HELVETICA);
		// Tc adds 2 after the first I, and -1000 moves the pen right by 1000 / 1000 * 20 = 20,
		// giving 37.56.
		second = 10 + 20 * 0.278f + 2 + 20;
		assertEquals(0, ink(b, 14, 35, second, 60));
		assertTrue(ink(b, second, 40, second + 5, 52) > 10);
	}

	@Test
	public void differencesRenameCodes() throws Exception {
		String diff = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding << /BaseEncoding /WinAnsiEncoding"
				+ " /Differences [65 /B /Euro] >> >>";
		// Differences starts at 65, so 65 becomes B and 66 Euro, overriding WinAnsi there.
		Bitmap viaDiff = draw("BT /F1 40 Tf 10 30 Td (A) Tj ET", "/F1 " + diff);
		Bitmap direct = draw("BT /F1 40 Tf 10 30 Td (B) Tj ET", "/F1 " + HELVETICA);
		assertTrue(ink(direct, 10, 30, 40, 60) > 100);
		assertTrue("code 65 draws a B", sameImage(viaDiff, direct));
		// WinAnsi's bullet at 0x95 and the Euro at 66
		PdfFont f = font(diff, 1);
		// 0x95 is outside the Differences and keeps WinAnsi's bullet.
		assertEquals("\u2022", f.toUnicode(0x95));
		assertEquals("\u20ac", f.toUnicode(66));
		// Widths come per unit of font size: Helvetica's Euro is 556 units.
		assertEquals(0.556f, f.getCodeWidth(66), 1e-4);
	}

	@Test
	public void type0IdentityHWithWidthsAndToUnicode() throws Exception {
		String toUnicode = stream("", "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
				+ "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
				+ "1 beginbfchar <0003> <0048> endbfchar\n1 beginbfrange <0004> <0005> <0049> endbfrange\nendcmap end end");
		// /W gives CID 3 1500 units and CIDs 4 to 5 250 each; other CIDs fall back to /DW 500.
		String type0 = "<< /Type /Font /Subtype /Type0 /BaseFont /ArialMT /Encoding /Identity-H /ToUnicode 5 0 R"
				+ " /DescendantFonts [<< /Type /Font /Subtype /CIDFontType2 /BaseFont /ArialMT /DW 500"
				+ " /W [3 [1500] 4 5 250] /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> >>] >>";
		// H (1500 units) then I (250) then H: two-byte codes
		Bitmap b = draw("BT /F1 20 Tf 5 40 Td <000300040003> Tj ET", "/F1 " + type0, toUnicode);
		// At size 20 the first H spans 5 to 35, the I 35 to 40 and the second H 40 to 70.
		assertTrue("the first H", ink(b, 5, 40, 35, 55) > 50);
		assertTrue("the I within its 5 units", ink(b, 35, 40, 40, 55) > 5);
		assertTrue("the second H from 40", ink(b, 40, 40, 70, 55) > 50);
		assertEquals(0, ink(b, 72, 30, 100, 70));

		PdfFont f = font(type0, 20, toUnicode);
		// Two bytes per code: 00 03, 00 05 and 00 20 give 3, 5 and 32.
		int[] codes = f.decodeCodes(new byte[] { 0, 3, 0, 5, 0, 32 });
		assertEquals(3, codes.length);
		assertEquals(5, codes[1]);
		assertEquals("H", f.toUnicode(3));
		// The bfrange maps 0004 to I, and 0005 to the next code point, J.
		assertEquals("J", f.toUnicode(5));
		// Returned per unit of font size, 1500 / 1000, even though the font was created at size
		// 20.
		assertEquals(1.5f, f.getCodeWidth(3), 1e-4);
		assertEquals(0.25f, f.getCodeWidth(5), 1e-4);
		// CID 32 has no /W entry, so /DW 500 applies.
		assertEquals(0.5f, f.getCodeWidth(32), 1e-4);
		assertFalse("two-byte 32 is no single-byte space", f.isSingleByteSpace(32));
	}

	@Test
	public void type0IdentityVStacksGlyphsDownwards() throws Exception {
		String toUnicode = stream("", "begincmap 1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
				+ "1 beginbfchar <0003> <0048> endbfchar endcmap");
		String type0 = "<< /Type /Font /Subtype /Type0 /BaseFont /ArialMT /Encoding /Identity-V /ToUnicode 5 0 R"
				+ " /DescendantFonts [<< /Type /Font /Subtype /CIDFontType2 /BaseFont /ArialMT /W [3 [1000]] >>] >>";
		// The default /DW2 [880 -1000]: each H hangs from the pen at (w0 / 2, 880) and the pen moves down 20
		Bitmap b = draw("BT /F1 20 Tf 40 90 Td <00030003> Tj ET", "/F1 " + type0, toUnicode);
		// w0 is 20, so the glyph origin lies 10 left of the pen, at x 30, and 880 / 1000 * 20 =
		// 17.6 below it, at y 72.4.
		assertTrue("the first H", ink(b, 28, 72, 52, 88) > 50);
		// The pen moves down 20 to y 70, so the second H starts at y 52.4.
		assertTrue("the second H below it", ink(b, 28, 50, 52, 69) > 50);
		assertEquals("nothing beside them", 0, ink(b, 55, 0, 100, 100));
	}

	@Test
	public void embeddedCMapMixesOneAndTwoByteCodes() throws Exception {
		// Codes 00 to 80 are one byte and 8140 to 9FFC two bytes. 20..7e map to CIDs from 1, so
		// 0x48 is CID 41; 8140..817e map to CIDs from 100, so 0x8141 is CID 101.
		String cmap = stream("/Type /CMap /CMapName /Test-H", "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
				+ "/CMapName /Test-H def\n2 begincodespacerange <00> <80> <8140> <9FFC> endcodespacerange\n"
				+ "2 begincidrange <20> <7e> 1 <8140> <817e> 100 endcidrange\nendcmap end end");
		String toUnicode = stream("", "begincmap 1 begincodespacerange <00> <FFFF> endcodespacerange\n"
				+ "3 beginbfchar <20> <0020> <48> <0048> <8141> <0049> endbfchar endcmap");
		String type0 = "<< /Type /Font /Subtype /Type0 /BaseFont /Foo /Encoding 5 0 R /ToUnicode 6 0 R"
				+ " /DescendantFonts [<< /Type /Font /Subtype /CIDFontType0 /BaseFont /Foo /W [1 [500] 41 [1000] 101 [1500]] >>] >>";
		// H (CID 41, 1000), one-byte space (CID 1, 500, plus Tw), two-byte I (CID 101, 1500), H
		Bitmap b = draw("BT /F1 20 Tf 10 Tw 5 40 Td <48208141 48> Tj ET", "/F1 " + type0, cmap, toUnicode);
		assertTrue(ink(b, 5, 40, 25, 55) > 50);
		assertEquals("the space and its word spacing", 0, ink(b, 26, 30, 45, 70));
		assertTrue(ink(b, 45, 40, 55, 55) > 10);
		assertTrue("the last H after 1500 units", ink(b, 75, 40, 95, 55) > 50);

		PdfFont f = font(type0, 20, cmap, toUnicode);
		// 0x81 lies outside the one-byte range, so it joins the next byte into 0x8141.
		int[] codes = f.decodeCodes(new byte[] { 0x48, 0x20, (byte) 0x81, 0x41 });
		assertEquals(3, codes.length);
		assertEquals(0x8141, codes[2]);
		// A one-byte 0x20 counts as a space for word spacing, unlike the two-byte 32 under
		// Identity-H.
		assertTrue(f.isSingleByteSpace(0x20));
		assertEquals("I", f.toUnicode(0x8141));
		assertEquals(1.5f, f.getCodeWidth(0x8141), 1e-4);
	}

	@Test
	public void type3GlyphsAreContentStreams() throws Exception {
		// /sq is a full square of 1000 glyph units, /bar its left tenth; widths 1000 and 500
		String type3 = "<< /Type /Font /Subtype /Type3 /FontBBox [0 0 1000 1000] /FontMatrix [0.001 0 0 0.001 0 0]"
				+ " /CharProcs << /sq 5 0 R /bar 6 0 R >> /Encoding << /Type /Encoding /Differences [65 /sq /bar] >>"
				+ " /FirstChar 65 /LastChar 66 /Widths [1000 500] >>";
		// FontMatrix 0.001 at size 20 makes 1000 glyph units 20 text units. The first A fills 10
		// to 30; B's bar fills 30 to 32 and advances 10, so the second A fills 40 to 60.
		Bitmap b = draw("BT /F1 20 Tf 10 10 Td (ABA) Tj ET", "/F1 " + type3,
				stream("", "1000 0 0 0 1000 1000 d1 0 0 1000 1000 re f"), stream("", "1000 0 0 0 100 1000 d1 0 0 100 1000 re f"));
		assertEquals(Color.BLACK, at(b, 20, 20));
		// x 35 lies past the 2-unit bar and before the next glyph at 40.
		assertEquals("the bar is a tenth wide", Color.WHITE, at(b, 35, 20));
		assertEquals(Color.BLACK, at(b, 31, 20));
		assertEquals("the third glyph after 1000 + 500 units", Color.BLACK, at(b, 45, 20));
		// x 62 lies past the last glyph, which ends at 60.
		assertEquals(Color.WHITE, at(b, 62, 20));
	}

	private static int at(Bitmap b, float x, float y) {
		return RenderSupport.pixelAt(b, x, y, SCALE);
	}

	/** The font /F1 of a page whose resources hold it (so its references resolve). */
	private static PdfFont font(String fontDict, float size, String... objects) throws Exception {
		// The content is empty; the font dictionary is found through page 0's resources.
		PDFDocument doc = pdf("", "<< /Font << /F1 " + fontDict + " >> >>", objects);
		return PdfFont.create(doc.getPage(0).getResources().findFontDict("F1"), size, null);
	}
}
