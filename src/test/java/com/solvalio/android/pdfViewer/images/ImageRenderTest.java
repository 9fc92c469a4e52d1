package com.solvalio.android.pdfViewer.images;

import static com.solvalio.android.pdf.path.RenderSupport.pdf;
import static com.solvalio.android.pdf.path.RenderSupport.pixelAt;
import static com.solvalio.android.pdf.path.RenderSupport.render;
import static com.solvalio.android.pdf.path.RenderSupport.stream;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.solvalio.android.pdfProcess.PDFDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Image XObjects and inline images drawn on pages through the renderer: the sample depths, Indexed, masks,
 * Decode arrays, and the DCT, CCITTFax, JBIG2 and JPX filters. The JPEG is made with Bitmap.compress, the CCITT
 * and JBIG2 data are coded here (a G4 coded image, also as a JBIG2 MMR generic region); the JPX file
 * (render/quad.jp2) was made with OpenJPEG's opj_compress.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRenderTest {

	private static final int WHITE = 0xFFFFFF;
	private static final int BLACK = 0x000000;
	private static final int RED = 0xFF0000;
	private static final int GREEN = 0x00FF00;
	private static final int BLUE = 0x0000FF;

	/** Content that draws the images /I0, /I1, ... one under the other, each in a 100 x 20 band from the top. */
	private static String bands(int count) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count; i++) {
			s.append("q 100 0 0 20 0 ").append(80 - 20 * i).append(" cm /I").append(i).append(" Do Q\n");
		}
		return s.toString();
	}

	private static String xobjects(int count) {
		StringBuilder s = new StringBuilder("<< /XObject <<");
		for (int i = 0; i < count; i++) {
			s.append(" /I").append(i).append(' ').append(5 + i).append(" 0 R");
		}
		return s.append(" >> >>").toString();
	}

	/** A 2 x 1 image: its left pixel shows in the left half of its band, its right one in the right half (checked away
	 * from the middles, where bilinear filtering mixes the neighbour in). */
	private static String image(String entries, byte... data) {
		return stream("/Type /XObject /Subtype /Image /Width 2 /Height 1 " + entries, data);
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	/** Checks the left and right pixels of band i of a page made by bands(). */
	private static void assertBand(Bitmap page, int band, int left, int right, int tolerance) {
		float y = 90 - 20 * band;
		assertColor("band " + band + " left", left, pixelAt(page, 20, y, 1), tolerance);
		assertColor("band " + band + " right", right, pixelAt(page, 80, y, 1), tolerance);
	}

	private static void assertColor(String what, int expected, int actual, int tolerance) {
		boolean ok = Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
				&& Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
		assertTrue(what + ": expected " + Integer.toHexString(expected & 0xFFFFFF) + " got "
				+ Integer.toHexString(actual & 0xFFFFFF), ok);
	}

	private static Bitmap renderBands(String... images) throws Exception {
		PDFDocument doc = pdf(bands(images.length), xobjects(images.length), images);
		return render(doc, 0, 1);
	}

	@Test
	public void sampleDepthsAndIndexed() throws Exception {
		String gray = "/ColorSpace /DeviceGray /BitsPerComponent ";
		Bitmap page = renderBands(
				image(gray + "1", bytes(0x80)), // 1, 0
				image(gray + "2", bytes(0x60)), // 1, 2 of 3
				image(gray + "4", bytes(0x3C)), // 3, 12 of 15
				image(gray + "8", bytes(0x40, 0xC0)),
				image(gray + "16", bytes(0x80, 0x00, 0xFF, 0xFF)));
		assertBand(page, 0, WHITE, BLACK, 2);
		assertBand(page, 1, 0x555555, 0xAAAAAA, 2);
		assertBand(page, 2, 0x333333, 0xCCCCCC, 2);
		assertBand(page, 3, 0x404040, 0xC0C0C0, 2);
		assertBand(page, 4, 0x808080, WHITE, 2);

		String indexed = "/ColorSpace [/Indexed /DeviceRGB 3 <FF0000 00FF00 0000FF FFFF00>] /BitsPerComponent ";
		page = renderBands(
				image("/ColorSpace /DeviceRGB /BitsPerComponent 8", bytes(255, 0, 0, 0, 0, 255)),
				image("/ColorSpace /DeviceRGB /BitsPerComponent 16", bytes(0, 0, 255, 255, 0, 0, 255, 255, 255, 255, 0, 0)),
				image("/ColorSpace /DeviceCMYK /BitsPerComponent 8", bytes(0, 0, 0, 255, 0, 0, 0, 0)),
				image(indexed + "2", bytes(0x70)), // indices 1, 3
				image(indexed + "8", bytes(2, 3)));
		assertBand(page, 0, RED, BLUE, 2);
		assertBand(page, 1, GREEN, 0xFFFF00, 2);
		assertBand(page, 2, BLACK, WHITE, 2);
		assertBand(page, 3, GREEN, 0xFFFF00, 2);
		assertBand(page, 4, BLUE, 0xFFFF00, 2);
	}

	@Test
	public void masks() throws Exception {
		String rgb = "/ColorSpace /DeviceRGB /BitsPerComponent 8 ";
		byte[] redBlue = bytes(255, 0, 0, 0, 0, 255);
		String content = "1 0 0 rg\n" + bands(5);
		PDFDocument doc = pdf(content, xobjects(5),
				image("/ImageMask true", bytes(0x40)), // stencil: 0 paints, 1 does not
				image("/ImageMask true /Decode [1 0]", bytes(0x40)),
				image(rgb + "/Mask [0 0 0 0 255 255]", redBlue), // colour key: blue masked
				image(rgb + "/Mask 10 0 R", redBlue),
				image(rgb + "/SMask 11 0 R", redBlue),
				image("/ImageMask true", bytes(0x40)), // object 10: explicit mask, right masked
				image("/ColorSpace /DeviceGray /BitsPerComponent 8", bytes(255, 128))); // object 11: soft mask
		Bitmap page = render(doc, 0, 1);
		assertBand(page, 0, RED, WHITE, 2);
		assertBand(page, 1, WHITE, RED, 2);
		assertBand(page, 2, RED, WHITE, 2);
		assertBand(page, 3, RED, WHITE, 2);
		assertBand(page, 4, RED, 0x7F7FFF, 3);
	}

	@Test
	public void decodeArrays() throws Exception {
		Bitmap page = renderBands(
				image("/ColorSpace /DeviceGray /BitsPerComponent 8 /Decode [1 0]", bytes(0x40, 0xFF)),
				image("/ColorSpace /DeviceGray /BitsPerComponent 1 /Decode [1 0]", bytes(0x80)),
				image("/ColorSpace /DeviceGray /BitsPerComponent 16 /Decode [1 0]", bytes(0, 0, 0xFF, 0xFF)),
				image("/ColorSpace /DeviceRGB /BitsPerComponent 8 /Decode [0 1 1 0 0 1]", bytes(255, 0, 0, 0, 255, 255)),
				image("/ColorSpace /DeviceGray /BitsPerComponent 4 /Decode [0.5 1]", bytes(0x0F)));
		assertBand(page, 0, 0xBFBFBF, BLACK, 2);
		assertBand(page, 1, BLACK, WHITE, 2);
		assertBand(page, 2, WHITE, BLACK, 2);
		assertBand(page, 3, 0xFFFF00, BLUE, 2);
		assertBand(page, 4, 0x7F7F7F, WHITE, 2);
	}

	@Test
	public void inlineImages() throws Exception {
		String content = "q 100 0 0 50 0 50 cm BI /W 2 /H 1 /CS /RGB /BPC 8 ID \u00FF\u0000\u0000\u0000\u0000\u00FF EI Q\n"
				+ "q 0 1 0 rg 100 0 0 50 0 0 cm BI /W 2 /H 1 /IM true /F /AHx ID 40> EI Q\n";
		Bitmap page = render(pdf(content, ""), 0, 1);
		assertColor("inline RGB left", RED, pixelAt(page, 20, 80, 1), 2);
		assertColor("inline RGB right", BLUE, pixelAt(page, 80, 80, 1), 2);
		assertColor("inline mask left", GREEN, pixelAt(page, 20, 20, 1), 2);
		assertColor("inline mask right", WHITE, pixelAt(page, 80, 20, 1), 2);
	}

	@Test
	public void jpeg() throws Exception {
		Bitmap source = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(source);
		canvas.drawColor(Color.BLUE);
		canvas.clipRect(0, 0, 8, 16);
		canvas.drawColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		source.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		String entries = "/Type /XObject /Subtype /Image /Width 16 /Height 16 /ColorSpace /DeviceRGB /BitsPerComponent 8"
				+ " /Filter /DCTDecode";
		byte[] alpha = new byte[16 * 16];
		for (int i = 0; i < alpha.length; i++) {
			alpha[i] = (byte) (i % 16 < 8 ? 255 : 0);
		}
		PDFDocument doc = pdf(bands(3), xobjects(3), stream(entries, jpeg.toByteArray()),
				stream(entries + " /Decode [1 0 1 0 1 0]", jpeg.toByteArray()),
				stream(entries + " /SMask 8 0 R", jpeg.toByteArray()),
				stream("/Type /XObject /Subtype /Image /Width 16 /Height 16 /ColorSpace /DeviceGray /BitsPerComponent 8", alpha));
		Bitmap page = render(doc, 0, 1);
		assertBand(page, 0, RED, BLUE, 12);
		assertBand(page, 1, 0x00FFFF, 0xFFFF00, 12);
		assertBand(page, 2, RED, WHITE, 12);
	}

	@Test
	public void jpegFromAStreamPaintsEachTime() throws Exception {
		Bitmap source = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		source.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		JpegImage image = new JpegImage(new ByteArrayInputStream(jpeg.toByteArray()), 16, 16);
		for (int k = 0; k < 2; k++) {
			Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			image.paint(new Canvas(b), new Paint());
			assertColor("paint " + k, RED, b.getPixel(8, 8), 12);
		}
	}

	/** A 16 x 16 image, black in its left half, coded as CCITT G4 (T.6): one H run for the first row, then V0s. */
	private static byte[] g4LeftHalfBlack() {
		StringBuilder bits = new StringBuilder("001" + "00110101" + "000101" + "1");
		for (int row = 1; row < 16; row++) {
			bits.append("111");
		}
		bits.append("000000000001000000000001"); // EOFB
		byte[] out = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++) {
			if (bits.charAt(i) == '1') {
				out[i / 8] |= (byte) (0x80 >> (i % 8));
			}
		}
		return out;
	}

	@Test
	public void ccittFax() throws Exception {
		String entries = "/Type /XObject /Subtype /Image /Width 16 /Height 16 /ColorSpace /DeviceGray /BitsPerComponent 1"
				+ " /Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 16 /Rows 16 >>";
		PDFDocument doc = pdf(bands(2), xobjects(2), stream(entries, g4LeftHalfBlack()),
				stream(entries + " /Decode [1 0]", g4LeftHalfBlack()));
		Bitmap page = render(doc, 0, 1);
		assertBand(page, 0, BLACK, WHITE, 2);
		assertBand(page, 1, WHITE, BLACK, 2);
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	/** A JBIG2 segment header (T.88, 7.2): no referred-to segments, page 1 (0 for globals). */
	private static void segment(ByteArrayOutputStream out, int number, int type, int length) {
		segment(out, number, type, 1, length);
	}

	private static void segment(ByteArrayOutputStream out, int number, int type, int page, int length) {
		int32(out, number);
		out.write(type);
		out.write(0);
		out.write(page);
		int32(out, length);
	}

	/** The G4 image above as an embedded JBIG2 stream: page information, an MMR generic region, end of page. */
	private static byte[] jbig2LeftHalfBlack() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		segment(out, 0, 48, 19); // page information
		int32(out, 16);
		int32(out, 16);
		int32(out, 0);
		int32(out, 0);
		out.write(0);
		out.write(0);
		out.write(0);
		byte[] mmr = g4LeftHalfBlack();
		segment(out, 1, 38, 18 + mmr.length); // immediate generic region
		int32(out, 16);
		int32(out, 16);
		int32(out, 0);
		int32(out, 0);
		out.write(0);
		out.write(1); // MMR
		out.write(mmr, 0, mmr.length);
		segment(out, 2, 49, 0); // end of page
		return out.toByteArray();
	}

	@Test
	public void jbig2() throws Exception {
		String entries = "/Type /XObject /Subtype /Image /Width 16 /Height 16 /ColorSpace /DeviceGray /BitsPerComponent 1"
				+ " /Filter /JBIG2Decode";
		ByteArrayOutputStream globals = new ByteArrayOutputStream();
		segment(globals, 10, 62, 0, 4); // an extension segment, only read through
		int32(globals, 0);
		PDFDocument doc = pdf("0 0 1 rg\n" + bands(2), xobjects(2),
				stream(entries + " /DecodeParms << /JBIG2Globals 7 0 R >>", jbig2LeftHalfBlack()),
				stream("/Type /XObject /Subtype /Image /Width 16 /Height 16 /ImageMask true /Filter /JBIG2Decode",
						jbig2LeftHalfBlack()),
				stream("", globals.toByteArray()));
		Bitmap page = render(doc, 0, 1);
		assertBand(page, 0, BLACK, WHITE, 2);
		assertBand(page, 1, BLUE, WHITE, 2); // as a stencil mask, 1 (black) paints
	}

	@Test
	public void jpx() throws Exception {
		byte[] jp2;
		try (InputStream in = getClass().getResourceAsStream("/render/quad.jp2")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			jp2 = out.toByteArray();
		}
		// 8 x 8: red, blue over green, white (opj_compress -n 2, lossless)
		PDFDocument doc = pdf("q 100 0 0 100 0 0 cm /I0 Do Q", xobjects(1),
				stream("/Type /XObject /Subtype /Image /Width 8 /Height 8 /BitsPerComponent 8 /Filter /JPXDecode", jp2));
		Bitmap page = render(doc, 0, 1);
		assertColor("JPX top left", RED, pixelAt(page, 20, 80, 1), 2);
		assertColor("JPX top right", BLUE, pixelAt(page, 80, 80, 1), 2);
		assertColor("JPX bottom left", GREEN, pixelAt(page, 20, 20, 1), 2);
		assertColor("JPX bottom right", WHITE, pixelAt(page, 80, 20, 1), 2);
	}
}
