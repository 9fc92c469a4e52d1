package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfCipher;
import com.solvalio.android.pdf.source.PDFContent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The data of a stream that stays in the PDF file: read from the content at the data offset when
 * needed, and decrypted with the cipher of its object (null for none).
 */
public class FileStreamSource extends StreamSource {

	private final PDFContent content;
	private final long offset;
	private final int length;
	private final PdfCipher cipher;
	private final int objNum;
	private final int gen;

	/** The data once re-encrypted for writing (encryptInPlace); they replace the file data. */
	private byte[] replaced;

	/**
	 * @param length The length of the data in the file (used when the data are rewritten).
	 */
	public FileStreamSource(PDFContent content, long offset, int length, PdfCipher cipher, int objNum, int gen) {
		this.content = content;
		this.offset = offset;
		this.length = length;
		this.cipher = cipher;
		this.objNum = objNum;
		this.gen = gen;
	}

	public long getOffset() {
		return offset;
	}

	/**
	 * The raw bytes as they are in the file (still encrypted and filtered).
	 */
	private byte[] readRaw(int length) throws PDFException {
		// The read is clamped to what the file holds past the offset, never below 0: with a file
		// of 100 bytes, offset 90 and length 20, it reads 10.
		length = (int) Math.max(0, Math.min(length, content.length() - offset));
		byte[] data = new byte[length];
		try {
			int done = 0;
			while (done < length) {
				int n = content.read(offset + done, data, done, length - done);
				// On a short read the rest of the array stays zero.
				if (n <= 0)
					break;
				done += n;
			}
		} catch (IOException e) {
			throw new PDFException("Error reading stream data: " + e.getMessage(), e);
		}
		return data;
	}

	@Override
	public byte[] readBytes(int length) throws PDFException {
		// After encryptInPlace, the rewritten bytes replace the file data and are not decrypted.
		if (replaced != null)
			return replaced;
		byte[] data = readRaw(length);
		return cipher != null ? cipher.decrypt(objNum, gen, data) : data;
	}

	@Override
	public InputStream openStream(int length) throws PDFException {
		if (replaced != null)
			return new ByteArrayInputStream(replaced);
		// The range is clamped as in readRaw; the cipher wraps the stream to decrypt it as it is
		// read.
		InputStream in = new RangeStream(content, offset, Math.max(0, Math.min(length, content.length() - offset)));
		return cipher != null ? cipher.decrypt(objNum, gen, in) : in;
	}

	@Override
	public void encryptInPlace(PdfCipher writeCipher, int objNum, int gen) throws PDFException {
		// Without this reset, a second write would encrypt already-encrypted bytes.
		replaced = null; // encrypt the file data, not those of an earlier write
		// Uses the length given at construction, not a caller's.
		byte[] data = readBytes(length);
		// A null writeCipher stores the decrypted data as they are.
		replaced = writeCipher != null ? writeCipher.encrypt(objNum, gen, data) : data;
	}

	/**
	 * Reads a range of the content.
	 */
	private static class RangeStream extends InputStream {
		private final PDFContent content;
		private long pos;
		private final long end;

		RangeStream(PDFContent content, long start, long length) {
			this.content = content;
			this.pos = start;
			this.end = start + length;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			// The mask keeps a 0xFF byte from being read as -1, end of stream.
			return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			if (pos >= end)
				return -1;
			int n = content.read(pos, b, off, (int) Math.min(len, end - pos));
			if (n <= 0)
				return -1;
			pos += n;
			return n;
		}

		@Override
		public long skip(long n) {
			// Never skips past the end or backwards.
			long skipped = Math.max(0, Math.min(n, end - pos));
			pos += skipped;
			return skipped;
		}

		@Override
		public int available() {
			// Capped for ranges longer than an int.
			return (int) Math.min(Integer.MAX_VALUE, end - pos);
		}
	}
}
