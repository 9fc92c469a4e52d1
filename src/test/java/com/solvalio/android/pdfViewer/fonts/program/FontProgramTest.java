package com.solvalio.android.pdfViewer.fonts.program;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;

import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.fonts.type1.CmapTable;
import com.solvalio.android.pdfViewer.fonts.type1.DataReader;
import com.solvalio.android.pdfViewer.fonts.type1.PostScriptLexer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Embedded font programs give their glyph outlines in em units. The fonts under render/fonts are made for
 * these tests (own glyphs): r6test.ttf (2048 units: A a box with a quadratic corner, B a composite of A at
 * half size moved by (100, 200), circle only off-curve points), r6sym.ttf (the same glyphs under a (3,0)
 * cmap at 0xF041-0xF043), r6test.cff (Type 2 charstrings with hints, subrs, flex and a seac endchar),
 * r6cid.cff (CID-keyed, CIDs 5 and 10 in two font DICTs, the second with FontMatrix 0.002) and r6test.t1
 * (a FontFile of Length1 482, Length2 794, Length3 532 with flex, hint replacement, div and seac).
 * The page tests draw each kind's glyph through a font dictionary and check its pixels against the outline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontProgramTest {
	/**
	 * Outlines come back in em fractions, so 1e-4 allows about 0.2 font units at 2048 units per
	 * em.
	 */
	private static final float EPS = 1e-4f;

	@Test
	public void trueTypeOutlinesThroughCmapAndPost() throws Exception {
		TrueTypeProgram font = new TrueTypeProgram(read("r6test.ttf"));
		assertEquals(2048, font.getUnitsPerEm());
		assertEquals(1, font.getGlyphId(0x41, "A", false));
		assertEquals(2, font.getGlyphId(0x42, null, false));
		// "circle" is not a Mac standard name: found through the post table's own names
		assertEquals(3, font.getGlyphIdByName("circle"));
		// Code 0x61 finds no glyph of its own here: the name decides, and an unknown name gives
		// glyph 0.
		assertEquals(3, font.getGlyphId(0x61, "circle", false));
		assertEquals(0, font.getGlyphId(0x61, "zzz", false));
		assertBounds(font.getGlyphPath(1), 200, 0, 1800, 1400, 2048);
		// the composite's component scaled by 0.5 and moved by (100, 200)
		assertBounds(font.getGlyphPath(2), 200, 200, 1000, 900, 2048);
		// only off-curve points: quadratics between their midpoints, the last one through (125, 125)
		assertBounds(font.getGlyphPath(3), 0, 0, 1000, 1000, 2048);
		assertPassesNear(font.getGlyphPath(3), 125 / 2048f, 125 / 2048f);
		// Glyph 0 exists with an empty outline, while an index past the glyph count gives null.
		assertTrue(font.getGlyphPath(0).isEmpty());
		assertNull(font.getGlyphPath(99));
		// 2000 units / 2048 = 0.9766 em.
		assertEquals(2000 / 2048f, font.getAdvance(1), EPS);

		// a symbolic font's codes in a (3,0) subtable at 0xF0xx
		TrueTypeProgram sym = new TrueTypeProgram(read("r6sym.ttf"));
		// With the symbolic flag, code 0x42 is found at 0xF042 in the (3,0) subtable.
		assertEquals(2, sym.getGlyphId(0x42, null, true));
		assertEquals(3, sym.getGlyphId(0x43, "C", true));
		// 0xF020 is not mapped, so the name A gives glyph 1.
		assertEquals(1, sym.getGlyphId(0x20, "A", true));
	}

	@Test
	public void cffCharStringsWithSubrsFlexAndSeac() throws Exception {
		CffProgram font = new CffProgram(read("r6test.cff"));
		assertEquals(false, font.isCIDFont());
		String[] encoding = font.getEncoding();
		assertEquals("A", encoding[0x41]);
		assertEquals("Aacute", encoding[0xC1]);
		assertNull(encoding[0x42]);
		assertBounds(font.getGlyphPathByName("A"), 100, 0, 500, 700, 1000);
		assertBounds(font.getGlyphPathByName("O"), 50, 100, 550, 600, 1000);
		// flex control points reach y = 350
		assertBounds(font.getGlyphPathByName("F"), 100, 0, 500, 350, 1000);
		// seac: A with acute moved by (50, 0)
		Path aacute = font.getGlyphPathByName("Aacute");
		assertBounds(aacute, 100, 0, 500, 900, 1000);
		// Only the acute reaches y 0.75, and after its (50, 0) shift its points (300, 750) (400,
		// 900) (340, 900) lie within x 0.3..0.4.
		assertPointsAbove(aacute, 0.75f, 0.3f, 0.4f);
		// not CID-keyed: CIDs are glyph indices
		assertBounds(font.getGlyphPathByCid(1), 100, 0, 500, 700, 1000);
		assertEquals(0.6f, font.getAdvanceByGid(1), EPS);
		assertEquals(0.5f, font.getAdvanceByGid(2), EPS);
		assertNull(font.getGlyphPathByName("B"));

		// CID-keyed: CIDs 5 and 10 through the charset, each glyph with its font DICT's subrs, width and matrix
		CffProgram cid = new CffProgram(read("r6cid.cff"));
		assertTrue(cid.isCIDFont());
		assertNull(cid.getEncoding());
		assertBounds(cid.getGlyphPathByCid(5), 100, 0, 500, 700, 1000);
		assertBounds(cid.getGlyphPathByCid(10), 200, 0, 600, 600, 1000);
		// CID 2 is not in the charset.
		assertNull(cid.getGlyphPathByCid(2));
		assertEquals(1f, cid.getAdvanceByGid(1), EPS);
		assertEquals(1f, cid.getAdvanceByGid(2), EPS);
	}

	@Test
	public void type1FontFileInItsForms() throws Exception {
		byte[] data = read("r6test.t1");
		// The FontFile is laid out as 482 clear bytes, then 794 encrypted bytes, then a 532-byte
		// trailer.
		byte[] clear = Arrays.copyOf(data, 482);
		byte[] encrypted = Arrays.copyOfRange(data, 482, 482 + 794);
		checkType1(new Type1Program(data, 482, 794));
		// without lengths: the encrypted part after "eexec", the trailer of zeros decrypted with it
		checkType1(new Type1Program(data));
		// PFB segments
		ByteArrayOutputStream pfb = new ByteArrayOutputStream();
		segment(pfb, 1, clear);
		segment(pfb, 2, encrypted);
		// A segment of type 3 ends a PFB and carries no length.
		pfb.write(new byte[] { (byte) 0x80, 3 });
		checkType1(new Type1Program(pfb.toByteArray()));
		// the encrypted part in hex, without lengths
		StringBuilder hex = new StringBuilder(new String(clear, "ISO-8859-1"));
		for (int i = 0; i < encrypted.length; i++)
			hex.append(String.format(i % 32 == 31 ? "%02x\n" : "%02x", encrypted[i] & 0xff));
		checkType1(new Type1Program(hex.toString().getBytes("ISO-8859-1")));
	}

	private static void checkType1(Type1Program font) {
		String[] encoding = font.getEncoding();
		assertEquals("A", encoding[65]);
		assertEquals("acute", encoding[194]);
		assertNull(encoding[67]);
		assertBounds(font.getGlyphPath("A"), 100, 0, 500, 700, 1000);
		// 800 2 div hlineto
		assertBounds(font.getGlyphPath("B"), 100, 0, 500, 300, 1000);
		assertBounds(font.getGlyphPath("F"), 100, 0, 500, 350, 1000);
		// seac: the accent's side bearing point at sbx + adx = 100
		Path aacute = font.getGlyphPath("Aacute");
		assertBounds(aacute, 100, 0, 500, 900, 1000);
		assertPointsAbove(aacute, 0.75f, 0.1f, 0.2f);
		assertEquals(0.6f, font.getAdvance("A"), EPS);
		assertNull(font.getGlyphPath("C"));
	}

	@Test
	public void fontFile2PageDrawsTheGlyphOutline() throws Exception {
		// A at size 80 from (10, 10): the box (200..1800, 0..1400)/2048 with its top right corner cut by the quadratic
		Bitmap page = page("/TrueType", "/Encoding /WinAnsiEncoding /FirstChar 65 /LastChar 65 /Widths [977]",
				"/Flags 32 /FontFile2 7 0 R", "/Length1 " + read("r6test.ttf").length, read("r6test.ttf"), "(A)");
		// At size 80 from (10, 10), A covers x 17.8..80.3 (200/2048 * 80 + 10 to 1800/2048 * 80 +
		// 10) and y 10..64.7.
		assertInk(page, true, 20, 12, 49, 30, 78, 12, 20, 62, 60, 50);
		// (85, 30) lies right of the box, (15, 30) left of it, (49, 69) above it and (49, 7) below
		// the baseline; (78, 62) lies in the top right corner the quadratic cuts away.
		assertInk(page, false, 15, 30, 85, 30, 49, 69, 78, 62, 49, 7);
	}

	@Test
	public void fontFile3PageDrawsTheGlyphOutline() throws Exception {
		// Aacute (code 0xC1 in the built-in encoding) at size 80: A (100..500, 0..700)/1000 and the acute moved by
		// (50, 0), a triangle (300, 750) (400, 900) (340, 900)
		Bitmap page = page("/Type1", "/FirstChar 193 /LastChar 193 /Widths [600]", "/Flags 4 /FontFile3 7 0 R",
				"/Subtype /Type1C", read("r6test.cff"), "<C1>");
		// A covers x 18..50 and y 10..66, and the acute is (34, 70) (42, 82) (37.2, 82).
		assertInk(page, true, 20, 12, 34, 40, 48, 60, 37.7f, 78);
		// (34, 68) falls in the gap between A's top at 66 and the acute's foot at 70.
		assertInk(page, false, 16, 30, 52, 30, 34, 68, 30, 78, 44, 78);

		// CIDs 5 and 10 of a CIDFontType0C under Identity-H at size 40: (100..500, 0..700)/1000 from x = 10, then
		// (200..600, 0..600)/1000 (its font DICT's matrix is 0.002) from x = 50 after the width /DW 1000
		PDFDocument doc = RenderSupport.pdf("BT /F1 40 Tf 10 10 Td <0005000A> Tj ET", "<< /Font << /F1 5 0 R >> >>",
				"<< /Type /Font /Subtype /Type0 /BaseFont /R6Cid /Encoding /Identity-H /DescendantFonts [8 0 R] >>",
				"<< /Type /FontDescriptor /FontName /R6Cid /Flags 4 /FontBBox [0 0 1000 1000] /ItalicAngle 0 /Ascent 900"
						+ " /Descent -100 /CapHeight 700 /StemV 80 /FontFile3 7 0 R >>",
				RenderSupport.stream("/Subtype /CIDFontType0C", read("r6cid.cff")),
				"<< /Type /Font /Subtype /CIDFontType0 /BaseFont /R6Cid /CIDSystemInfo << /Registry (Adobe)"
						+ " /Ordering (Identity) /Supplement 0 >> /FontDescriptor 6 0 R /DW 1000 >>");
		page = RenderSupport.render(doc, 0, 2);
		// At size 40 the first glyph covers x 14..30 and y 10..38, the second x 58..74 and y
		// 10..34.
		assertInk(page, true, 16, 12, 28, 36, 60, 12, 72, 32);
		// (22, 40) is above the first glyph, (66, 36) above the second, and (32, 20) and (56, 20)
		// fall between them.
		assertInk(page, false, 12, 20, 32, 20, 22, 40, 56, 20, 76, 20, 66, 36);
	}

	@Test
	public void fontFilePageDrawsTheGlyphOutline() throws Exception {
		// F (code 70 in the built-in /Encoding) at size 80: the box (100..500, 0..300)/1000 under a flex dip
		// from (500, 300) through (300, 300) to (100, 300): the first curve rises to 337.5 at x = 381, the second
		// dips to 262.5 at x = 219
		Bitmap page = page("/Type1", "/FirstChar 70 /LastChar 70 /Widths [600]", "/Flags 4 /FontFile 7 0 R",
				"/Length1 482 /Length2 794 /Length3 532", read("r6test.t1"), "(F)");
		// The box covers x 18..50 and y 10..34. The flex rises to 37 at x 40.5 and dips to 31 at x
		// 27.5.
		assertInk(page, true, 20, 12, 34, 30, 48, 12, 40.5f, 35.5f, 27.5f, 29);
		assertInk(page, false, 16, 20, 52, 20, 40.5f, 39, 27.5f, 33);
	}

	@Test
	public void fontFileBuiltInEncodingNamesCodesOutsideStandardEncoding() throws Exception {
		// TeX's form: a /Notice with octal escapes, then an /Encoding array naming code 12 /fi, and no /Encoding in
		// the font dictionary; fi is r6test.t1's B renamed, the triangle (100, 0) (500, 0) (500, 300), at size 80
		byte[] data = read("r6test.t1");
		// Re-encrypts the renamed private part with the same cipher that decrypt undoes: key
		// 55665, and each new key is taken from the cipher byte just written.
		byte[] priv = new String(Type1Program.decrypt(Arrays.copyOfRange(data, 482, 482 + 794), 55665, 0),
				"ISO-8859-1").replace("/B ", "/fi ").getBytes("ISO-8859-1");
		for (int i = 0, r = 55665; i < priv.length; i++) {
			priv[i] ^= r >> 8;
			r = ((priv[i] & 0xff) + r) * 52845 + 22719 & 0xffff;
		}
		// \050 and \051 are octal escapes for parentheses, so the lexer must not end the /Notice
		// string at them.
		String clear = new String(data, 0, 482, "ISO-8859-1").replace("dup 66 /B put", "dup 12 /fi put").replace(
				"/FullName (R6 Type 1 Test)", "/Notice (Copyright \\050c\\051 \\050<http://www.ams.org>\\051)");
		// With no lengths and no zero trailer, the encrypted part runs from after eexec to the end
		// of the data.
		Bitmap page = page("/Type1", "/FirstChar 12 /LastChar 12 /Widths [600]", "/Flags 4 /FontFile 7 0 R", "",
				(clear + new String(priv, "ISO-8859-1")).getBytes("ISO-8859-1"), "(\\014)");
		// At size 80 the triangle is (18, 10) (50, 10) (50, 34), and (20, 28) lies left of its
		// slanted side.
		assertInk(page, true, 34, 14, 46, 14, 46, 28);
		assertInk(page, false, 20, 20, 20, 28, 54, 20, 34, 38);
	}

	@Test
	public void lexerSkipUntilStopsOnlyAtTheGivenToken() throws Exception {
		PostScriptLexer lexer = new PostScriptLexer(new ByteArrayInputStream("/Name (x) eexec /N1 (b) end".getBytes("ISO-8859-1")));
		lexer.skipUntil("eexec");
		assertEquals("eexec", lexer.getString());
		lexer.nextToken();
		assertEquals("N1", lexer.getName());
		// neither (b) nor end matches: the earlier eexec string does not count
		lexer.skipUntil("eexec");
		assertEquals(PostScriptLexer.TOKEN_EOF, lexer.getTokenType());
	}

	@Test
	public void cmapFormats0And6GiveTheCodesOfPostTableNames() throws Exception {
		for (int format : new int[] { 0, 6 }) {
			// a (1,0) cmap at 4 mapping codes 0x41 and 0x42 to glyphs 1 and 2, then a version 2 post table naming them A and B
			ByteBuffer b = ByteBuffer.allocate(400).putInt(0).putShort((short) 0).putShort((short) 1).putShort((short) 1)
					.putShort((short) 0).putInt(12);
			if (format == 0) {
				byte[] glyphs = new byte[256];
				glyphs[0x41] = 1;
				glyphs[0x42] = 2;
				// Format 0 has length 262: a 6-byte header plus 256 glyph bytes.
				b.putShort((short) 0).putShort((short) 262).putShort((short) 0).put(glyphs);
			} else {
				// Format 6 has length 14: a 6-byte header, then firstCode 0x41, count 2 and glyphs
				// 1 and 2.
				b.putShort((short) 6).putShort((short) 14).putShort((short) 0).putShort((short) 0x41).putShort((short) 2)
						.putShort((short) 1).putShort((short) 2);
			}
			int post = b.position();
			// The post table is version 2.0 with its 32-byte header, 3 glyphs, and indices 36 and
			// 37 into the standard Mac names, which are A and B.
			b.putInt(0x20000).put(new byte[28]).putShort((short) 3).putShort((short) 0).putShort((short) 36).putShort((short) 37);
			CmapTable cmap = new CmapTable(4, new DataReader(b.array()));
			assertEquals("format " + format, 0x42, cmap.getCharCode("B", post));
		}
	}

	/** A page drawing one string at size 80 from (10, 10) with a font dictionary 5, descriptor 6 and program 7. */
	private static Bitmap page(String subtype, String fontEntries, String descriptorEntries, String programEntries,
			byte[] program, String string) throws Exception {
		PDFDocument doc = RenderSupport.pdf("BT /F1 80 Tf 10 10 Td " + string + " Tj ET", "<< /Font << /F1 5 0 R >> >>",
				"<< /Type /Font /Subtype " + subtype + " /BaseFont /R6Test " + fontEntries + " /FontDescriptor 6 0 R >>",
				"<< /Type /FontDescriptor /FontName /R6Test /FontBBox [0 0 1000 1000] /ItalicAngle 0 /Ascent 900"
						+ " /Descent -100 /CapHeight 700 /StemV 80 " + descriptorEntries + " >>",
				RenderSupport.stream(programEntries, program));
		return RenderSupport.render(doc, 0, 2);
	}

	/** The pixels at these user-space points (x, y pairs) are dark (ink) or white. */
	private static void assertInk(Bitmap page, boolean ink, float... points) {
		for (int i = 0; i < points.length; i += 2) {
			int c = RenderSupport.pixelAt(page, points[i], points[i + 1], 2);
			boolean dark = Color.red(c) < 128 && Color.green(c) < 128 && Color.blue(c) < 128;
			assertEquals("(" + points[i] + ", " + points[i + 1] + ") " + Integer.toHexString(c), ink, dark);
		}
	}

	private static void assertBounds(Path path, float l, float b, float r, float t, float units) {
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		// The path's y axis points up, so bounds.top holds the lowest y and is compared with b.
		assertArrayEquals(new float[] { l / units, b / units, r / units, t / units },
				new float[] { bounds.left, bounds.top, bounds.right, bounds.bottom }, EPS);
	}

	/** Every point of the path at or above y lies within [x0, x1]. */
	private static void assertPointsAbove(Path path, float y, float x0, float x1) {
		// Path.approximate returns (fraction, x, y) triples.
		float[] points = path.approximate(0.001f);
		int n = 0;
		for (int i = 0; i < points.length; i += 3) {
			if (points[i + 2] < y - EPS)
				continue;
			n++;
			assertTrue("x " + points[i + 1], points[i + 1] >= x0 - EPS && points[i + 1] <= x1 + EPS);
		}
		// This keeps the check from passing with no points at or above y.
		assertTrue(n > 0);
	}

	private static void assertPassesNear(Path path, float x, float y) {
		// The finer step keeps chord error well below the 0.002 bound, which is about 4 units at
		// 2048 per em.
		float[] points = path.approximate(0.0001f);
		float best = Float.MAX_VALUE;
		for (int i = 0; i < points.length; i += 3)
			best = Math.min(best, (float) Math.hypot(points[i + 1] - x, points[i + 2] - y));
		assertTrue("distance " + best, best < 0.002f);
	}

	private static void segment(ByteArrayOutputStream out, int type, byte[] data) {
		out.write(0x80);
		out.write(type);
		// The segment length is written low byte first; write(int) keeps only the low 8 bits.
		for (int k = 0; k < 4; k++)
			out.write(data.length >> (8 * k));
		out.write(data, 0, data.length);
	}

	static byte[] read(String name) throws Exception {
		try (InputStream in = FontProgramTest.class.getResourceAsStream("/render/fonts/" + name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}
}
