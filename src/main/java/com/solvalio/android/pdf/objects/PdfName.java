package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.path.CharClass;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A PDF name such as /Type. The value is kept without the slash and with #xx escapes already decoded.
 * Name tests (isNamed, matches...) ignore case, as the dictionary keys do.
 */
public class PdfName extends PdfObject {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	private final String name;

	public PdfName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String value() {
		return name;
	}

	@Override
	public String getText() {
		return name;
	}

	/** The bare name, without the slash. */
	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean isName(String other) {
		// Case is ignored here, while equals and isEqualTo are exact: /Type matches "type" but is
		// not equal to /type.
		return other != null && name.equalsIgnoreCase(other);
	}

	public boolean equalsName(String other) {
		return isName(other);
	}

	@Override
	public boolean isEqualTo(PdfValue other) {
		return other instanceof PdfName && ((PdfName) other).name.equals(name);
	}

	@Override
	public boolean equals(Object o) {
		// Exact comparison, consistent with hashCode on the exact name.
		return o instanceof PdfName && ((PdfName) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public void writeStream(PdfWriter writer, PdfEncryption enc, int objNum, int genNum) throws IOException, PDFException {
		writer.write(encode(name));
	}

	/**
	 * The PDF form of a name: "/" and the bytes, with #xx for delimiters, '#', and bytes outside 0x21..0x7E.
	 * Chars above 0xFF are written as UTF-8.
	 */
	public static String encode(String name) {
		byte[] bytes = toBytes(name);
		StringBuilder sb = new StringBuilder(bytes.length + 1);
		sb.append('/');
		for (byte b : bytes) {
			int c = b & 0xff;
			// Example: "A B" gives "/A#20B" and "a#b" gives "/a#23b".
			if (c < 0x21 || c > 0x7e || c == '#' || CharClass.isDelimiter(c)) {
				// High nibble, then low: byte 0x20 gives "#20".
				sb.append('#').append(HEX[c >> 4]).append(HEX[c & 15]);
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private static byte[] toBytes(String name) {
		// One char above 0xFF switches the whole name to UTF-8. Otherwise each char is a single
		// byte, so "é" alone gives "/#E9", but next to a wider char it becomes "#C3#A9".
		boolean wide = false;
		for (int i = 0; i < name.length(); i++)
			if (name.charAt(i) > 0xff)
				wide = true;
		if (wide)
			return name.getBytes(Charset.forName("UTF-8")); //$NON-NLS-1$
		byte[] bytes = new byte[name.length()];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) name.charAt(i);
		return bytes;
	}

	/** Write "/name" to a PDF writer. */
	public static void write(PdfWriter writer, String name) throws IOException {
		writer.write(encode(name));
	}

	/** Append "/name" to a content stream. */
	public static void writeName(PageContentWriter writer, String name) {
		writer.writeString(encode(name));
	}
}
