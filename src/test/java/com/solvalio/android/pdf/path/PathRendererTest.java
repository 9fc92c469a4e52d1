/*
 * Tests that build one-page PDFs in memory with RenderSupport, draw them through the page picture
 * into bitmaps, and check colours at chosen PDF points. Most tests call draw(), which stores the
 * bitmap in the page field; at() then maps a user-space point to a pixel of that bitmap. So a test
 * must draw, or assign page itself as the annotation test does, before it reads pixels. Each
 * colour check allows a small difference per channel, so anti-aliased edges and rounded alpha
 * values still match.
 */
package com.solvalio.android.pdf.path;

import static com.solvalio.android.pdf.path.RenderSupport.pdf;
import static com.solvalio.android.pdf.path.RenderSupport.pdfWithCatalog;
import static com.solvalio.android.pdf.path.RenderSupport.render;
import static com.solvalio.android.pdf.path.RenderSupport.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.content.CustomRenderer;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageTree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Pages drawn through PDFPage.getPicture() (BaseRenderer + PathRenderer), checked by their pixels.
 * Pages are [0 0 100 100], drawn at scale 2; at(x, y) reads the pixel at a PDF point.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathRendererTest {
	/**
	 * At scale 2 a 100-point page becomes 200 pixels square, and pixelAt flips y. For example,
	 * at(25, 12) reads pixel (50, 176).
	 */
	private static final float SCALE = 2;
	private static final int WHITE = Color.WHITE, BLACK = Color.BLACK, RED = Color.RED, GREEN = Color.GREEN,
			BLUE = Color.BLUE;

	/**
	 * This holds the bitmap read by at(). It is replaced by each draw() call.
	 */
	private Bitmap page;

	private Bitmap draw(PDFDocument doc) {
		page = render(doc, 0, SCALE);
		return page;
	}

	private int at(float x, float y) {
		return RenderSupport.pixelAt(page, x, y, SCALE);
	}

	/**
	 * Only red, green and blue are compared, with up to 12 levels of difference each, and alpha is
	 * ignored. Half-alpha blends can round to 127 or 128, and both must pass.
	 */
	private static void assertColor(String what, int expected, int actual) {
		boolean near = Math.abs(Color.red(expected) - Color.red(actual)) <= 12
				&& Math.abs(Color.green(expected) - Color.green(actual)) <= 12
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12;
		assertTrue(what + ": expected " + Integer.toHexString(expected) + " but was " + Integer.toHexString(actual), near);
	}

	@Test
	public void pathsFillRulesStrokesAndClip() throws Exception {
		// Both rectangles in each pair are traced in the same direction. With f* the inner square
		// 15..35 counts as outside, while f fills it. The later lines change only the stroke
		// colour, so the fill stays blue until the green fill inside q.
		draw(pdf("0 0 1 rg 5 55 40 40 re 15 65 20 20 re f*\n" // even-odd: a hole
				+ "55 55 40 40 re 65 65 20 20 re f\n" // non-zero, same direction: no hole
				+ "0 G 6 w 10 10 m 40 10 l S\n" // butt caps
				+ "2 J 10 30 m 40 30 l S 0 J\n" // square caps
				+ "1 0 0 RG 2 w [5 5] 0 d 55 10 m 95 10 l S [] 0 d\n" // dashes
				+ "q 55 20 20 20 re W n 0 1 0 rg 50 15 45 30 re f Q\n" // clip, then Q drops it
				+ "q 1 0 0 1 80 20 cm 0 0 10 10 re f Q 90 90 10 10 re f\n", "")); // cm, then Q drops it
		assertColor("even-odd fill", BLUE, at(8, 75));
		assertColor("even-odd hole", WHITE, at(25, 75));
		assertColor("non-zero fill", BLUE, at(58, 75));
		assertColor("non-zero inner", BLUE, at(75, 75));
		// A 6-wide stroke centred on y 10 covers y 7..13. A butt cap ends at x 10, while a square
		// cap reaches x 7, so x 8 tells the two apart.
		assertColor("stroke", BLACK, at(25, 12));
		assertColor("outside the width", WHITE, at(25, 15));
		assertColor("butt cap", WHITE, at(8, 10));
		assertColor("square cap", BLACK, at(8, 30));
		// The dash [5 5] with phase 0 starts at x 55: it is on over 55..60 and off over 60..65.
		assertColor("dash", RED, at(57.5f, 10));
		assertColor("gap", WHITE, at(62.5f, 10));
		// The clip is 55..75 by 20..40. The green rectangle 50..95 by 15..45 shows only inside it.
		assertColor("inside the clip", GREEN, at(60, 25));
		assertColor("outside the clip", WHITE, at(52, 25));
		// The cm moves the 10 by 10 square to 80..90 by 20..30. That is outside the earlier clip,
		// and it is blue because Q brought back the fill colour set before the q.
		assertColor("cm; Q restored the fill colour and clip", BLUE, at(85, 25));
		assertColor("Q restored the matrix", BLUE, at(95, 95));
	}

	@Test
	public void cropBoxRotationAndContentsArray() throws Exception {
		// turned 90 degrees clockwise: the bottom edge of the page is shown on the left
		PDFDocument doc = RenderSupport.pdfWithPageEntries("/Rotate 90 /CropBox [0 0 100 50]",
				"1 0 0 rg 0 0 50 10 re f 0 0 1 rg 0 -40 50 30 re f", "");
		// The crop box is 100 by 50, so after a 90-degree turn at scale 1 the picture is 50 wide
		// and 100 high. The blue rectangle lies below y 0, outside the crop box.
		Bitmap b = render(doc, 0, 1);
		assertEquals(50, b.getWidth());
		assertEquals(100, b.getHeight());
		assertColor("strip", RED, b.getPixel(5, 25));
		assertColor("rest of the bottom edge", WHITE, b.getPixel(5, 75));
		// on a larger canvas, what lies outside the crop box stays undrawn
		Bitmap large = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		large.eraseColor(WHITE);
		// The 200 by 200 canvas is wider than the 50-pixel-wide picture, so pixel (75, 25) lies
		// beyond the rotated crop area.
		doc.getPage(0).getPicture().draw(new Canvas(large));
		assertColor("strip again", RED, large.getPixel(5, 25));
		assertColor("outside the crop box", WHITE, large.getPixel(75, 25));

		// /Contents as an array: one content stream, the state carried across the parts
		draw(RenderSupport.pdfWithPageEntries("/Contents [4 0 R 5 0 R]", "1 0 0 rg q", "", stream("", "0 0 50 50 re f Q")));
		assertColor("second part, colour of the first", RED, at(25, 25));
	}

	@Test
	public void joinsAndMiterLimit() throws Exception {
		// sharp corners at y 60 (miter length about 4 line widths): miter, bevel, miter over a limit of 2
		draw(pdf("0 G 8 w 0 j 10 20 m 20 60 l 30 20 l S 2 j 40 20 m 50 60 l 60 20 l S 0 j 2 M 70 20 m 80 60 l 90 20 l S", ""));
		assertColor("miter tip", BLACK, at(20, 68));
		assertColor("bevel: no tip", WHITE, at(50, 66));
		assertColor("miter limit: beveled", WHITE, at(80, 66));
		assertColor("corner itself", BLACK, at(50, 58));
	}

	@Test
	public void curvesAndCombinedPainting() throws Exception {
		// For the c curve, the midpoint height is (5 + 3*45 + 3*45 + 5) / 8 = 35. So y 30 is under
		// the hump and y 40 is above it.
		draw(pdf("0 0 1 rg 5 5 m 5 45 45 45 45 5 c f\n" // c: a hump, about 30 high in the middle
				+ "55 5 m 55 45 95 5 v 95 5 m 55 5 95 45 y f\n" // v and y
				+ "1 0 0 RG 4 w 0 1 0 rg 10 60 30 30 re B\n" // fill, then stroke
				+ "60 60 m 90 60 l 90 90 l s", "")); // s closes the path back to 60 60
		assertColor("c inside", BLUE, at(25, 30));
		assertColor("c above", WHITE, at(25, 40));
		assertColor("v inside", BLUE, at(60, 12));
		// With v the first control point is the current point (55, 5), so the curve bulges less
		// toward the top left and (60, 28) stays outside it.
		assertColor("v: its first control point is the current point", WHITE, at(60, 28));
		assertColor("y inside", BLUE, at(90, 12));
		assertColor("between v and y", WHITE, at(75, 30));
		assertColor("B fill", GREEN, at(25, 75));
		// The B stroke is 4 wide and centred on the rectangle's left edge at x 10. The fill covers
		// the inside.
		assertColor("B stroke", RED, at(10, 75));
		// The closing segment runs diagonally from (90, 90) back to (60, 60), through (75, 75).
		// The point (85, 70) is inside the triangle but stays white.
		assertColor("s closing segment", RED, at(75, 75));
		assertColor("s does not fill", WHITE, at(85, 70));
	}

	@Test
	public void textPositioning() throws Exception {
		// a Type 3 font whose glyph A is a 10 x 10 square at 20 points, advancing 20
		String type3 = "<< /Type /Font /Subtype /Type3 /FontBBox [0 0 1000 1000] /FontMatrix [0.001 0 0 0.001 0 0]"
				+ " /CharProcs << /sq 6 0 R >> /Encoding << /Differences [65 /sq] >> /FirstChar 65 /LastChar 65 /Widths [1000] >>";
		// Glyph units times 0.001 times size 20 make the 500-unit square 10 points and the
		// 1000-unit width an advance of 20. The glyphs fall at x 5..15, then 25..35, then 55..65,
		// because -500 adds 500/1000 * 20 = 10. T* drops 30 to y 50, where Tc 5 puts the second
		// glyph at 30..40. At y 20, Tz 50 makes glyphs 5 wide with advance 10, at 5..10 and
		// 15..20. Then Td 60 0 starts at x 65, and Ts raises the glyph to y 30..40.
		draw(pdf("0 1 0 rg BT /T3 20 Tf 30 TL 5 80 Td (A) Tj [(A) -500 (A)] TJ\n" // TJ: -500 moves 10 to the right
				+ "T* 5 Tc (AA) Tj\n" // char spacing 5
				+ "0 Tc 50 Tz (AA) '\n" // next line, half as wide
				+ "100 Tz 60 0 Td 10 Ts (A) Tj ET", // rise 10
				"<< /Font << /T3 5 0 R >> >>", type3, stream("", "1000 0 0 0 500 500 d1 0 0 500 500 re f")));
		assertColor("Tj", GREEN, at(10, 85));
		assertColor("TJ string", GREEN, at(30, 85));
		assertColor("TJ adjustment gap", WHITE, at(48, 85));
		assertColor("after the adjustment", GREEN, at(60, 85));
		assertColor("T*: next line", GREEN, at(10, 55));
		assertColor("Tc gap", WHITE, at(27, 55));
		assertColor("Tc moved", GREEN, at(37, 55));
		assertColor("': next line, Tz 50", GREEN, at(7, 25));
		assertColor("Tz: narrow", WHITE, at(12, 25));
		assertColor("Tz: advance halved", GREEN, at(17, 25));
		assertColor("Ts raised", GREEN, at(70, 35));
		assertColor("Ts: not on the baseline", WHITE, at(70, 25));
	}

	@Test
	public void formXObjectsAlphaAndTransparencyGroup() throws Exception {
		// The Matrix moves the 20-point BBox to 5..25, so the 40-point red fill is cut there. The
		// cm of 30 moves the second copy to 35..55.
		String form = stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20] /Matrix [1 0 0 1 5 5]",
				"1 0 0 rg 0 0 40 40 re f"); // clipped to the bbox: 5..25
		String group = stream("/Subtype /Form /BBox [0 0 100 100] /Group << /S /Transparency >>",
				"0 0 1 rg 0 0 30 30 re f 15 0 30 30 re f");
		draw(pdf("/F Do q 1 0 0 1 30 0 cm /F Do Q\n" // the form twice, the second moved
				+ "q /Half gs 1 0 0 1 0 60 cm /F Do Q\n" // ca 0.5 on the form's fill
				+ "q /Half gs 1 0 0 1 50 50 cm /G Do Q\n" // a group with ca 0.5: the overlap is not darker
				+ "q /Half gs 0 0 1 rg 5 35 20 20 re f 15 35 20 20 re f Q", // without a group it is
				"<< /XObject << /F 5 0 R /G 6 0 R >> /ExtGState << /Half << /ca 0.5 >> >> >>", form, group));
		// With ca 0.5, red over white gives about (255, 128, 128).
		assertColor("form", RED, at(15, 15));
		assertColor("form bbox clip", WHITE, at(27, 15));
		assertColor("form moved", RED, at(45, 15));
		assertColor("ca on a form", Color.rgb(255, 128, 128), at(15, 75));
		// Inside the group at 50, 50 the two blue rectangles cover 50..80 and 65..95. The group is
		// blended once at half alpha, so 55 and 70 match. Without a group, two half-alpha blue
		// fills stack to about (64, 64, 255) where they overlap, at 15..25.
		int single = at(55, 55), overlap = at(70, 55);
		assertColor("group, one rect", Color.rgb(128, 128, 255), single);
		assertColor("group, overlap", single, overlap);
		assertColor("no group, overlap darker", Color.rgb(64, 64, 255), at(20, 45));
	}

	@Test
	public void inlineImagesAndShading() throws Exception {
		// The bytes are four RGB samples, red, green, blue and black, with rows from the top. Each
		// byte becomes one Latin-1 char, and stream() writes it back byte for byte.
		String rgb = new String(new byte[] { (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0 }, "ISO-8859-1");
		String shading = "<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [50 0 100 0] /Extend [true true]"
				+ " /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >>";
		// Each cm scales the unit image square to 40 points, so the images cover 0..40 by 60..100
		// and 0..40 by 10..50. The hex data 00 and ff give one black sample and one white sample.
		draw(pdf("q 40 0 0 40 0 60 cm BI /W 2 /H 2 /CS /RGB /BPC 8 ID " + rgb + " EI Q\n" // raw samples, counted
				+ "q 40 0 0 40 0 10 cm BI /W 2 /H 1 /CS /G /BPC 8 /F /AHx ID 00ff> EI Q\n" // filtered: up to EI
				+ "q 50 0 50 40 re W n /Sh sh Q", // the shading fills the clip
				"<< /Shading << /Sh " + shading + " >> >>"));
		assertColor("inline RGB, top left", RED, at(10, 90));
		assertColor("inline RGB, top right", GREEN, at(30, 90));
		assertColor("inline RGB, bottom left", BLUE, at(10, 70));
		assertColor("inline AHx, left", BLACK, at(10, 30));
		assertColor("inline AHx, right", WHITE, at(30, 30));
		// The axial shading runs from x 50 to x 100 and shows only in the clip, which is 50..100
		// by 0..40. So y 45 stays white.
		assertColor("shading start", RED, at(51, 20));
		assertColor("shading end", BLUE, at(99, 20));
		assertColor("outside the clip", WHITE, at(75, 45));
	}

	@Test
	public void luminositySoftMask() throws Exception {
		// the mask is white on the left half, the black backdrop elsewhere
		String mask = stream("/Subtype /Form /BBox [0 0 100 100] /Group << /S /Transparency /CS /DeviceGray >>",
				"1 g 0 0 50 100 re f");
		// The leading q ... W n Q checks that a clip ended by Q does not reach the masked drawing.
		// The mask form paints white only over x 0..50, so the red band shows on the left only.
		// After /None the green band is unmasked.
		draw(pdf("q 0 90 10 10 re W n Q " // a clip that Q ends: not on the masked layer
				+ "q /SM gs 1 0 0 rg 0 0 100 30 re f /None gs 0 1 0 rg 0 70 100 30 re f Q 0 0 1 rg 0 40 100 20 re f",
				"<< /ExtGState << /SM << /SMask << /S /Luminosity /G 5 0 R >> >> /None << /SMask /None >> >> >>", mask));
		assertColor("mask white", RED, at(25, 15));
		assertColor("mask black", WHITE, at(75, 15));
		assertColor("after /SMask /None", GREEN, at(75, 85));
		assertColor("after Q", BLUE, at(75, 50));
	}

	@Test
	public void annotationAppearanceThroughCustomRenderer() throws Exception {
		PDFDocument doc = pdf("", "", "<< /Type /Annot /Subtype /Square /Rect [10 10 60 30] /AP << /N 6 0 R >> >>",
				stream("/Subtype /Form /BBox [0 0 50 20]", "0 1 0 rg 0 0 25 20 re f 0 0 1 rg 25 0 25 20 re f"));
		// Object 5 is the annotation dictionary, the first extra object. Its /AP /N entry resolves
		// to the appearance stream, object 6.
		PdfStream ap = (PdfStream) ((PdfDictionary) ((PdfDictionary) doc.resolveObject(new PdfReference(doc, 5, 0))).getEntry("AP")).getEntry("N");
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.drawColor(WHITE);
		// The 50 by 20 BBox is mapped onto the 100 by 40 rectangle. Green fills x 10..60 and blue
		// fills x 60..110, both over y 20..60.
		new CustomRenderer(ap, null, new PageContext()).render(canvas, new RectF(10, 20, 110, 60));
		assertColor("left half", GREEN, b.getPixel(30, 40));
		assertColor("right half", BLUE, b.getPixel(80, 40));
		assertColor("outside", WHITE, b.getPixel(30, 70));

		// the page's annotations, when the picture is asked to draw them
		doc = RenderSupport.pdfWithPageEntries("/Annots [5 0 R]", "", "",
				"<< /Type /Annot /Subtype /Square /Rect [10 10 60 30] /AP << /N 6 0 R >> >>",
				stream("/Subtype /Form /BBox [0 0 50 20]", "0 1 0 rg 0 0 25 20 re f 0 0 1 rg 25 0 25 20 re f"));
		// The bitmap goes into page so that at() reads it. The canvas is scaled by SCALE to match
		// the mapping at() uses.
		page = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		page.eraseColor(WHITE);
		PathPicture picture = doc.getPage(0).getPicture();
		picture.setDrawAnnotations(true);
		Canvas c = new Canvas(page);
		c.scale(SCALE, SCALE);
		picture.draw(c);
		assertColor("page annotation, left", GREEN, at(20, 20));
		assertColor("page annotation, right", BLUE, at(50, 20));
		assertColor("outside the annotation", WHITE, at(50, 40));
	}

	@Test
	public void textRenderModesInvisibleAndClip() throws Exception {
		String res = "<< /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >>";
		draw(pdf("BT /F1 60 Tf 10 20 Td (H) Tj ET", res));
		// The count serves as the glyph's area, and the later clip checks compare against it.
		int filled = countNonWhite(page);
		assertTrue("mode 0 draws", filled > 200);
		draw(pdf("BT /F1 60 Tf 3 Tr 10 20 Td (H) Tj ET", res));
		assertEquals("mode 3 is invisible", 0, countNonWhite(page));
		draw(pdf("BT /F1 60 Tf 7 Tr 10 20 Td (H) Tj ET 0 0 1 rg 0 0 100 100 re f", res));
		int clipped = countNonWhite(page);
		// Mode 7 adds the glyph to the clip, so the full-page blue fill covers about the glyph's
		// area. The test allows a 20 percent difference.
		assertTrue("mode 7 clips the fill to the glyph: " + clipped + " vs " + filled, Math.abs(clipped - filled) < filled / 5);
		assertColor("outside the glyph", WHITE, at(95, 95));
	}

	@Test
	public void textClipInHiddenContentAndWithAType3Font() throws Exception {
		String res = "<< /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> /Properties << /Off 5 0 R >> >>";
		draw(pdf("BT /F1 60 Tf 10 20 Td (H) Tj ET", res));
		int filled = countNonWhite(page);
		// Group 5 is off, so the text is hidden, yet its glyph still has to act as the clip for
		// the following fill.
		draw(pdfWithCatalog("/OCProperties << /OCGs [5 0 R] /D << /OFF [5 0 R] >> >>",
				"/OC /Off BDC BT /F1 60 Tf 7 Tr 10 20 Td (H) Tj ET EMC 0 0 1 rg 0 0 100 100 re f", res, "<< /Type /OCG /Name (Hidden) >>"));
		int clipped = countNonWhite(page);
		assertTrue("hidden text clips to its glyph: " + clipped + " vs " + filled, Math.abs(clipped - filled) < filled / 5);
		// a Type 3 glyph has no outline to clip to
		String type3 = "<< /Type /Font /Subtype /Type3 /FontBBox [0 0 1000 1000] /FontMatrix [0.001 0 0 0.001 0 0]"
				+ " /CharProcs << /sq 6 0 R >> /Encoding << /Differences [65 /sq] >> /FirstChar 65 /LastChar 65 /Widths [1000] >>";
		draw(pdf("BT /T3 20 Tf 7 Tr 10 10 Td (A) Tj ET 0 0 1 rg 0 0 100 100 re f", "<< /Font << /T3 5 0 R >> >>", type3,
				stream("", "1000 0 0 0 500 500 d1 0 0 500 500 re f")));
		// Blue at the far corner means the fill was not limited to a glyph shape.
		assertColor("after Type 3 text in a clip mode", BLUE, at(95, 95));
	}

	@Test
	public void hiddenOptionalContentIsSkipped() throws Exception {
		// Group 5 is off and group 6 is on. Objects 7 and 8, the form and the image, are both tied
		// to group 5 through /OC.
		String catalog = "/OCProperties << /OCGs [5 0 R 6 0 R] /D << /Order [5 0 R 6 0 R] /OFF [5 0 R] >> >>";
		PDFDocument doc = pdfWithCatalog(catalog,
				"/OC /Off BDC 1 0 0 rg 0 0 50 50 re f EMC\n"
						+ "/OC /On BDC 0 0 1 rg 50 0 50 50 re f /OC /Off BDC 0 1 0 rg 50 0 50 10 re f EMC EMC\n"
						+ "/X Do q 50 0 0 50 0 50 cm /Im Do Q",
				"<< /Properties << /Off 5 0 R /On 6 0 R >> /XObject << /X 7 0 R /Im 8 0 R >> >>",
				"<< /Type /OCG /Name (Hidden) >>", "<< /Type /OCG /Name (Shown) >>",
				stream("/Subtype /Form /BBox [0 0 100 100] /OC 5 0 R", "1 0 0 rg 50 50 50 50 re f"),
				stream("/Subtype /Image /Width 1 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8 /OC 5 0 R",
						new byte[] { (byte) 255, 0, 0 }));
		draw(doc);
		assertColor("hidden OCG", WHITE, at(25, 25));
		assertColor("visible OCG", BLUE, at(75, 25));
		// The green strip is marked with the hidden group inside visible content, so the blue
		// below it shows.
		assertColor("hidden inside visible", BLUE, at(75, 5));
		assertColor("form with hidden /OC", WHITE, at(75, 75));
		assertColor("image with hidden /OC", WHITE, at(25, 75));
	}

	@Test
	public void graphicsStateStrokePaintKeepsTheDashes() {
		GraphicsState state = new GraphicsState();
		// With a single entry the same length is used for on and off, so pixel 2 is in a dash and
		// pixel 6 in a gap.
		state.setDashArray(new float[] { 4 }); // [4] 0 d: 4 on, 4 off
		Bitmap b = Bitmap.createBitmap(20, 3, Bitmap.Config.ARGB_8888);
		b.eraseColor(WHITE);
		new Canvas(b).drawLine(0, 1.5f, 20, 1.5f, state.createStrokePaint());
		assertColor("dash", BLACK, b.getPixel(2, 1));
		assertColor("gap", WHITE, b.getPixel(6, 1));
	}

	@Test
	public void insertedPageKeepsItsRotation() throws Exception {
		// a Pages node whose Count says one page more than its Kids hold: the page is added at the end
		PdfDictionary pages = (PdfDictionary) pdf("", "").getCatalog().getEntry("Pages");
		// Count now claims one page more than Kids holds, which is the state this insertion at
		// index 1 expects.
		pages.put("Count", new PdfInteger(2));
		PdfDictionary page = new PdfDictionary();
		PageTree.insertPageAt(null, pages, page, 1, 90);
		assertEquals(90, PdfUtil.toInt(page.lookup("Rotate")));
	}

	/**
	 * The comparison is exact, so anti-aliased edge pixels count too. The result is only an
	 * approximate area.
	 */
	private static int countNonWhite(Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); ++y)
			for (int x = 0; x < b.getWidth(); ++x)
				if (b.getPixel(x, y) != WHITE)
					++n;
		return n;
	}
}
