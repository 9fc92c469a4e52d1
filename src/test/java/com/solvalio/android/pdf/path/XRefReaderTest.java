/*
 * Tests XRefReader end to end on tiny PDFs that Builder writes byte by byte, recording each
 * object's offset as it goes, and that are then opened through InputStreamPDFSource with no
 * password. Builder's offsets map links obj/stream to xref: xref writes one entry per recorded
 * object and then empties the map, so each call lists only the objects written since the previous
 * one, which is what an incremental update needs. The helpers root, pageCount and object start
 * from the trailer's /Root or resolve a reference with generation 0. The two lexer tests drive
 * ObjectParser directly on a TokenSource over in-memory bytes.
 */
package com.solvalio.android.pdf.path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.objects.Operator;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.source.InputStreamPDFSource;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

/**
 * Opens small PDF files built in memory: classic tables, cross-reference and object streams, hybrid
 * files, incremental updates and damaged files; and FDF through PdfObjectParser.
 */
public class XRefReaderTest {

	/**
	 * These three bodies assume fixed numbers (catalog 1, pages 2, page 3, contents 4), and
	 * basicFile writes them under exactly those numbers.
	 */
	private static final String CATALOG = "<< /Type /Catalog /Pages 2 0 R >>";
	private static final String PAGES = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
	private static final String PAGE = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R >>";

	// ---- building files

	/** Writes objects, remembering their offsets, and classic xref sections. */
	private static class Builder {
		/**
		 * The buffer's size is the offset of the next byte written, which is why pos() can serve
		 * as an object's file offset.
		 */
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		/**
		 * Object number to offset; a TreeMap makes xref list the objects in increasing number.
		 */
		final Map<Integer, Integer> offsets = new TreeMap<Integer, Integer>();

		Builder(String header) {
			raw(header);
		}

		Builder raw(String s) {
			// ISO-8859-1 turns each char below 256 into one byte, so string length equals byte
			// count and the high characters of the header stay single bytes.
			return raw(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		}

		Builder raw(byte[] b) {
			out.write(b, 0, b.length);
			return this;
		}

		int pos() {
			return out.size();
		}

		Builder obj(int num, String body) {
			// The offset is taken before "n 0 obj" is written, because a table entry points at the
			// start of that line.
			offsets.put(num, pos());
			return raw(num + " 0 obj\n" + body + "\nendobj\n");
		}

		Builder stream(int num, String dict, byte[] data) {
			offsets.put(num, pos());
			// The data goes out as raw bytes, so deflated binary content passes unchanged between
			// "stream\n" and "\nendstream".
			raw(num + " 0 obj\n" + dict + "\nstream\n").raw(data);
			return raw("\nendstream\nendobj\n");
		}

		/** An xref section for the objects written since the last one; then trailer and startxref. */
		int xref(String trailer, int shift) {
			// The offset of the "xref" keyword, written after startxref and returned for a later
			// /Prev.
			int at = pos();
			// Subsection "0 1" holds only the head of the free list.
			raw("xref\n0 1\n0000000000 65535 f \n");
			for (Map.Entry<Integer, Integer> e : offsets.entrySet())
				raw(e.getKey() + " 1\n" + String.format("%010d 00000 n \n", e.getValue() + shift));
			// Emptying the map makes the next section list only later objects.
			offsets.clear();
			raw("trailer\n" + trailer + "\nstartxref\n" + at + "\n%%EOF\n");
			return at;
		}

		byte[] bytes() {
			return out.toByteArray();
		}
	}

	private static Builder basicFile() {
		// Object 5 holds 13, the byte count of "BT (Hi) Tj ET", and stream 4 takes its /Length
		// from it indirectly.
		return new Builder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n").obj(1, CATALOG).obj(2, PAGES).obj(3, PAGE)
				.stream(4, "<< /Length 5 0 R >>", "BT (Hi) Tj ET".getBytes()).obj(5, "13");
	}

	private static XRefReader open(byte[] pdf) throws Exception {
		return new XRefReader(new InputStreamPDFSource(pdf), null);
	}

	private static PdfDictionary root(XRefReader reader) {
		return (PdfDictionary) reader.getTrailer().get("Root");
	}

