package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.util.PdfWriter;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A PDF string: raw bytes, written as a literal (...) or hex <...> string. Text strings are PDFDocEncoding,
 * UTF-16BE with a FE FF mark, or (PDF 2.0) UTF-8 with EF BB BF.
 */
public class PdfString extends PdfObject implements Comparable<PdfString> {

	/** Formats, as in PdfValueUtils. */
	public static final int LITERAL = 0;
	public static final int HEX = 1;

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	/** PDFDocEncoding where it differs from Latin-1: 0x18-0x1F and 0x80-0xA0 (0 = undefined). */
	private static final char[] DOC_18 = { 0x02D8, 0x02C7, 0x02C6, 0x02D9, 0x02DD, 0x02DB, 0x02DA, 0x02DC };
	/**
	 * The index is the byte minus 0x80. The 0 at 0x9F marks the one undefined code; docByte only
	 * sees chars above 0xFF, so it never matches that entry.
	 */
	private static final char[] DOC_80 = { 0x2022, 0x2020, 0x2021, 0x2026, 0x2014, 0x2013, 0x0192, 0x2044,
			0x2039, 0x203A, 0x2212, 0x2030, 0x201E, 0x201C, 0x201D, 0x2018, 0x2019, 0x201A, 0x2122, 0xFB01,
			0xFB02, 0x0141, 0x0152, 0x0160, 0x0178, 0x017D, 0x0131, 0x0142, 0x0153, 0x0161, 0x017E, 0, 0x20AC };

	private byte[] bytes;
	private int format = LITERAL;
	/** Set by encode(): the text toString() gives. */
	private String display;

	/** A string of raw bytes. */
	public PdfString(byte[] bytes) {
		// Null becomes an empty string, so later code can use bytes without a check.
		this.bytes = bytes != null ? bytes : new byte[0];
	}

	/**
	 * A string from text: chars up to 0xFF are kept as bytes (so raw strings from getString() round-trip),
	 * other text is stored as PDFDocEncoding when it fits, else as UTF-16BE with a byte order mark.
	 */
	public PdfString(String text) {
		this.bytes = encodeText(text != null ? text : ""); //$NON-NLS-1$
	}

	public PdfString(byte[] bytes, int format) {
		this(bytes);
		// format only chooses how writeStream spells the bytes, never what they are.
		this.format = format;
	}

	/** Raw bytes (not a copy). */
	public byte[] getBytes() {
		return bytes;
	}

