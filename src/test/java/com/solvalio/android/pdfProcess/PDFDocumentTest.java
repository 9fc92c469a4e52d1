/*
 * Opens PDFs built in memory, and one copied to a temporary file, then checks page geometry,
 * layers, destinations, saving and content writing against hand-computed numbers. save writes the
 * whole document to a byte array that open reads back, so each saving test compares the document
 * before and after that round trip. buildCompressedPdf writes an object stream with an unfiltered
 * cross-reference stream, and buildEncryptedPdf derives RC4 keys with MD5 so the reader must
 * compute the same keys to read the strings and contents. dumpObjects renders objects as text with
 * sorted keys so two documents can be compared by string.
 */
package com.solvalio.android.pdfProcess;

import static com.solvalio.android.pdf.path.RenderSupport.buildPdf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.XObject;
import com.solvalio.android.pdfViewer.content.Destination;
import com.solvalio.android.pdfViewer.content.LayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * PDFDocument, PDFPage and Destinations on small PDFs made here: pages and their inherited
 * attributes, named and explicit destinations, saving (a full rewrite, also of object-stream and
 * encrypted files) then reopening, and content made with PageContentWriter.
 * Robolectric runs it because PageContentWriter needs android.graphics.Matrix; the rest is plain Java.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFDocumentTest {

	/**
	 * The raw content of object 4; the encrypted save test also checks that this text does not
	 * appear in plain form.
	 */
	private static final String CONTENT = "0 0 m 100 100 l S";

	/** Objects 1..11 of the test document. */
	private static final String[] OBJECTS = {
		"<< /Type /Catalog /Pages 2 0 R /Dests 8 0 R /Names << /Dests 9 0 R >>"
				+ " /OCProperties << /OCGs [12 0 R 13 0 R] /D << /Order [12 0 R 13 0 R] /OFF [13 0 R] /RBGroups [[12 0 R 13 0 R]] >> >> >>",
		"<< /Type /Pages /Kids [3 0 R 10 0 R] /Count 3 /MediaBox [0 0 612 792] /Rotate 90 >>",
		"<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << /ProcSet [/PDF] >> >>",
		stream("", CONTENT.getBytes()),
		"<< /Type /Page /Parent 10 0 R /MediaBox [0 0 200 300] /Rotate 180 >>",
		"<< /Type /Page /Parent 10 0 R /Rotate -90 >>",
		"<< /Title (Test document) /Producer (PDFDocumentTest) >>",
		"<< /Chap1 [5 0 R /XYZ 50 250 2] >>",
		"<< /Kids [11 0 R] >>",
		"<< /Type /Pages /Parent 2 0 R /Kids [5 0 R 6 0 R] /Count 2 /CropBox [10 20 300 400] >>",
		"<< /Limits [(intro) (sec2)] /Names [(intro) [3 0 R /Fit] (sec2) << /D [6 0 R /FitH 250] >>] >>",
		"<< /Type /OCG /Name (Layer A) >>",
		"<< /Type /OCG /Name (Layer B) >>",
	};
	/**
	 * Both /ID strings equal the ID bytes declared below.
	 */
	private static final String TRAILER = "<< /Size 14 /Root 1 0 R /Info 7 0 R /ID [<00112233445566778899aabbccddeeff> <00112233445566778899aabbccddeeff>] >>";

	// ---- opening, pages

	@Test
	public void pagesInheritBoxesAndRotation() throws Exception {
		PDFDocument doc = open(buildPdf(OBJECTS, TRAILER));
		assertEquals(3, doc.getPageCount());
		for (int k = 0; k < 3; ++k)
			assertEquals(k, doc.getPage(k).getPageIndex());

		// Page 0: media box and /Rotate 90 from the root node
		PDFPage p0 = doc.getPage(0);
		assertEquals(90, p0.getPageRotation());
		assertRect(0, 0, 612, 792, p0.getCropBox());
		assertEquals(612, p0.getDisplayWidth(), 0);
		assertEquals(792, p0.getDisplayHeight(), 0);
		assertEquals(0, p0.getDisplayX(), 0);
		assertEquals(0, p0.getDisplayY(), 0);
		// With rotation 90 the point (10, 20) becomes (20, 792 - 10).
		assertPoint(20, 782, p0.convPoint(10, 20));

		// Page 1: own media box and rotation, crop box of its node clipped to the media box
		PDFPage p1 = doc.getPage(1);
		assertEquals(180, p1.getPageRotation());
		// The node's crop box [10 20 300 400] cut to the media box [0 0 200 300] gives (10, 20,
		// 200, 300): width 200 - 10 = 190, height 300 - 20 = 280.
		assertRect(10, 20, 200, 300, p1.getCropBox());
		assertEquals(190, p1.getDisplayWidth(), 0);
		assertEquals(280, p1.getDisplayHeight(), 0);
		assertEquals(10, p1.getDisplayX(), 0);
		assertEquals(0, p1.getDisplayY(), 0);
		assertPoint(200, 280, p1.convPoint(0, 0));

		// Page 2: /Rotate -90 is 270; inherited media box, crop box of the node
		PDFPage p2 = doc.getPage(2);
		assertEquals(270, p2.getPageRotation());
		assertRect(10, 20, 300, 400, p2.getCropBox());
		// The crop box fits inside the inherited 612 by 792 media box, and 392 is 792 - 400, the
		// crop top measured from the media top.
		assertEquals(392, p2.getDisplayY(), 0);
		assertPoint(293, 397, p2.convPoint(5, 7));

		assertNotNull(doc.getPermissions());
		// The original ID is the first /ID string read as Latin-1 text.
		assertEquals(latin1(ID), doc.getFileOriginalID());
	}

	@Test
	public void opensFromAPathWithTheUserOrOwnerPassword() throws Exception {
		// AES-256 (qpdf): user password "user", owner "owner", forms and annotations not allowed
		File file = File.createTempFile("passwords", ".pdf");
		file.deleteOnExit();
		// FilePDFSource takes a path, so the resource is first copied to a temporary file.
		Files.copy(getClass().getResourceAsStream("/pdf/aes256-passwords.pdf"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

		PDFDocument user = new PDFDocument(new FilePDFSource(file.getPath()), password("user"));
		assertEquals(1, user.getPageCount());
		assertTrue(new String(((PdfStream) user.getPage(0).getPageDict().get("Contents")).getDecodedBytes()).contains("Tj"));
		// The user password opens the file but gives no owner rights and neither permission.
		assertTrue(!user.getPermissions().ownerPasswordEntered() && !user.getPermissions().isModifyAnnotsAllowed()
				&& !user.getPermissions().isFillFormFieldsAllowed());
		PDFDocument owner = new PDFDocument(new FilePDFSource(file.getPath()), password("owner"));
		assertTrue(owner.getPermissions().ownerPasswordEntered() && owner.getPermissions().isModifyAnnotsAllowed());
		try {
			new PDFDocument(new FilePDFSource(file.getPath()), password("wrong"));
			fail();
		} catch (PDFException expected) {
		}
	}

	private static IPassword password(final String text) {
		return new IPassword() {
			public String getPassword() {
				return text;
			}
		};
	}

	@Test
	public void layersFollowTheDefaultConfiguration() throws Exception {
		PDFDocument doc = open(buildPdf(OBJECTS, TRAILER));
		LayerManager layers = doc.getLayerManager();
		// /OFF [13 0 R] makes layer B start hidden.
		assertEquals(2, layers.getLayerCount());
		Layer a = layers.getLayer(0);
		Layer b = layers.getLayer(1);
		assertEquals("Layer A", a.getName());
		assertTrue(a.isVisible() && !b.isVisible());
		b.setVisible(true); // one radio-button group: A goes off
		assertTrue(!a.isVisible() && b.isVisible());
	}

	@Test
	public void openErrors() throws Exception {
		PDFDocument doc = open(buildPdf(OBJECTS, TRAILER));
		try {
			// Valid indexes are 0 to 2.
			doc.getPage(3);
			fail("page out of range");
		} catch (PDFException expected) {
		}
		String[] noRoot = { "<< /Type /Whatever >>" };
		try {
			// The trailer has no /Root and the single object is not a catalog, so opening has to
			// fail.
			open(buildPdf(noRoot, "<< /Size 2 >>"));
			fail("no catalog");
		} catch (PDFException expected) {
		}
	}

	// ---- destinations

	@Test
	public void resolvesNamedAndExplicitDestinations() throws Exception {
		PDFDocument doc = open(buildPdf(OBJECTS, TRAILER));
		Destinations dests = doc.getDestinations();

		// /Dests dictionary, by name: y is measured as ActionDictionaryUtil.addYCoordinate expects (rotation 180)
		Destination d = dests.resolveDest(new PdfName("Chap1"));
		assertEquals(1, d.getPage().getPageIndex());
		assertEquals(Destination.FIT_XYZ, d.getFitType());
		assertEquals(50, d.getX());
		// Chap1 targets page index 1, whose crop box bottom is 20, so 250 becomes 230.
		assertEquals(250 - 20, d.getY());
		assertEquals(2, d.getScale(), 0);

		// /Names /Dests tree, by string: an array and a dictionary with /D
		d = dests.resolveDest(new PdfString("intro"));
		assertEquals(0, d.getPage().getPageIndex());
		assertEquals(Destination.FIT_PAGE, d.getFitType());
		d = dests.resolveDest(new PdfString("sec2"));
		assertEquals(2, d.getPage().getPageIndex());
		assertEquals(Destination.FIT_H, d.getFitType());
		assertEquals(300 - 250, d.getY());

		// Explicit destination
		PdfArray explicit = new PdfArray();
		// An explicit destination names its page through the page dictionary's reference.
		explicit.add(doc.getPage(1).getPageDict().getReference());
		explicit.add(new PdfName("FitV"));
		explicit.add(new PdfInteger(30));
		d = dests.resolveDest(explicit);
		assertEquals(1, d.getPage().getPageIndex());
		assertEquals(Destination.FIT_V, d.getFitType());
		assertEquals(30, d.getX());

		// Unknown names and null give null rather than an exception.
		assertNull(dests.resolveDest(new PdfString("missing")));
		assertNull(dests.resolveDest(new PdfName("missing")));
		assertNull(dests.resolveDest(null));
	}

	// ---- saving

	@Test
	public void saveAndReopenKeepsObjectsAndChanges() throws Exception {
		PDFDocument doc = open(buildPdf(OBJECTS, TRAILER));
		// Index n holds object n as text; index 0 is a placeholder.
		List<String> before = dumpObjects(doc, 11);

		// Changes: a new entry, an array element, a new stream object
		doc.getCatalog().put("Lang", new PdfString("en"));
		((PdfArray) doc.getPage(1).getPageDict().get("MediaBox")).add(new PdfInteger(7));
		PdfStream extra = new PdfStream();
		extra.compressData("hello stream".getBytes());
		// createReference makes the new stream indirect so the save writes it as an object of its
		// own.
		doc.getCatalog().put("Extra", doc.createReference(extra));

		byte[] saved = save(doc);
		assertStartXRefPointsToTable(saved);

		PDFDocument copy = open(saved);
		List<String> after = dumpObjects(copy, 11);
		// Starts at 2 because the catalog, object 1, was changed.
		for (int n = 2; n <= 11; ++n) {
			if (n != 5)
				assertEquals("object " + n, before.get(n), after.get(n));
		}
		assertEquals(3, copy.getPageCount());
		for (int k = 0; k < 3; ++k) {
			assertEquals(doc.getPage(k).getPageRotation(), copy.getPage(k).getPageRotation());
			assertEquals(doc.getPage(k).getCropBox(), copy.getPage(k).getCropBox());
		}
		assertEquals("en", ((PdfString) copy.getCatalog().get("Lang")).getText());
		assertEquals(5, ((PdfArray) copy.getPage(1).getPageDict().get("MediaBox")).size());
		assertArrayEquals("hello stream".getBytes(), ((PdfStream) copy.getCatalog().get("Extra")).getDecodedBytes());
		assertArrayEquals(CONTENT.getBytes(), ((PdfStream) copy.getPage(0).getPageDict().get("Contents")).getDecodedBytes());
		assertEquals("Test document", ((PdfString) copy.getInfo().get("Title")).getText());
		assertEquals(doc.getFileOriginalID(), copy.getFileOriginalID());
		// The original ID is kept and the modified ID differs after a save.
		assertTrue(!doc.getFileModifiedID().equals(copy.getFileModifiedID()));
		assertEquals(0, copy.getDestinations().resolveDest(new PdfString("intro")).getPage().getPageIndex());
	}


	@Test
	public void objectStreamDocumentIsSavedWithATable() throws Exception {
		PDFDocument doc = open(buildCompressedPdf());
		assertEquals(1, doc.getPageCount());
		assertRect(0, 0, 100, 200, doc.getPage(0).getCropBox());

		byte[] saved = save(doc);
		assertStartXRefPointsToTable(saved);
		String text = latin1(saved);
		// The rewrite writes plain objects and a classic table, with no object or cross-reference
		// streams.
		assertTrue(!text.contains("/ObjStm") && !text.contains("/XRef"));
		PDFDocument copy = open(saved);
		assertEquals(1, copy.getPageCount());
		assertRect(0, 0, 100, 200, copy.getPage(0).getCropBox());
	}

	@Test
	public void encryptedDocumentIsSavedEncrypted() throws Exception {
		PDFDocument doc = open(buildEncryptedPdf());
		assertEquals("Secret title", ((PdfString) doc.getInfo().get("Title")).getText());
		doc.getInfo().put("Subject", new PdfString("Changed subject"));

		byte[] saved = save(doc);
		String text = latin1(saved);
		assertTrue(text.contains("/Encrypt"));
		// The old title, the new subject and the content must all be encrypted in the output.
		assertTrue(!text.contains("Secret title") && !text.contains("Changed subject") && !text.contains(CONTENT));

		PDFDocument copy = open(saved);
		assertEquals("Secret title", ((PdfString) copy.getInfo().get("Title")).getText());
		assertEquals("Changed subject", ((PdfString) copy.getInfo().get("Subject")).getText());
		assertArrayEquals(CONTENT.getBytes(), ((PdfStream) copy.getPage(0).getPageDict().get("Contents")).getDecodedBytes());
		assertEquals(doc.getFileOriginalID(), copy.getFileOriginalID());
	}

	// ---- content (android.graphics.Matrix: needs Robolectric)

	@Test
	public void contentWrittenWithPageContentWriterReadsBack() throws Exception {
		PDFDocument doc = open(buildPdf(OBJECTS, TRAILER));
		PDFPage page = doc.getPage(1);
		Matrix flip = new Matrix();
		// With this matrix y becomes 300 - y: the rectangle at y 20 and height 40 is written at
		// 300 - 20 - 40 = 240, and the point (1, 2) as (1, 298).
		flip.setTranslate(0, 300);
		PageContentWriter writer = new PageContentWriter(flip, page);
		PDFPaint paint = new PDFPaint();
		// Alpha 0x80 over red: rg gets 1 0 0, while alpha and the MULTIPLY blend mode go into the
		// graphics state GS1 checked at the end.
		paint.setFillColor(0x80ff0000);
		paint.setComposite(PDFPaint.Composite.MULTIPLY);
		writer.fillRect(paint, 10, 20, 30, 40);
		PDFPath path = new PDFPath(300);
		path.moveTo(1, 2);
		path.lineTo(3, 4);
		paint.setStyle(PDFPaint.Style.STROKE);
		writer.fillBytes(path.getBytes(), paint);
		// Even with an identity matrix, the writer's own translation shows up in the cm line as
		// 300.
		writer.drawXObject(new XObject("Img1"), null, new Matrix());
		byte[] written = writer.getDecodedBytes();
		// a copy writes into its own content, with the page, matrix and saved states of the original
		PageContentWriter other = (PageContentWriter) writer.copy();
		other.restoreState();
		other.fillRect(new PDFPaint(), 0, 0, 5, 5);
		assertArrayEquals(written, writer.getDecodedBytes());
		// The writer itself becomes the page's /Contents and is written out on save.
		page.getPageDict().put("Contents", writer);

		PDFDocument copy = open(save(doc));
		PDFPage copied = copy.getPage(1);
		String content = new String(((PdfStream) copied.getPageDict().get("Contents")).getDecodedBytes());
		assertEquals("q\n1.0 0.0 0.0 rg\n0.0 0.0 0.0 RG\n1.00 w\n/GS1 gs\n10.00 240.00 30.00 40.00 re f\n"
				+ "1 298 m\n3 296 l\nS\nq\n1.00  0.00  0.00  1.00  0.00  300.00  cm\n/Img1 Do\nQ\nQ\n", content);
		PdfDictionary gs = copied.getResources().findExtGStateDict("GS1");
		assertNotNull(gs);
		assertTrue(gs.get("BM").isName("Multiply"));
	}

	// ---- helpers

	private static PDFDocument open(byte[] pdf) throws Exception {
		return new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(pdf)), null);
	}

	private static byte[] save(PDFDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return out.toByteArray();
	}

	/**
	 * A stream object with these extra dictionary entries, its bytes as Latin-1 text.
	 */
	static String stream(String entries, byte[] data) {
		// Latin-1 gives one char per byte, so /Length, which is the data's byte count, also
		// matches the text, and encrypted bytes survive.
		return "<< " + entries + " /Length " + data.length + " >>\nstream\n" + latin1(data) + "\nendstream";
	}

	static String latin1(byte[] data) {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	/**
	 * PDF 1.5: three objects in an object stream, indexed by a cross-reference stream.
	 */
	private static byte[] buildCompressedPdf() {
		String[] bodies = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 100 200] >>",
			"<< /Type /Page /Parent 2 0 R >>",
		};
		StringBuilder header = new StringBuilder();
		StringBuilder data = new StringBuilder();
		for (int k = 0; k < bodies.length; ++k) {
			// Same header scheme as in XRefReaderTest: object number and offset relative to the
			// first body.
			header.append(k + 1).append(' ').append(data.length()).append(' ');
			data.append(bodies[k]).append('\n');
		}
		StringBuilder pdf = new StringBuilder("%PDF-1.5\n");
		// A char count of this builder is a valid byte offset, since all text stays below 256 and
		// is encoded as Latin-1 at the end.
		int objStm = pdf.length();
		pdf.append("4 0 obj\n").append(stream("/Type /ObjStm /N 3 /First " + header.length(), (header.toString() + data).getBytes()))
				.append("\nendobj\n");
		int xref = pdf.length();
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		// Widths [1 2 2] with no filter or predictor: each row is 5 plain big-endian bytes.
		int[][] rows = { { 0, 0, 0xffff }, { 2, 4, 0 }, { 2, 4, 1 }, { 2, 4, 2 }, { 1, objStm, 0 }, { 1, xref, 0 } };
		for (int[] row : rows) {
			entries.write(row[0]);
			// write(int) keeps the low 8 bits, so shifting by 8 and then writing the value gives
			// the high byte and then the low byte.
			entries.write(row[1] >> 8);
			entries.write(row[1]);
			entries.write(row[2] >> 8);
			entries.write(row[2]);
		}
		pdf.append("5 0 obj\n").append(stream("/Type /XRef /Size 6 /W [1 2 2] /Root 1 0 R", entries.toByteArray())).append("\nendobj\n");
		pdf.append("startxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static final byte[] ID = hex("00112233445566778899aabbccddeeff");
	private static final byte[] PAD = hex("28bf4e5e4e758a4164004e56fffa01082e2e00b6d0683e802f0ca9fe6453697a");

	/**
	 * A document encrypted with the standard handler, RC4 40 bits (V 1, R 2), empty user password.
	 */
	private static byte[] buildEncryptedPdf() throws Exception {
		// A 40-bit key is 5 bytes: /O is PAD encrypted with the first 5 bytes of the MD5 of PAD.
		byte[] o = rc4(Arrays.copyOf(md5(PAD), 5), PAD); // owner password "" too
		int p = -4;
		// The file key is the first 5 bytes of the MD5 of PAD, /O, /P as 4 little-endian bytes,
		// and the first ID.
		byte[] key = Arrays.copyOf(md5(PAD, o, new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) }, ID), 5);
		// With R 2, /U is PAD encrypted with the file key.
		byte[] u = rc4(key, PAD);
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 100 200] >>",
			"<< /Type /Page /Parent 2 0 R /Contents 4 0 R >>",
			stream("", rc4(objectKey(key, 4), CONTENT.getBytes())),
			"<< /Title <" + toHex(rc4(objectKey(key, 5), "Secret title".getBytes())) + "> >>",
			"<< /Filter /Standard /V 1 /R 2 /Length 40 /O <" + toHex(o) + "> /U <" + toHex(u) + "> /P " + p + " >>",
		};
		String id = "<" + toHex(ID) + ">";
		return buildPdf(objects, "<< /Size 7 /Root 1 0 R /Info 5 0 R /Encrypt 6 0 R /ID [" + id + " " + id + "] >>");
	}

	private static byte[] objectKey(byte[] key, int num) throws Exception {
		// The MD5 of the file key, the low 3 bytes of the object number and a 2-byte generation 0,
		// cut to key length + 5, i.e. 10 bytes.
		return Arrays.copyOf(md5(key, new byte[] { (byte) num, (byte) (num >> 8), (byte) (num >> 16), 0, 0 }), key.length + 5);
	}

	private static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] part : parts)
			md.update(part);
		return md.digest();
	}

	private static byte[] rc4(byte[] key, byte[] data) throws Exception {
		// RC4 is symmetric, so encrypt mode is all these builders need.
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return rc4.doFinal(data);
	}

	private static byte[] hex(String s) {
		// Two hex digits per byte, read with radix 16.
		byte[] b = new byte[s.length() / 2];
		for (int k = 0; k < b.length; ++k)
			b[k] = (byte) Integer.parseInt(s.substring(2 * k, 2 * k + 2), 16);
		return b;
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private static void assertStartXRefPointsToTable(byte[] pdf) {
		String text = latin1(pdf);
		int k = text.lastIndexOf("startxref");
		// Adding 9 skips "startxref"; the first number after it is the offset.
		int offset = Integer.parseInt(text.substring(k + 9).trim().split("\\s+")[0]);
		assertTrue(text.startsWith("xref", offset));
		assertTrue(text.startsWith("%PDF-1."));
		assertTrue(text.trim().endsWith("%%EOF"));
	}

	/**
	 * A text form of objects 1..count (index 0 unused), with sorted keys and references as "n g R".
	 */
	private static List<String> dumpObjects(PDFDocument doc, int count) {
		List<String> dump = new ArrayList<String>();
		dump.add("");
		for (int n = 1; n <= count; ++n)
			dump.add(dump(doc.resolveObject(new PdfReference(doc, n, 0))));
		return dump;
	}

	private static String dump(PdfValue obj) {
		// References are printed, not followed, so /Parent and /Kids cycles do not recurse.
		if (obj instanceof PdfReference)
			return ((PdfReference) obj).getObjectNumber() + " " + ((PdfReference) obj).getGeneration() + " R";
		if (obj instanceof PdfArray) {
			PdfArray a = (PdfArray) obj;
			StringBuilder sb = new StringBuilder("[");
			for (int k = 0; k < a.size(); ++k)
				sb.append(dump(a.getRaw(k))).append(' ');
			return sb.append(']').toString();
		}
		if (obj instanceof PdfDictionary) {
			PdfDictionary d = (PdfDictionary) obj;
			List<String> keys = new ArrayList<String>();
			for (Enumeration e = d.keys(); e.hasMoreElements();)
				keys.add((String) e.nextElement());
			Collections.sort(keys);
			StringBuilder sb = new StringBuilder("<<");
			for (String key : keys)
				sb.append('/').append(key).append(' ').append(dump(d.getRaw(key))).append(' ');
			sb.append(">>");
			if (obj instanceof PdfStream)
				sb.append(" stream ").append(new String(((PdfStream) obj).getDecodedBytes()));
			return sb.toString();
		}
		// Any other value prints as its class name and toString, and null prints as "null".
		return obj == null ? "null" : obj.getClass().getSimpleName() + ":" + obj;
	}

	private static void assertRect(float l, float t, float r, float b, RectF rect) {
		assertEquals(new RectF(l, t, r, b), rect);
	}

	private static void assertPoint(float x, float y, PointF p) {
		assertEquals(x, p.x, 0.001);
		assertEquals(y, p.y, 0.001);
	}
}