	private static int pageCount(XRefReader reader) {
		return ((PdfDictionary) root(reader).get("Pages")).get("Count").intValue();
	}

	private static PdfDictionary object(XRefReader reader, int num) {
		return (PdfDictionary) reader.resolveObject(new PdfReference(reader, num, 0));
	}

	/**
	 * DeflaterOutputStream writes zlib-format data, which is what /FlateDecode expects; close()
	 * finishes the compressed stream.
	 */
	private static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(bos);
		dos.write(data);
		dos.close();
		return bos.toByteArray();
	}

	// ---- the lexer

	@Test
	public void lexerReadsEveryKindOfToken() {
		// One token of each kind: #20 in a name, escaped parentheses, \n, octal \101 and a
		// backslash-newline continuation in a literal string, a hex string with an odd digit
		// count, a real written as -.5, integers with and without a sign, true, null, a keyword, a
		// comment, and the delimiters.
		String text = "/Na#20me (a\\(b\\)\\n\\101\\\ncd) <48 65 6c6> -.5 12 +3 true null obj % comment\n<< >> [ ] R";
		TokenSource in = new TokenSource(new InputStreamPDFSource.MemoryContent(text.getBytes()), 0);
		assertEquals("Na me", ((PdfName) ObjectParser.readToken(in)).getName());
		assertArrayEquals("a(b)\nAcd".getBytes(), ((PdfString) ObjectParser.readToken(in)).getBytes());
		// The hex string "6c6" has an odd digit count, so its last digit is taken as 6 followed by
		// 0, giving 0x60.
		assertArrayEquals(new byte[] { 'H', 'e', 'l', 0x60 }, ((PdfString) ObjectParser.readToken(in)).getBytes());
		PdfValue real = ObjectParser.readToken(in);
		assertTrue(real instanceof PdfNumber && !(real instanceof PdfInteger));
		assertEquals(-0.5, real.doubleValue(), 1e-9);
		assertTrue(ObjectParser.readToken(in) instanceof PdfInteger);
		assertEquals(3, ObjectParser.readToken(in).intValue());
		assertTrue(ObjectParser.readToken(in).booleanValue());
		// Consumes the null token without checking it.
		ObjectParser.readToken(in);
		for (String keyword : new String[] { "obj", "<<", ">>", "[", "]", "R" })
			assertTrue(keyword, ObjectParser.readToken(in).isKeyword(keyword));
		// EOF is a shared sentinel, compared by identity.
		assertTrue(ObjectParser.readToken(in) == ObjectParser.EOF);
	}

	@Test
	public void readObjectGivesBackWhatItReadAhead() {
		// "5 0 R" must come back as one reference, while "7 8" are two integers: readObject reads
		// ahead to look for R and has to give those tokens back; endobj comes back as an Operator,
		// then null at the end.
		byte[] text = "5 0 R 7 8 [1 2 0 R] << /A 1 >> endobj".getBytes();
		TokenSource in = new TokenSource(new InputStreamPDFSource.MemoryContent(text), 0);
		assertTrue(ObjectParser.readObject(in, null) instanceof PdfReference);
		assertEquals(7, ObjectParser.readObject(in, null).intValue());
		assertEquals(8, ObjectParser.readObject(in, null).intValue());
		PdfArray array = (PdfArray) ObjectParser.readObject(in, null);
		assertEquals(2, array.size());
		assertTrue(array.getRaw(1) instanceof PdfReference);
		assertEquals(1, ((PdfDictionary) ObjectParser.readObject(in, null)).get("A").intValue());
		assertTrue(ObjectParser.readObject(in, null) instanceof Operator);
		assertNull(ObjectParser.readObject(in, null));
	}

	// ---- files

