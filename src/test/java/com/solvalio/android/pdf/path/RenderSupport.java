package com.solvalio.android.pdf.path;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Pages for rendering tests: one-page PDFs made in memory, drawn through PDFPage.getPicture()
 * into bitmaps. Object 1 is the catalog, 2 the page tree, 3 the page (MediaBox [0 0 100 100]),
 * 4 its content stream; extra objects are numbered from 5 on.
 */
public final class RenderSupport {
	private RenderSupport() {
	}

	/**
	 * A one-page PDF with this content and resources (a dictionary, e.g. "<< /XObject << /X1 5 0 R >> >>",
	 * or "" for none); extraObjects are objects 5, 6, ... (use stream(...) for streams).
	 */
	public static PDFDocument pdf(String content, String resources, String... extraObjects) throws Exception {
		return pdfWithCatalog("", content, resources, extraObjects);
	}

	/**
	 * As pdf(), with more catalog entries (e.g. "/OCProperties << ... >>").
	 */
	public static PDFDocument pdfWithCatalog(String catalogEntries, String content, String resources,
			String... extraObjects) throws Exception {
		return build(catalogEntries, "", content, resources, extraObjects);
	}

	/**
	 * As pdf(), with more page entries (e.g. "/Rotate 90 /CropBox [0 0 100 50]").
	 */
	public static PDFDocument pdfWithPageEntries(String pageEntries, String content, String resources,
			String... extraObjects) throws Exception {
		return build("", pageEntries, content, resources, extraObjects);
	}

	private static PDFDocument build(String catalogEntries, String pageEntries, String content, String resources,
			String... extraObjects) throws Exception {
		// objects[k] becomes object k + 1 in buildPdf, so the four fixed objects take numbers 1 to
		// 4 and extraObjects start at 5.
		String[] objects = new String[4 + extraObjects.length];
		objects[0] = "<< /Type /Catalog /Pages 2 0 R " + catalogEntries + " >>";
		objects[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
		// pageEntries go in as they are, so they must be whole key and value pairs; null or empty
		// resources leave /Resources out.
		objects[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R " + pageEntries
				+ (resources == null || resources.isEmpty() ? "" : " /Resources " + resources) + " >>";
		objects[3] = stream("", content);
		System.arraycopy(extraObjects, 0, objects, 4, extraObjects.length);
		return new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(build(objects))), null);
	}

	/**
	 * A stream object with these extra dictionary entries; data is taken as Latin-1.
	 */
	public static String stream(String entries, String data) {
		// /Length counts Latin-1 bytes, the encoding buildPdf writes, so it matches the bytes
		// between stream and endstream.
		return "<< " + entries + " /Length " + data.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + data
				+ "\nendstream";
	}

	/**
	 * A stream object holding binary data.
	 */
	public static String stream(String entries, byte[] data) {
		// Latin-1 maps each byte 0 to 255 to one char and back, so binary data passes through
		// unchanged.
		return stream(entries, new String(data, StandardCharsets.ISO_8859_1));
	}

	/**
	 * Draws a page through PDFPage.getPicture() into a white ARGB bitmap of the page's size as shown
	 * times scale.
	 */
	public static Bitmap render(PDFDocument doc, int pageIndex, float scale) {
		PDFPage page = doc.getPage(pageIndex);
		PathPicture picture = page.getPicture();
		// At least 1 pixel, since createBitmap rejects a zero size; a width of 100 at scale 0.004
		// would round to 0.
		int w = Math.max(1, Math.round(picture.getWidth() * scale));
		int h = Math.max(1, Math.round(picture.getHeight() * scale));
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// White first, so areas the page leaves unpainted read as white rather than transparent.
		canvas.drawColor(Color.WHITE);
		canvas.scale(scale, scale);
		picture.draw(canvas);
		return bitmap;
	}

	/**
	 * The pixel at PDF user-space point (x, y) of an unrotated page [0 0 100 100] drawn at scale.
	 */
	public static int pixelAt(Bitmap bitmap, float x, float y, float scale) {
		// Clamped to the bitmap: x = 100 at scale 2 gives column 200, kept at 199.
		int px = Math.min(bitmap.getWidth() - 1, Math.max(0, (int) (x * scale)));
		// PDF y grows upward and bitmap rows grow downward, hence 100 - y; at scale 2, y = 75 is
		// row 50.
		int py = Math.min(bitmap.getHeight() - 1, Math.max(0, (int) ((100 - y) * scale)));
		return bitmap.getPixel(px, py);
	}

	private static byte[] build(String[] objects) {
		// /Size counts the free object 0 too, so four objects give /Size 5.
		return buildPdf(objects, "<< /Size " + (objects.length + 1) + " /Root 1 0 R >>");
	}

	/**
	 * A PDF with a cross-reference table; objects[k] is object k + 1.
	 */
	public static byte[] buildPdf(String[] objects, String trailer) {
		StringBuilder pdf = new StringBuilder("%PDF-1.5\n");
		int[] offsets = new int[objects.length + 1];
		for (int k = 0; k < objects.length; ++k) {
			// The offset is taken before the "n 0 obj" header, where an xref entry must point; a
			// char index is a byte offset only because all text is Latin-1.
			offsets[k + 1] = pdf.length();
			pdf.append(k + 1).append(" 0 obj\n").append(objects[k]).append("\nendobj\n");
		}
		int xref = pdf.length();
		// Every entry line is exactly 20 bytes, counting the space before the newline.
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int k = 1; k <= objects.length; ++k)
			pdf.append(String.format("%010d 00000 n \n", offsets[k]));
		pdf.append("trailer\n").append(trailer).append("\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