	/** Raw bytes as chars (0..255). */
	public String getString() {
		char[] chars = new char[bytes.length];
		// Masking keeps bytes 0x80-0xFF positive: 0xE9 gives U+00E9, not a negative char.
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) (bytes[i] & 0xff);
		return new String(chars);
	}

	/** Decoded text. */
	@Override
	public String getText() {
		return decodeText(bytes);
	}

	public String getTextValue() {
		return getText();
	}

	public int getFormat() {
		return format;
	}

	/** 0 literal, 1 hex (PdfValueUtils.LITERAL_FORMAT / HEX_FORMAT). */
	public void setFormat(int format) {
		this.format = format;
	}

	/** Replace the bytes (e.g. after decryption). */
	public void setBytes(byte[] bytes) {
		this.bytes = bytes != null ? bytes : new byte[0];
		// display was built from the old bytes; dropping it makes toString decode the new ones.
		display = null;
	}

	/** Byte-wise comparison, unsigned (name tree order). */
	public int compareTo(PdfString other) {
		byte[] b = other.bytes;
		int n = Math.min(bytes.length, b.length);
		for (int i = 0; i < n; i++) {
			// The compare is unsigned, so 0x80 sorts after 0x7F. A prefix sorts before the longer
			// string, e.g. (ab) before (abc).
			int d = (bytes[i] & 0xff) - (b[i] & 0xff);
			if (d != 0)
				return d;
		}
		return bytes.length - b.length;
	}

	/** Same bytes as another string (or as the target of a reference to one). */
	public boolean matches(PdfValue other) {
		// Only one reference level is followed; a reference that resolves to another reference
		// does not match.
		if (other instanceof PdfReference)
			other = other.resolve();
		return other instanceof PdfString && compareTo((PdfString) other) == 0;
	}

	/** Hex digits of the bytes, with the angle brackets when delimited. */
	public String toHexString(boolean delimited) {
		return toHex(bytes, delimited);
	}

	/**
	 * A string for writing by hand (FDF, XFDF). hex: data are hex digits (e.g. a file ID from
	 * PDFDocument.getFileOriginalID), the string holds the bytes they stand for and is written in hex; data that
	 * are not hex digits are taken as the bytes. Otherwise data are the bytes, written as a literal.
	 * delimited: toString() gives the PDF form with its delimiters, else the bare contents.
	 */
	public static PdfString encode(byte[] data, boolean delimited, boolean hex) {
		if (data == null)
			data = new byte[0];
		PdfString s = new PdfString(hex ? fromHexDigits(data) : data, hex ? HEX : LITERAL);
		String form = hex ? toHex(s.bytes, delimited) : toLiteral(s.bytes);
		// Without hex and delimiters the literal's parentheses are cut off but escapes stay:
		// (a\(b) shows as a\(b.
		s.display = hex || delimited ? form : form.substring(1, form.length() - 1);
		return s;
	}

	/** The bytes of hex digits (whitespace skipped, an odd last digit padded with 0); data itself if not hex. */
	private static byte[] fromHexDigits(byte[] data) {
		// The buffer has room for every byte being a digit. Whitespace makes the result shorter,
		// so it is trimmed to n bytes at the end.
		byte[] out = new byte[(data.length + 1) / 2];
		int n = 0;
		int high = -1;
		for (byte b : data) {
			int c = b & 0xff;
			if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f')
				continue;
			int d = Character.digit(c, 16);
			// Any non-hex char makes the whole input count as raw bytes, even after digits were
			// consumed.
			if (d < 0)
				return data;
			if (high < 0) {
				high = d;
			} else {
				out[n++] = (byte) (high << 4 | d);
				high = -1;
			}
		}
		// An odd digit count is padded: <ABC> gives the bytes AB C0.
		if (high >= 0)
			out[n++] = (byte) (high << 4);
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}

	@Override
	public String toString() {
		return display != null ? display : getText();
	}

	@Override
	public boolean isEqualTo(PdfValue other) {
		return other instanceof PdfString && compareTo((PdfString) other) == 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PdfString && compareTo((PdfString) o) == 0;
	}

	@Override
	public int hashCode() {
		// This hashes the same bytes that compareTo and equals look at, so equal strings hash
		// equally.
		return java.util.Arrays.hashCode(bytes);
	}

	@Override
	public PdfValue copy() {
		// The bytes are cloned, so the copy can be encrypted or replaced without touching this
		// one.
		PdfString s = new PdfString(bytes.clone(), format);
		s.display = display;
		return s;
	}

	/** Write the string; encrypted strings are written in hex. */
	@Override
	public void writeStream(PdfWriter writer, PdfEncryption enc, int objNum, int genNum) throws IOException, PDFException {
		if (enc != null) {
			// Ciphertext is arbitrary binary; hex keeps the written form plain ASCII whatever the
			// format.
			writer.write(toHex(encrypt(enc, objNum, genNum, bytes), true));
		} else {
			writer.write(format == HEX ? toHex(bytes, true) : toLiteral(bytes));
		}
	}

	/** Encrypt the bytes in place. */
	@Override
	public void encryptInPlace(PdfEncryption enc, int objNum, int genNum) throws PDFException {
		// After this call the bytes are ciphertext and getText no longer gives the text. A second
		// call encrypts again.
		if (enc != null)
			setBytes(encrypt(enc, objNum, genNum, bytes));
	}

	/** The literal form: ( ) and \ escaped, control chars as \n \r \t \b \f or octal. */
	public static String toLiteral(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length + 2);
		sb.append('(');
		for (byte b : data) {
			int c = b & 0xff;
			switch (c) {
			case '(': case ')': case '\\':
				sb.append('\\').append((char) c);
				break;
			case '\n':
				sb.append("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				sb.append("\\r"); //$NON-NLS-1$
				break;
			case '\t':
				sb.append("\\t"); //$NON-NLS-1$
				break;
			case '\b':
				sb.append("\\b"); //$NON-NLS-1$
				break;
			case '\f':
				sb.append("\\f"); //$NON-NLS-1$
				break;
			default:
				// Other control chars and DEL become three octal digits: 0x01 is \001 and 0x7F is
				// \177.
				if (c < 0x20 || c == 0x7f) {
					sb.append('\\').append((char) ('0' + (c >> 6))).append((char) ('0' + ((c >> 3) & 7))).append((char) ('0' + (c & 7)));
				} else {
					sb.append((char) c);
				}
			}
		}
		sb.append(')');
		return sb.toString();
	}

	public static String toHex(byte[] data, boolean delimited) {
		StringBuilder sb = new StringBuilder(data.length * 2 + 2);
		if (delimited)
			sb.append('<');
		// The shift keeps the sign bit, so & 15 is needed: byte 0xE9 gives E and 9.
		for (byte b : data)
			sb.append(HEX_DIGITS[(b >> 4) & 15]).append(HEX_DIGITS[b & 15]);
		if (delimited)
			sb.append('>');
		return sb.toString();
	}

	/** Decode a PDF text string. */
	public static String decodeText(byte[] b) {
		// A byte order mark is checked before PDFDocEncoding and is not part of the text.
		if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff)
			return new String(b, 2, b.length - 2, Charset.forName("UTF-16BE")); //$NON-NLS-1$
		if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf)
			return new String(b, 3, b.length - 3, Charset.forName("UTF-8")); //$NON-NLS-1$
		char[] chars = new char[b.length];
		for (int i = 0; i < b.length; i++)
			chars[i] = docChar(b[i] & 0xff);
		return new String(chars);
	}

	private static char docChar(int c) {
		// Codes 0x00-0x17 and 0xA1-0xFF map to the same Unicode value.
		if (c >= 0x18 && c <= 0x1f)
			return DOC_18[c - 0x18];
		if (c >= 0x80 && c <= 0xa0) {
			char u = DOC_80[c - 0x80];
			return u != 0 ? u : (char) c;
		}
		return (char) c;
	}

	/** Byte of PDFDocEncoding for a char, or -1. */
	private static int docByte(char u) {
		for (int i = 0; i < DOC_18.length; i++)
			if (DOC_18[i] == u)
				return 0x18 + i;
		for (int i = 0; i < DOC_80.length; i++)
			if (DOC_80[i] == u)
				return 0x80 + i;
		return -1;
	}

	/** Encode text as bytes; see PdfString(String). */
	public static byte[] encodeText(String text) {
		byte[] out = new byte[text.length()];
		for (int i = 0; i < out.length; i++) {
			char c = text.charAt(i);
			// Chars up to 0xFF are stored as the same byte, even where PDFDocEncoding gives that
			// byte another meaning. Only larger chars are looked up in the tables.
			int b = c <= 0xff ? c : docByte(c);
			// A single char outside both sets puts the whole text in UTF-16BE: "AΩ" gives FE FF 00
			// 41 03 A9.
			if (b < 0) {
				byte[] utf = text.getBytes(Charset.forName("UTF-16BE")); //$NON-NLS-1$
				byte[] withBom = new byte[utf.length + 2];
				withBom[0] = (byte) 0xfe;
				withBom[1] = (byte) 0xff;
				System.arraycopy(utf, 0, withBom, 2, utf.length);
				return withBom;
			}
			out[i] = (byte) b;
		}
		return out;
	}
}