	@Test
	public void classicTable() throws Exception {
		Builder b = basicFile();
		b.xref("<< /Size 6 /Root 1 0 R /ID [<0102> <0304>] >>", 0);
		XRefReader reader = open(b.bytes());
		assertEquals(4, reader.getMinorVersion());
		assertEquals(1, pageCount(reader));
		// getFileId gives the first string of /ID.
		assertArrayEquals(new byte[] { 1, 2 }, reader.getFileId().getBytes());
		PdfDictionary page = object(reader, 3);
		assertTrue(page.get("Type").isName("Page"));
		assertTrue(page.getReference() != null && page.getReference().getObjectNumber() == 3);
		// a stream whose /Length is an indirect object
		assertEquals("BT (Hi) Tj ET", new String(((PdfStream) page.get("Contents")).getDecodedBytes()));
		// Identity, not equality: the catalog resolved by number is the same instance the trailer
		// holds.
		assertTrue(object(reader, 1) == root(reader)); // loaded once
	}

	@Test
	public void xrefStreamAndObjectStream() throws Exception {
		// Objects 1 to 3 live only in the deflated object stream 4; the cross-reference stream 5
		// indexes them.
		Builder b = new Builder("%PDF-1.5\n");
		String[] objs = { CATALOG, PAGES, "<< /Type /Page /Parent 2 0 R /Annots [<< /T (x) >>] >>" };
		StringBuilder header = new StringBuilder(), body = new StringBuilder();
		for (int k = 0; k < objs.length; ++k) {
			// Header pairs are object number and offset relative to the first body, e.g. "1 0 2 34
			// ", because CATALOG plus its newline is 34 chars; /First is the header length.
			header.append(k + 1).append(' ').append(body.length()).append(' ');
			body.append(objs[k]).append('\n');
		}
		byte[] objStm = deflate((header.toString() + body).getBytes());
		b.stream(4, "<< /Type /ObjStm /N 3 /First " + header.length() + " /Filter /FlateDecode /Length " + objStm.length + " >>", objStm);

		// records: type (1 byte), field 2 (4 bytes), field 3 (2 bytes); PNG Up predictor (12)
		int xrefAt = b.pos();
		// Type 0 is the free entry, type 2 places objects 1 to 3 at indexes 0 to 2 of stream 4,
		// and type 1 gives file offsets; xrefAt is taken before stream 5 is written, so it is
		// stream 5's own offset.
		int[][] records = { { 0, 0, 65535 }, { 2, 4, 0 }, { 2, 4, 1 }, { 2, 4, 2 }, { 1, b.offsets.get(4), 0 }, { 1, xrefAt, 0 } };
		byte[] prev = new byte[7];
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		for (int[] r : records) {
			// Widths [1 4 2] give 7 big-endian columns per row.
			byte[] row = { (byte) r[0], (byte) (r[1] >> 24), (byte) (r[1] >> 16), (byte) (r[1] >> 8), (byte) r[1], (byte) (r[2] >> 8), (byte) r[2] };
			// Each row starts with PNG filter type 2 (Up).
			rows.write(2);
			for (int k = 0; k < 7; ++k)
				rows.write(row[k] - prev[k]);
			prev = row;
		}
		byte[] xref = deflate(rows.toByteArray());
		b.stream(5, "<< /Type /XRef /Size 6 /W [1 4 2] /Root 1 0 R /Filter /FlateDecode /DecodeParms << /Columns 7 /Predictor 12 >> /Length "
				+ xref.length + " >>", xref);
		// No classic trailer: startxref points at stream 5, whose dictionary serves as the
		// trailer, as the last assert checks.
		b.raw("startxref\n" + xrefAt + "\n%%EOF\n");

		XRefReader reader = open(b.bytes());
		assertEquals(1, pageCount(reader));
		PdfDictionary page = (PdfDictionary) ((PdfArray) ((PdfDictionary) root(reader).get("Pages")).get("Kids")).get(0);
		assertEquals("x", ((PdfString) ((PdfDictionary) ((PdfArray) page.get("Annots")).get(0)).get("T")).getText());
		assertTrue(reader.getTrailer() instanceof PdfStream);
	}

