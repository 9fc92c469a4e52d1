package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfValue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the decoding input streams. A subclass decodes one block at a time in {@link #decode(byte[])};
 * this class hands the decoded bytes out through the InputStream methods.
 */
public abstract class DecodeStream extends InputStream {

	/**
	 * Default size of a decoded block.
	 */
	protected static final int BLOCK_SIZE = 4096;

	/**
	 * The stream of encoded data.
	 */
	protected InputStream input;

	private byte[] block;
	private int pos;
	private int count;
	private boolean finished;

	/**
	 * Create a decode stream.
	 * @param input The stream of encoded data.
	 */
	public DecodeStream(InputStream input) {
		this(input, BLOCK_SIZE);
	}

	/**
	 * Create a decode stream with a given block size.
	 * @param input The stream of encoded data.
	 * @param blockSize The size of the blocks passed to decode (at least 5).
	 */
	protected DecodeStream(InputStream input, int blockSize) {
		this.input = input;
		// The block is at least 16 bytes, whatever size the subclass asks for.
		this.block = new byte[Math.max(blockSize, 16)];
	}

	/**
	 * Decode the next block of data.
	 * @param block The array to decode into.
	 * @return The number of bytes decoded into the block, or -1 at the end of the data.
	 * @throws IOException If the data cannot be read or is invalid.
	 */
	protected abstract int decode(byte[] block) throws IOException;

	/**
	 * Make sure there are decoded bytes in the block.
	 * @return false at the end of the data.
	 */
	private boolean fill() throws IOException {
		// A block of 0 bytes is not the end: decode again (each call consumes input)
		while (pos >= count) {
			if (finished) {
				return false;
			}
			int n = decode(block);
			if (n < 0) {
				finished = true;
				return false;
			}
			pos = 0;
			count = n;
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		if (!fill()) {
			return -1;
		}
		// Masking to 0..255 keeps a byte of 0xFF from being read as the end (-1).
		return block[pos++] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int total = 0;
		while (total < len) {
			if (!fill()) {
				break;
			}
			int n = Math.min(len - total, count - pos);
			System.arraycopy(block, pos, b, off + total, n);
			pos += n;
			total += n;
		}
		// -1 is returned only when nothing could be read. Otherwise this returns the bytes read so
		// far, even if fewer than asked.
		return total == 0 ? -1 : total;
	}

	@Override
	public int available() throws IOException {
		// This counts only bytes already decoded, so 0 does not mean the end of the data.
		return count - pos;
	}

	@Override
	public void close() throws IOException {
		// After close, every read returns -1.
		finished = true;
		pos = count = 0;
		if (input != null) {
			input.close();
		}
	}

	/**
	 * Buffer a stream that a decoder reads a byte at a time, unless it is cheap to read already.
	 * @param is The stream, may be null.
	 * @return The stream to read from.
	 */
	static InputStream buffered(InputStream is) {
		// These streams already hand out single bytes from memory.
		if (is == null || is instanceof ByteArrayInputStream || is instanceof BufferedInputStream || is instanceof DecodeStream) {
			return is;
		}
		return new BufferedInputStream(is);
	}

	/**
	 * Read the whole of a stream.
	 * @param is The stream to read.
	 * @return The bytes read.
	 * @throws IOException If the stream cannot be read.
	 */
	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// The loop stops on -1 and also on 0. DecodeStream.read never returns 0 for a non-empty
		// buffer.
		while ((n = is.read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Decode a whole array through a decode stream, turning read errors into PDFExceptions.
	 * @param is The decode stream over the encoded data.
	 * @param filter The filter name for the error message.
	 * @return The decoded data.
	 * @throws PDFException If the data is invalid.
	 */
	static byte[] decodeAll(InputStream is, String filter) throws PDFException {
		try {
			return readAll(is);
		} catch (IOException e) {
			// The message names the filter and includes the cause's message, and the cause is
			// kept.
			throw new PDFException("Error decoding " + filter + " data: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Read an integer decode parameter.
	 * @param parms The decode parameters, may be null.
	 * @param key The key.
	 * @param def The value used if the entry is missing or not a number.
	 * @return The value.
	 */
	static int intParm(PdfDictionary parms, String key, int def) {
		if (parms == null) {
			return def;
		}
		PdfValue value = parms.get(key);
		// A value of any other type gives the default.
		return value instanceof PdfNumber ? value.intValue() : def;
	}

	/**
	 * Read a boolean decode parameter.
	 * @param parms The decode parameters, may be null.
	 * @param key The key.
	 * @param def The value used if the entry is missing or not a boolean.
	 * @return The value.
	 */
	static boolean boolParm(PdfDictionary parms, String key, boolean def) {
		if (parms == null) {
			return def;
		}
		PdfValue value = parms.get(key);
		if (value instanceof PdfBoolean) {
			return ((PdfBoolean)value).booleanValue();
		}
		return def;
	}

	/**
	 * Whether a character is PDF whitespace.
	 */
	static boolean isWhitespace(int c) {
		// NUL also counts as whitespace here.
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
	}
}
