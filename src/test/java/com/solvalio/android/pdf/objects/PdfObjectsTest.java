package com.solvalio.android.pdf.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.crypto.PdfCipher;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.path.XRefReader;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdf.util.PdfWriter;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The object model: serialisation, case-insensitive keys, text strings, references through a real file.
 */
public class PdfObjectsTest {

	private static String write(PdfValue obj) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PdfWriter w = new PdfWriter(bos);
		obj.writeStream(w, null, 0, 0);
		assertEquals(bos.size(), w.getPosition());
		return new String(bos.toByteArray(), "ISO-8859-1");
	}

	/** A small PDF with a correct xref table: catalog 1, pages 2, page 3. */
	private static byte[] smallPdf() throws Exception {
		String[] objs = {
			"<</Type /Catalog /Pages 2 0 R>>",
			"<</Type /Pages /Kids [3 0 R] /Count 1>>",
			"<</Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /T (\\376\\377\\000A)>>" };
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			sb.append(String.format("%010d 00000 n \n", off));
		sb.append("trailer\n<</Size ").append(objs.length + 1).append(" /Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes("ISO-8859-1");
	}

	@Test
	public void writesNestedObjects() throws Exception {
		PdfDictionary d = new PdfDictionary();
		PdfArray kids = new PdfArray();
		kids.add(new PdfInteger(1));
		kids.add(new PdfString("a(b)\\c\n"));
		kids.add(new PdfName("N x#/"));
		kids.add(new PdfNumber(3.5));
		kids.add(new PdfNumber(2.0));
		kids.add(new PdfNumber(-0.1f));
		kids.add(new PdfBoolean(true));
		kids.add(new PdfNull());
		d.put("Kids", kids);
		PdfString id = new PdfString(new byte[] { 0, (byte) 0xff, 0x10 });
		id.setFormat(PdfString.HEX);
		PdfDictionary inner = new PdfDictionary();
		inner.put("ID", id);
		d.put("Inner", inner);
		d.put("Type", new PdfName("Page"));
		d.put("Gone", new PdfNull());
		assertEquals("<</Type /Page /Inner <</ID <00FF10>>> /Kids [1 (a\\(b\\)\\\\c\\n) /N#20x#23#2F 3.5 2 -0.1 true null]>>", write(d));
		assertEquals("(\\001\\037\u0080)", write(new PdfString(new byte[] { 1, 0x1f, (byte) 0x80 })));
	}

	@Test
	public void keysFoundIgnoringCaseButKeptApart() throws Exception {
		PdfDictionary d = new PdfDictionary();
		d.put("DecodeParms", new PdfName("X"));
		assertTrue(d.get("decodeparms").isNamed("x"));
		assertEquals("DecodeParms", d.keys().nextElement());
		d.put("CA", new PdfNumber(0.5));
		d.put("ca", new PdfNumber(0.25));
		assertEquals(3, d.size());
		assertEquals(0.5, d.get("CA").doubleValue(), 0);
		assertEquals(0.25, d.get("ca").doubleValue(), 0);
		assertEquals("<</CA 0.5 /DecodeParms /X /ca 0.25>>", write(d));
		d.remove("decodeParms");
		assertNull(d.get("DecodeParms"));
	}

	@Test
	public void decodesTextStrings() {
		PdfString utf16 = new PdfString(new byte[] { (byte) 0xfe, (byte) 0xff, 0x04, 0x1f, 0, 'x' });
		assertEquals("\u041fx", utf16.getText());
		assertEquals("\u00fe\u00ff\u0004\u001f\u0000x", utf16.getString());
		assertEquals("\u2022\u20ac", new PdfString(new byte[] { (byte) 0x80, (byte) 0xa0 }).getText());
		// Text round-trips: Latin-1 as bytes, PDFDocEncoding when it fits, else UTF-16BE
		assertEquals(1, new PdfString("\u2022").getBytes().length);
		assertEquals("\u041f\u20ac", new PdfString("\u041f\u20ac").getTextValue());
		assertEquals(2, new PdfString("\u00fe\u0080").getBytes().length);
		assertTrue(new PdfString(new byte[] { (byte) 0x80 }).compareTo(new PdfString("a")) > 0);
	}

	@Test
	public void encodesStringsForHandWrittenOutput() throws Exception {
		// hex: the data are hex digits (a file ID as PDFDocument gives it)
		PdfString id = PdfString.encode("0a1B".getBytes(), true, true);
		assertEquals(2, id.getBytes().length);
		assertEquals("<0A1B>", write(id));
		assertEquals("0A1B", PdfString.encode("0a1B".getBytes(), false, true).toString());
		assertEquals("(a\\(b)", write(PdfString.encode("a(b".getBytes(), true, false)));
		assertEquals("a\\(b", PdfString.encode("a(b".getBytes(), false, false).toString());
	}

	@Test
	public void resolvesReferencesAndTracksEdits() throws Exception {
		XRefReader doc = new XRefReader(new InputStreamPDFSource(smallPdf()), null);
		PdfDictionary catalog = (PdfDictionary) doc.getTrailer().get("Root");
		assertTrue(catalog.get("type").isName("Catalog"));
		PdfDictionary pages = (PdfDictionary) catalog.get("Pages");
		assertEquals(new PdfReference(doc, 2, 0), catalog.getRaw("Pages"));
		assertEquals(1, pages.get("Count").intValue());
		PdfDictionary page = (PdfDictionary) ((PdfArray) pages.get("Kids")).get(0);
		assertSame(pages, page.get("Parent"));
		assertEquals("A", page.getString("T"));
		assertEquals(new PdfReference(doc, 3, 0), page.getReference());
		assertEquals(612, ((PdfArray) page.get("MediaBox")).get(2).intValue());

		Set refs = new HashSet();
		catalog.collectObjects(refs);
		assertEquals(2, refs.size());

		assertFalse(doc.isModified());
		((PdfArray) page.get("MediaBox")).set(2, new PdfNumber(595.5));
		assertTrue(doc.isModified());

		PdfDictionary annot = new PdfDictionary();
		PdfReference ref = page.putReference("Annot", annot);
		assertEquals(4, ref.getObjectNumber());
		assertSame(annot, page.get("annot"));
		assertEquals("4 0 R", write(page.getRaw("Annot")));

		// A stream put in a document's dictionary becomes an indirect object
		PdfStream contents = new PdfStream();
		contents.setData("q Q".getBytes("ISO-8859-1"));
		page.put("Contents", contents);
		assertTrue(page.getRaw("Contents") instanceof PdfReference);
		refs.clear();
		catalog.collectObjects(refs);
		assertEquals(4, refs.size());
	}

	@Test
	public void writesStreams() throws Exception {
		PdfStream stream = new PdfStream();
		stream.put("Type", new PdfName("XObject"));
		stream.setRawData("BT ET".getBytes("ISO-8859-1"));
		assertEquals("<</Type /XObject /Length 5>>\nstream\nBT ET\r\nendstream", write(stream));
		assertEquals("<</Type /XObject /Length 5>>", stream.toString());
		stream.setData("q 1 0 0 1 0 0 cm Q".getBytes("ISO-8859-1"));
		assertEquals("q 1 0 0 1 0 0 cm Q", stream.getContentText());
		assertTrue(stream.get("Filter").isName("FlateDecode"));
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** RC4 40-bit (R2) with user password "usr", as in PdfEncryptionTest. */
	private static PdfEncryption rc4Encryption() {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Filter", new PdfName("Standard"));
		dict.put("V", new PdfInteger(1));
		dict.put("R", new PdfInteger(2));
		dict.put("P", new PdfInteger(-64));
		dict.put("O", new PdfString(hex("0462807dd3b6d6aecc90f2491a9e85be7bf3674fe091ab1a0e8d8cbfdfd61704")));
		dict.put("U", new PdfString(hex("4e6dd93ebe3de09daa26b26a61727b80d38f8195c657cbfd35e96c78e709253c")));
		return new PdfEncryption(dict, new IPassword() {
			@Override
			public String getPassword() {
				return "usr";
			}
		}, hex("00112233445566778899aabbccddeeff"));
	}

	@Test
	public void encryptsStringsAndStreamsWhenWriting() throws Exception {
		PdfEncryption enc = rc4Encryption();
		PdfDictionary d = new PdfDictionary();
		d.put("T", new PdfString("Secret"));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		d.writeStream(new PdfWriter(bos), enc, 2, 0);
		String out = bos.toString("ISO-8859-1");
		assertTrue(out, out.matches("<</T <[0-9A-F]{12}>>>"));
		assertEquals("Secret", new String(enc.decrypt(2, 0, hex(out.substring(6, 18))), "ISO-8859-1"));
		assertEquals("Secret", d.getString("T")); // writing leaves the object as it was

		PdfStream stream = new PdfStream();
		stream.setRawData("BT ET".getBytes("ISO-8859-1"));
		bos.reset();
		stream.writeStream(new PdfWriter(bos), enc, 3, 0);
		byte[] written = bos.toByteArray();
		String head = "<</Length 5>>\nstream\n";
		assertEquals(head, new String(written, 0, head.length(), "ISO-8859-1"));
		byte[] data = java.util.Arrays.copyOfRange(written, head.length(), head.length() + 5);
		assertEquals("BT ET", new String(enc.getCipher().decrypt(3, 0, data), "ISO-8859-1"));

		// In place: the string now holds the encrypted bytes
		d.encryptInPlace(enc, 2, 0);
		assertEquals("Secret", new String(enc.decrypt(2, 0, ((PdfString) d.get("T")).getBytes()), "ISO-8859-1"));
	}

	@Test
	public void encryptsStreamDataInPlace() throws Exception {
		PdfCipher rc4 = new PdfCipher(PdfCipher.RC4, new byte[] { 1, 2, 3, 4, 5 });
		ByteSource src = new ByteSource("BT ET".getBytes("ISO-8859-1"));
		src.encryptInPlace(rc4, 7, 0);
		assertFalse("BT ET".equals(new String(src.readBytes(5), "ISO-8859-1")));
		assertEquals("BT ET", new String(rc4.decrypt(7, 0, src.readBytes(5)), "ISO-8859-1"));

		// data in the file, written twice: encrypted once
		FileStreamSource file = new FileStreamSource(new InputStreamPDFSource.MemoryContent("BT ET".getBytes("ISO-8859-1")), 0, 5, null, 7, 0);
		file.encryptInPlace(rc4, 7, 0);
		file.encryptInPlace(rc4, 7, 0);
		assertEquals("BT ET", new String(rc4.decrypt(7, 0, file.readBytes(5)), "ISO-8859-1"));
	}
}