	@Test
	public void hybridFile() throws Exception {
		// objects 3 and 6 are only in the object stream 7, listed by the /XRefStm stream 8
		Builder b = new Builder("%PDF-1.5\n").obj(1, CATALOG).obj(2, PAGES);
		// Contents now points at 6, and the trailing space keeps the page apart from the next
		// object in the stream body.
		String page = PAGE.replace("4 0 R", "6 0 R") + " ";
		// Header pairs "3 0" and "6 <page length>": object 6 starts right after the page text.
		String h = "3 0 6 " + page.length() + " ", o = page + "<< /Length 0 >>";
		b.stream(7, "<< /Type /ObjStm /N 2 /First " + h.length() + " /Length " + (h + o).length() + " >>", (h + o).getBytes());
		int xrefStm = b.pos();
		// Widths [1 2 1]: type 2, stream 7 as two bytes, then index 0 or 1; /Index [3 1 6 1]
		// assigns the two rows to objects 3 and 6.
		byte[] rows = { 2, 0, 7, 0, 2, 0, 7, 1 };
		b.stream(8, "<< /Type /XRef /Size 9 /W [1 2 1] /Index [3 1 6 1] /Length 8 >>", rows);
		// Stream 8 is dropped from the classic table, so it is reached only through /XRefStm.
		b.offsets.remove(8);
		b.xref("<< /Size 9 /Root 1 0 R /XRefStm " + xrefStm + " >>", 0);

		XRefReader reader = open(b.bytes());
		assertEquals(1, pageCount(reader));
		assertTrue(object(reader, 3).get("Type").isName("Page"));
		assertNotNull(object(reader, 6));
	}

	@Test
	public void incrementalUpdate() throws Exception {
		Builder b = basicFile();
		// The first trailer already names /Info 6 0 R, although its table does not list object 6.
		int first = b.xref("<< /Size 6 /Root 1 0 R /Info 6 0 R >>", 0);
		b.obj(6, "<< /Title (old) >>"); // written after the table: only the update lists it
		// Object 3 is written again with /Rotate 90; the newer section's entry must win.
		b.obj(3, PAGE.replace(">>", " /Rotate 90 >>"));
		// Lists only objects 6 and 3, as the map was emptied, and chains back through /Prev.
		b.xref("<< /Size 7 /Root 1 0 R /Prev " + first + " /Info 6 0 R >>", 0);

		XRefReader reader = open(b.bytes());
		assertEquals(90, object(reader, 3).get("Rotate").intValue());
		assertEquals("old", ((PdfString) object(reader, 6).get("Title")).getText());
		assertEquals(13, reader.resolveObject(new PdfReference(reader, 5, 0)).intValue()); // from the first section
	}

	@Test
	public void wrongStartXRefIsRebuiltByScanning() throws Exception {
		Builder b = basicFile();
		b.xref("<< /Size 6 /Root 1 0 R >>", 0);
		String text = new String(b.bytes(), "ISO-8859-1");
		// Adding 10, the length of "startxref\n", puts at on the offset digits, which are replaced
		// by 77, an offset inside object 2 rather than at a table.
		int at = text.lastIndexOf("startxref\n") + 10;
		byte[] broken = (text.substring(0, at) + "77\n%%EOF\n").getBytes("ISO-8859-1");
		XRefReader reader = open(broken);
		assertEquals(1, pageCount(reader));
		assertEquals("BT (Hi) Tj ET", new String(((PdfStream) object(reader, 3).get("Contents")).getDecodedBytes()));
	}

	@Test
	public void wrongOffsetsAndMissingTrailerAreRebuilt() throws Exception {
		// every offset in the table is 3 bytes off: the catalog check fails and the file is scanned
		Builder b = basicFile();
		// Every listed offset is 3 bytes too large.
		b.xref("<< /Size 6 /Root 1 0 R >>", 3);
		assertEquals(1, pageCount(open(b.bytes())));

		// only the page is off: it is looked for in the file when it is loaded
		b = basicFile();
		// Only object 3's offset is moved, by 2, before the table is written.
		b.offsets.put(3, b.offsets.get(3) + 2);
		b.xref("<< /Size 6 /Root 1 0 R >>", 0);
		assertTrue(object(open(b.bytes()), 3).get("Type").isName("Page"));

		// no table, no trailer: the catalog is found by its /Type
		byte[] bare = basicFile().raw("%%EOF\n").bytes();
		assertEquals(1, pageCount(open(bare)));
	}

