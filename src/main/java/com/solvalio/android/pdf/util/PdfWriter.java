package com.solvalio.android.pdf.util;

import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes PDF syntax to an output stream and counts the bytes written, so that a saver can note xref offsets.
 * Strings are written one byte per char (the low 8 bits).
 */
public class PdfWriter extends OutputStream {

	private final OutputStream out;
	/**
	 * Counts the bytes passed to out, so that the saver can record each object's offset. The count
	 * is right only if every byte goes through this writer.
	 */
	private long position;

	public PdfWriter(OutputStream out) {
		this.out = out;
	}

	/** Number of bytes written so far (plus the start offset, see setPosition). */
	public long getPosition() {
		return position;
	}

	/** Set the count, e.g. when appending to a file that already holds bytes. */
	public void setPosition(long position) {
		this.position = position;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		position++;
	}

	@Override
	public void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}

	@Override
	public void write(byte[] data, int off, int len) throws IOException {
		out.write(data, off, len);
		position += len;
	}

	/** Write PDF syntax text, one byte per char. */
	public void write(String s) throws IOException {
		if (s == null)
			return;
		byte[] bytes = new byte[s.length()];
		for (int i = 0; i < bytes.length; i++) {
			char c = s.charAt(i);
			// Chars above 255 are written as '?'.
			bytes[i] = c < 256 ? (byte) c : (byte) '?';
		}
		write(bytes);
	}

	public void writeString(String s) throws IOException {
		write(s);
	}

	public void writeText(String s) throws IOException {
		write(s);
	}

	/** Write a string object in its PDF form, e.g. (abc) or <616263>. */
	public void write(PdfString s) throws IOException {
		// No encryption is passed, so the string is written in plain form.
		s.writeStream(this, null, 0, 0);
	}

	/** Write any direct object in its PDF form, without encryption. */
	public void writeObject(PdfValue obj) throws IOException {
		obj.writeStream(this, null, 0, 0);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		// Closing this writer also closes the wrapped stream.
		out.close();
	}
}
