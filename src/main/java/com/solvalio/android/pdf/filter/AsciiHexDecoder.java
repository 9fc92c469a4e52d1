package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decodes ASCIIHexDecode data: pairs of hex digits, whitespace ignored,
 * '&gt;' ends the data, a final odd digit is followed by an implied 0.
 */
public class AsciiHexDecoder extends FilterInputStream {

	/**
	 * Create an ASCIIHex decode stream.
	 * @param stream The InputStream of encoded data.
	 */
	public AsciiHexDecoder(InputStream stream) {
		super(new Decoder(stream));
	}

	/**
	 * Decode an array of ASCIIHex data.
	 * @param data The encoded data.
	 * @return The decoded data.
	 * @throws PDFException If the data cannot be read.
	 */
	public static byte[] decode(byte[] data) throws PDFException {
		return DecodeStream.decodeAll(new Decoder(new ByteArrayInputStream(data)), "ASCIIHex"); //$NON-NLS-1$
	}

	private static class Decoder extends DecodeStream {
		private boolean ended;

		Decoder(InputStream stream) {
			// Decoding reads one byte at a time, so the input is buffered unless it is already
			// cheap to read.
			super(buffered(stream));
		}

		/**
		 * Value of a hex digit, or -1.
		 */
		private static int hexValue(int c) {
			if (c >= '0' && c <= '9') return c - '0';
			if (c >= 'a' && c <= 'f') return c - 'a' + 10;
			if (c >= 'A' && c <= 'F') return c - 'A' + 10;
			return -1;
		}

		@Override
		protected int decode(byte[] block) throws IOException {
			// Once '>' or the end of the input has been seen, the rest of the input is never read.
			if (ended) {
				return -1;
			}
			int pos = 0;
			int high = -1;
			while (pos < block.length) {
				int c = input.read();
				if (c == -1 || c == '>') {
					ended = true;
					break;
				}
				int v = hexValue(c);
				if (v < 0) {
					// Whitespace; other characters are not allowed but are skipped like whitespace
					continue;
				}
				if (high < 0) {
					high = v;
				} else {
					// The high digit comes first: "4F" gives 0x4F.
					block[pos++] = (byte)((high << 4) | v);
					high = -1;
				}
			}
			if (high >= 0) {
				if (ended) {
					// A lone last digit gets an implied 0: "A>" gives 0xA0.
					block[pos++] = (byte)(high << 4);
				} else {
					// Block is full only after a whole byte, so this cannot happen
					throw new IOException("ASCIIHex decoder out of step"); //$NON-NLS-1$
				}
			}
			// A block that got no bytes before the end returns 0, and the caller decodes again. -1
			// is returned only once the data has ended with nothing new.
			return pos == 0 && ended ? -1 : pos;
		}
	}
}