	@Test
	public void scannedChainOfXRefStreamsKeepsTheNewestEntry() throws Exception {
		// no startxref: the file is scanned; page 3 is in object stream 4, then updated into object stream 6
		Builder b = new Builder("%PDF-1.5\n").obj(1, CATALOG).obj(2, PAGES);
		int prev = 0;
		for (String page : new String[] { PAGE, PAGE.replace(">>", " /Rotate 90 >>") }) {
			// First round: object stream 4 with xref stream 5; second: 6 with 7; h is 4, the
			// length of the header "3 0 ".
			int stm = prev == 0 ? 4 : 6, h = "3 0 ".length();
			b.stream(stm, "<< /Type /ObjStm /N 1 /First " + h + " /Length " + (h + page.length()) + " >>", ("3 0 " + page).getBytes());
			int at = b.pos();
			// Each cross-reference stream has a single 4-byte row that puts object 3 at index 0 of
			// stream stm; the second one links back to the first through /Prev.
			b.stream(stm + 1, "<< /Type /XRef /Size 8 /W [1 2 1] /Index [3 1] /Root 1 0 R" + (prev > 0 ? " /Prev " + prev : "") + " /Length 4 >>",
					new byte[] { 2, 0, (byte) stm, 0 });
			prev = at;
		}
		// Without startxref both cross-reference streams are found by scanning, and the entry from
		// stream 6, with /Rotate 90, has to be the one kept.
		XRefReader reader = open(b.raw("%%EOF\n").bytes());
		assertEquals(90, object(reader, 3).get("Rotate").intValue());
	}

	@Test
	public void wrongStreamLengthIsFixedFromEndstream() throws Exception {
		// /Length 999 is far past the data, so the reader has to end the stream at endstream.
		Builder b = new Builder("%PDF-1.4\n").obj(1, CATALOG).obj(2, PAGES).obj(3, PAGE)
				.stream(4, "<< /Length 999 >>", "0 0 m 1 1 l S".getBytes());
		b.xref("<< /Size 5 /Root 1 0 R >>", 0);
		XRefReader reader = open(b.bytes());
		PdfStream contents = (PdfStream) object(reader, 3).get("Contents");
		assertEquals("0 0 m 1 1 l S", new String(contents.getDecodedBytes()));
	}

	@Test
	public void encryptedObjectStreams() throws Exception {
		// AES-128 (qpdf, empty user password): strings and streams are decrypted per object, the objects
		// inside the object stream are decrypted with the stream as a whole
		XRefReader reader = new XRefReader(new InputStreamPDFSource(getClass().getResourceAsStream("/pdf/aes128-objstm.pdf")),
				new IPassword() {
					public String getPassword() {
						return "";
					}
				});
		assertNotNull(reader.getDecrypter());
		assertEquals(1, pageCount(reader));
		assertEquals("Secret title", ((PdfDictionary) reader.getTrailer().get("Info")).get("Title").getText());
		PdfDictionary page = (PdfDictionary) ((PdfArray) ((PdfDictionary) root(reader).get("Pages")).get("Kids")).get(0);
		assertEquals("BT /F1 12 Tf 10 10 Td (Hello secret world) Tj ET", new String(((PdfStream) page.get("Contents")).getDecodedBytes()));
	}

	@Test
	public void fdfThroughPdfObjectParser() throws Exception {
		// No table: objects and trailer follow one another, and /V 3 0 R must resolve to (42).
		String fdf = "%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [<< /T (name) /V (John) >> << /T (age) /V 3 0 R >>] >> >>\nendobj\n"
				+ "3 0 obj\n(42)\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n";
		PdfDictionary trailer = new PdfObjectParser(new ByteArrayInputStream(fdf.getBytes())).parse();
		PdfArray fields = (PdfArray) ((PdfDictionary) ((PdfDictionary) trailer.get("Root")).get("FDF")).get("Fields");
		assertEquals(2, fields.size());
		assertEquals("name", ((PdfString) ((PdfDictionary) fields.getItem(0)).get("T")).getText());
		assertEquals("42", ((PdfString) ((PdfDictionary) fields.getItem(1)).get("V")).getText());
	}
}
