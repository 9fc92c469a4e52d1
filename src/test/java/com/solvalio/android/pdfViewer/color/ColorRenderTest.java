/*
 * Renders small one-page PDFs and checks the pixel colours of device, CIE, ICC, Indexed,
 * Separation and DeviceN colour spaces, tiling and shading patterns and the sh operator. It also
 * evaluates the four function types directly through ColorFunction. draw stores the bitmap in the
 * page field and assertAt reads it, so each test must draw before its first check. Pixel checks
 * allow 8 per channel, which covers anti-aliasing and rounding in the conversions. The function
 * test compares floats within 1e-6.
 */
package com.solvalio.android.pdfViewer.color;

import static com.solvalio.android.pdf.path.RenderSupport.pdf;
import static com.solvalio.android.pdf.path.RenderSupport.render;
import static com.solvalio.android.pdf.path.RenderSupport.stream;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdfViewer.function.ColorFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

/**
 * Colour spaces, tint functions and patterns, drawn through PDFPage.getPicture() and checked by their pixels.
 * Each page fills 10 x 10 squares; at(x, y) reads the pixel at a PDF point.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorRenderTest {
	/**
	 * Pixels per PDF unit. draw and assertAt must use the same value, or a point such as (5, 5) is
	 * read from the wrong pixel.
	 */
	private static final float SCALE = 2;

	/**
	 * Bitmap of the last draw, shared by every assertAt in the same test; null until the first
	 * draw.
	 */
	private Bitmap page;

	/**
	 * The resources refer to the extra objects as 5 0 R, 6 0 R and on, in the order passed; page 0
	 * is rendered at SCALE.
	 */
	private void draw(String content, String resources, String... objects) throws Exception {
		page = render(pdf(content, resources, objects), 0, SCALE);
	}

	/**
	 * Compares red, green and blue separately and ignores alpha: with 0xff808080 expected,
	 * 0xff7a7a7a passes (off by 6) and 0xff777777 fails (off by 9).
	 */
	private void assertAt(String what, float x, float y, int expected) {
		int actual = RenderSupport.pixelAt(page, x, y, SCALE);
		boolean near = Math.abs(Color.red(expected) - Color.red(actual)) <= 8
				&& Math.abs(Color.green(expected) - Color.green(actual)) <= 8
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8;
		assertTrue(what + ": expected " + Integer.toHexString(expected) + " but was " + Integer.toHexString(actual), near);
	}

	@Test
	public void deviceAndCieSpaces() throws Exception {
		// Squares are 10 units wide, so (5, 5), (15, 5) and on are their centres. Row 0 holds
		// device spaces, row 20 the CIE spaces and row 40 the ICCBased and array forms. The stroke
		// at y 70 has width 4; once CS sets the stroking space, SC replaces the earlier RG colour.
		draw("0.5 g 0 0 10 10 re f 1 0 0 rg 10 0 10 10 re f 0 0 0 1 k 20 0 10 10 re f 1 0 0 0 k 30 0 10 10 re f\n"
				+ "/CG cs 0.5 sc 0 20 10 10 re f /CR cs 1 0 0 sc 10 20 10 10 re f 0.5 0.5 0.5 sc 20 20 10 10 re f\n"
				+ "/LB cs 53.24 80.09 67.2 sc 30 20 10 10 re f 0 0 0 sc 40 20 10 10 re f\n"
				+ "/CD cs 0.5 0.5 0.5 sc 50 20 10 10 re f /GD cs 0.5 sc 60 20 10 10 re f\n"
				+ "/I3 cs 0 0 1 sc 0 40 10 10 re f /IG cs 0.2 sc 10 40 10 10 re f /CK cs 0 1 0 0 sc 20 40 10 10 re f\n"
				+ "0 0 1 RG 4 w /CK CS 0 0 1 0 SC 0 70 m 50 70 l S",
				"<< /ColorSpace << /CG [/CalGray << /WhitePoint [0.9505 1 1.089] /Gamma 2.2 >>]"
						+ " /CR [/CalRGB << /WhitePoint [0.9505 1 1.089] /Gamma [2.2 2.2 2.2]"
						+ " /Matrix [0.4124 0.2126 0.0193 0.3576 0.7152 0.1192 0.1805 0.0722 0.9505] >>]"
						+ " /LB [/Lab << /WhitePoint [0.9505 1 1.089] /Range [-128 127 -128 127] >>]"
						+ " /CD [/CalRGB << /WhitePoint [0.9642 1 0.8249] /Gamma [2.2 2.2 2.2]"
						+ " /Matrix [0.4361 0.2225 0.0139 0.3851 0.7169 0.0971 0.1431 0.0606 0.7141] >>]"
						+ " /GD [/CalGray << /WhitePoint [0.9642 1 0.8249] /Gamma 2.2 >>]"
						+ " /I3 [/ICCBased 5 0 R] /IG [/ICCBased 6 0 R] /CK [/DeviceCMYK] >> >>",
				stream("/N 3", ""), stream("/N 1 /Alternate /DeviceGray", ""));
		// 0.5 of 255 is 127.5, which rounds to 0x80 or 0x7f, both within tolerance.
		assertAt("DeviceGray", 5, 5, 0xff808080);
		assertAt("DeviceRGB", 15, 5, Color.RED);
		assertAt("DeviceCMYK black", 25, 5, Color.BLACK);
		assertAt("DeviceCMYK cyan", 35, 5, Color.CYAN);
		// Gamma 2.2 turns 0.5 into a luminance of about 0.218, which sRGB encodes close to mid
		// grey.
		assertAt("CalGray, gamma 2.2", 5, 25, 0xff7f7f7f);
		// The CR matrix is sRGB's RGB-to-XYZ matrix under a D65 white point, so 1 0 0 comes back
		// as pure red.
		assertAt("CalRGB red", 15, 25, Color.RED);
		assertAt("CalRGB, gamma 2.2", 25, 25, 0xff7f7f7f);
		// 53.24 80.09 67.2 is sRGB red expressed in Lab under D65.
		assertAt("Lab red", 35, 25, Color.RED);
		assertAt("Lab black", 45, 25, Color.BLACK);
		// Under a D50 white point with its matching matrix, equal components must still give a
		// neutral grey.
		assertAt("CalRGB, D50 white point", 55, 25, 0xff7f7f7f);
		assertAt("CalGray, D50 white point", 65, 25, 0xff7f7f7f);
		// The profile stream is empty; the check expects /N 3 alone to read 0 0 1 as blue.
		assertAt("ICCBased /N 3", 5, 45, Color.BLUE);
		// 0.2 in the DeviceGray alternate is 51 of 255, that is 0x33.
		assertAt("ICCBased /Alternate", 15, 45, 0xff333333);
		assertAt("[/DeviceCMYK]", 25, 45, Color.MAGENTA);
		// (25, 70) lies on the 4-wide line from (0, 70) to (50, 70), stroked in CMYK 0 0 1 0.
		assertAt("stroke in [/DeviceCMYK]", 25, 70, Color.YELLOW);
	}

	@Test
	public void indexedSeparationAndDeviceN() throws Exception {
		// N 1 makes the interpolation linear, so tint t gives CMYK 0 t t 0.
		String type2 = "<< /FunctionType 2 /Domain [0 1] /C0 [0 0 0 0] /C1 [0 1 1 0] /N 1 >>";
		// Objects 5, 6 and 7 are the sampled, stitching and PostScript functions; the > ends the
		// ASCIIHexDecode data.
		draw("/IX cs 1 sc 0 0 10 10 re f 0 sc 10 0 10 10 re f\n"
				+ "/S2 cs 1 sc 0 20 10 10 re f 0.5 sc 10 20 10 10 re f\n"
				+ "/S0 cs 1 sc 20 20 10 10 re f 0.5 sc 30 20 10 10 re f\n"
				+ "/S3 cs 0.25 sc 40 20 10 10 re f 0.75 sc 50 20 10 10 re f\n"
				+ "/DN cs 1 0 sc 0 40 10 10 re f 0.5 1 sc 10 40 10 10 re f",
				"<< /ColorSpace << /IX [/Indexed /DeviceRGB 1 <00FF00 0000FF>] /S2 [/Separation /Red /DeviceCMYK " + type2
						+ "] /S0 [/Separation /Green /DeviceRGB 5 0 R] /S3 [/Separation /Mix /DeviceRGB 6 0 R]"
						+ " /DN [/DeviceN [/A /B] /DeviceRGB 7 0 R] >> >>",
				stream("/FunctionType 0 /Domain [0 1] /Range [0 1 0 1 0 1] /Size [2] /BitsPerSample 8"
						+ " /Filter /ASCIIHexDecode", "FFFFFF 00FF00>"),
				"<< /FunctionType 3 /Domain [0 1] /Bounds [0.5] /Encode [0 1 1 0] /Functions ["
						+ "<< /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >>"
						+ " << /FunctionType 2 /Domain [0 1] /C0 [0 1 0] /C1 [0 0 0] /N 1 >>] >>",
				stream("/FunctionType 4 /Domain [0 1 0 1] /Range [0 1 0 1 0 1]", "{ 0 }"));
		// hival is 1: index 1 picks the second triple 0000FF and index 0 the first, 00FF00.
		assertAt("Indexed 1", 5, 5, Color.BLUE);
		assertAt("Indexed 0", 15, 5, Color.GREEN);
		assertAt("Separation, type 2, tint 1", 5, 25, Color.RED);
		// CMYK 0 0.5 0.5 0 is RGB 1 0.5 0.5, about 0xffff8080.
		assertAt("Separation, type 2, tint 0.5", 15, 25, 0xffff8080);
		// The samples are FFFFFF at tint 0 and 00FF00 at tint 1, so tint 0.5 interpolates to about
		// 0x80ff80.
		assertAt("Separation, type 0, tint 1", 25, 25, Color.GREEN);
		assertAt("Separation, type 0, tint 0.5", 35, 25, 0xff80ff80);
		// Tint 0.25 lies in [0, 0.5], which Encode maps to [0, 1] as 0.5: red halfway to blue,
		// 0x800080.
		assertAt("Separation, type 3, first function", 45, 25, 0xff800080);
		// Tint 0.75 lies in [0.5, 1], which Encode maps to [1, 0] as 0.5: green halfway to black,
		// 0x008000.
		assertAt("Separation, type 3, second function", 55, 25, 0xff008000);
		// { 0 } leaves both inputs on the stack and pushes 0, so inputs a b come out as RGB a b 0.
		assertAt("DeviceN, type 4, 1 0", 5, 45, Color.RED);
		assertAt("DeviceN, type 4, 0.5 1", 15, 45, 0xff80ff00);
	}

	@Test
	public void tilingPatternsAndAxialShading() throws Exception {
		// P1 fills the top-left quarter and P2 the top-right quarter, in blue. P3 fills the band y
		// 0 to 20 and P4 the band 20 to 40. sh is clipped to y 40 to 50, and Q undoes the scaling
		// before the last stroke.
		draw("/Pattern cs /P1 scn 0 50 50 50 re f\n"
				+ "/UP cs 0 0 1 /P2 scn 50 50 50 50 re f\n"
				+ "/Pattern cs /P3 scn 0 0 100 20 re f /P4 scn 0 20 100 20 re f\n"
				+ "q 0 40 100 10 re W n 100 0 0 1 0 0 cm /Sh sh Q\n"
				+ "/Pattern CS /P3 SCN 4 w 50 75 m 100 75 l S",
				"<< /Pattern << /P1 5 0 R /P2 6 0 R /P3 7 0 R /P4 9 0 R >> /ColorSpace << /UP [/Pattern /DeviceRGB] >>"
						+ " /Shading << /Sh 8 0 R >> >>",
				stream("/PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 10 10] /XStep 10 /YStep 10"
						+ " /Resources << >>", "1 0 0 rg 0 0 5 5 re f 0 1 0 rg 5 5 5 5 re f"),
				stream("/PatternType 1 /PaintType 2 /TilingType 1 /BBox [0 0 20 20] /XStep 20 /YStep 20"
						+ " /Resources << >>", "0 0 10 10 re f"),
				"<< /PatternType 2 /Shading << /ShadingType 2 /ColorSpace /DeviceRGB /Coords [20 0 80 0]"
						+ " /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >>"
						+ " /Extend [true false] >> >>",
				"<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 1 0]"
						+ " /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >>",
				stream("/PatternType 1 /PaintType 1 /TilingType 1 /BBox [10 10 20 20] /XStep 20 /YStep 20"
						+ " /Resources << >>", "0 0 1 rg 0 0 30 30 re f 1 0 0 rg 10 10 5 5 re f"));
		// P1's 10-unit tiles repeat from the origin, with red at local 0..5 and green at 5..10 on
		// both axes; (2, 52) is local (2, 2).
		assertAt("colored tile, red cell", 2, 52, Color.RED);
		assertAt("colored tile, green cell", 7, 57, Color.GREEN);
		// (7, 52) is local (7, 2), a cell the tile leaves unpainted.
		assertAt("colored tile, empty cell", 7, 52, Color.WHITE);
		assertAt("colored tile, next tile", 42, 92, Color.RED);
		// P2 paints only 0..10 of each 20-unit tile, in the blue given to scn; (62, 62) is local
		// (2, 2) and (75, 55) is local (15, 15).
		assertAt("uncolored tile", 62, 62, Color.BLUE);
		assertAt("uncolored tile, empty cell", 75, 55, Color.WHITE);
		assertAt("uncolored tile, next tile", 82, 82, Color.BLUE);
		// P4 steps 20 with BBox [10 10 20 20]; (12, 32) is local (12, 12), inside the red 10..15
		// square.
		assertAt("tile with an offset BBox", 12, 32, Color.RED);
		assertAt("tile with an offset BBox, blue part", 17, 37, Color.BLUE);
		// The tile paints blue at local (5, 5), but that lies outside the BBox, so it must stay
		// white.
		assertAt("tile clipped to its BBox", 5, 25, Color.WHITE);
		assertAt("tile clipped to its BBox, next cell", 25, 25, Color.WHITE);
		// P3 runs from red at x 20 to blue at x 80; Extend [true false] keeps red before x 20 and
		// paints nothing after x 80.
		assertAt("axial, extended start", 5, 10, Color.RED);
		// t = (50 - 20) / 60 = 0.5.
		assertAt("axial, middle", 50, 10, 0xff800080);
		assertAt("axial, end", 79.5f, 10, Color.BLUE);
		assertAt("axial, not extended", 90, 10, Color.WHITE);
		// At x 60, t = 40 / 60 ≈ 0.667, giving red 0x55 and blue 0xaa; (60, 78) lies 3 units off
		// the centre line, beyond the half width 2.
		assertAt("stroke with a shading pattern", 60, 75, 0xff5500aa);
		assertAt("stroke with a shading pattern, outside the line", 60, 78, Color.WHITE);
		// The cm stretches x by 100, so Coords [0 0 1 0] span x 0 to 100; at x 10, t = 0.1 gives
		// red 0xe6 and blue 0x1a.
		assertAt("sh in a scaled space, start", 10, 45, 0xffe6001a);
		assertAt("sh in a scaled space, end", 90, 45, 0xff1a00e6);
	}

	/**
	 * A Number becomes a PdfNumber; anything else must be a double[] and becomes a PdfArray, or
	 * the cast fails.
	 */
	private static PdfValue obj(Object v) {
		if (v instanceof Number)
			return new PdfNumber(((Number) v).doubleValue());
		PdfArray a = new PdfArray();
		for (double d : (double[]) v)
			a.add(new PdfNumber(d));
		return a;
	}

	/**
	 * kv alternates String keys and values; PdfValues go in as they are and the rest through obj.
	 * The same d is returned, so a PdfStream passed in can be cast back.
	 */
	private static PdfDictionary dict(PdfDictionary d, Object... kv) {
		for (int i = 0; i < kv.length; i += 2)
			d.put((String) kv[i], kv[i + 1] instanceof PdfValue ? (PdfValue) kv[i + 1] : obj(kv[i + 1]));
		return d;
	}

	private static float[] eval(PdfValue function, float... in) throws Exception {
		return ColorFunction.create(function).evaluate(in, null);
	}

	@Test
	public void functionTypes() throws Exception {
		double[] unit = { 0, 1 };
		PdfDictionary exp = dict(new PdfDictionary(), "FunctionType", 2, "Domain", unit, "C0", new double[] { 0, 1 },
				"C1", new double[] { 1, 0 }, "N", 2);
		// 0.5 squared is 0.25, so C0 + 0.25 (C1 - C0) = (0.25, 0.75).
		assertArrayEquals(new float[] { 0.25f, 0.75f }, eval(exp, 0.5f), 1e-6f);

		// 2 x 2 samples of 4 bits: 0 0 / 15 15, bilinear
		PdfStream sampled = (PdfStream) dict(new PdfStream(), "FunctionType", 0, "Domain", new double[] { 0, 1, 0, 1 },
				"Range", unit, "Size", new double[] { 2, 2 }, "BitsPerSample", 4);
		// The bytes hold the 4-bit samples 0 0 15 15 with the first input varying fastest, so only
		// the second input matters: (0.3, 0.25) gives 0.25.
		sampled.setRawData(new byte[] { 0, (byte) 0xff });
		assertArrayEquals(new float[] { 0.25f }, eval(sampled, 0.3f, 0.25f), 1e-6f);

		PdfArray parts = new PdfArray();
		parts.add(exp);
		parts.add(dict(new PdfDictionary(), "FunctionType", 2, "Domain", unit, "C0", new double[] { 0, 0 }, "C1",
				new double[] { 2, 4 }, "N", 1));
		PdfDictionary stitch = dict(new PdfDictionary(), "FunctionType", 3, "Domain", new double[] { 0, 2 },
				"Bounds", new double[] { 1 }, "Encode", new double[] { 1, 0, 0, 1 }, "Functions", parts);
		// 0.5 falls in [0, 1], which Encode maps to [1, 0] as 0.5, so exp gives (0.25, 0.75).
		assertArrayEquals(new float[] { 0.25f, 0.75f }, eval(stitch, 0.5f), 1e-6f);
		// 1.5 falls in [1, 2], mapped as 0.5; the line from (0, 0) to (2, 4) gives (1, 2).
		assertArrayEquals(new float[] { 1, 2 }, eval(stitch, 1.5f), 1e-6f);

		PdfStream calc = (PdfStream) dict(new PdfStream(), "FunctionType", 4, "Domain", new double[] { 0, 1, 0, 1 },
				"Range", new double[] { 0, 10, 0, 10, 0, 10, 0, 10 });
		calc.setRawData(("{ 2 copy gt { exch } if pop dup 0.5 lt { 4 mul } { pop 0 } ifelse 7 2 idiv"
				+ " 2 3 bitshift 16 eq true xor { 1 } { 2 } ifelse 3 1 roll 360 0 atan 90 div }")
				.getBytes(StandardCharsets.ISO_8859_1));
		// For (0.75, 0.25) the smaller input survives; it is below 0.5, so it becomes 1. Then 7 2
		// idiv pushes 3. 2 3 bitshift gives 16; eq gives true and xor true gives false, so 2 is
		// pushed. 3 1 roll turns 1 3 2 into 2 1 3. 360 0 atan is 90, and 90 div gives 1.
		assertArrayEquals(new float[] { 2, 1, 3, 1 }, eval(calc, 0.75f, 0.25f), 1e-6f);
	}
}
