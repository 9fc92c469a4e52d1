package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decodes RunLengthDecode data: a length byte 0-127 is followed by 1-128 literal bytes,
 * 129-255 by one byte repeated 257-length times, and 128 ends the data.
 */
public class RunLengthDecoder extends FilterInputStream {

	/**
	 * Create a run length decode stream.
	 * @param stream The InputStream of encoded data.
	 * @param strict Whether data that ends inside a run is an error (otherwise the run is cut short).
	 */
	public RunLengthDecoder(InputStream stream, boolean strict) {
		super(new Decoder(stream, strict));
	}

	/**
	 * Decode an array of run length data.
	 * @param data The encoded data.
	 * @return The decoded data.
	 * @throws PDFException If the data cannot be decoded.
	 */
	public static byte[] decode(byte[] data) throws PDFException {
		// Not strict: data cut inside a run keeps the bytes read so far.
		return DecodeStream.decodeAll(new Decoder(new ByteArrayInputStream(data), false), "RunLength"); //$NON-NLS-1$
	}

	private static class Decoder extends DecodeStream {
		private final boolean strict;
		private boolean ended;

		Decoder(InputStream stream, boolean strict) {
			super(buffered(stream));
			this.strict = strict;
		}

		@Override
		protected int decode(byte[] block) throws IOException {
			int pos = 0;
			// A run is at most 128 bytes
			while (!ended && pos <= block.length - 128) {
				int len = input.read();
				// 128 ends the data and nothing after it is read.
				if (len == -1 || len == 128) {
					ended = true;
				} else if (len < 128) {
					// 0 gives 1 literal byte, 127 gives 128.
					int n = len + 1;
					while (n > 0) {
						int r = input.read(block, pos, n);
						if (r <= 0) {
							truncated();
							break;
						}
						pos += r;
						n -= r;
					}
				} else {
					int b = input.read();
					if (b == -1) {
						truncated();
					} else {
						// 129 repeats the byte 128 times, 255 twice.
						for (int i = 257 - len; i > 0; i--) {
							block[pos++] = (byte)b;
						}
					}
				}
			}
			return pos == 0 && ended ? -1 : pos;
		}

		private void truncated() throws IOException {
			// ended is set first, so after a strict error later reads find the end.
			ended = true;
			if (strict) {
				throw new IOException("Run length data ends inside a run"); //$NON-NLS-1$
			}
		}
	}
}
