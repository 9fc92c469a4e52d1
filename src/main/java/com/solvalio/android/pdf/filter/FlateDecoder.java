package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * An InputStream that decodes FlateDecode (zlib/deflate) data and undoes a /Predictor
 * (TIFF 2, PNG 10-15) given in the decode parameters.
 * It is lenient: a missing zlib header or checksum is accepted, and data cut short
 * gives the bytes decoded so far.
 */
public class FlateDecoder extends DecodeStream {

	/**
	 * The inflated data, after the predictor.
	 */
	private final InputStream decoded;

	/**
	 * Create a Flate decode stream.
	 * @param stream The InputStream of encoded data.
	 * @param parms The decode parameters (Predictor, Colors, BitsPerComponent, Columns), may be null.
	 */
	public FlateDecoder(InputStream stream, PdfDictionary parms) {
		super(stream);
		decoded = withPredictor(new Inflate(stream), parms);
	}

	@Override
	protected int decode(byte[] block) throws IOException {
		return decoded.read(block, 0, block.length);
	}

	@Override
	public void close() throws IOException {
		decoded.close();
	}

	/**
	 * Decode an array of Flate data.
	 * @param data The encoded data.
	 * @param parms The decode parameters, may be null.
	 * @return The decoded data.
	 * @throws PDFException If the data is not valid Flate data.
	 */
	public static byte[] decode(byte[] data, PdfDictionary parms) throws PDFException {
		return decodeAll(new FlateDecoder(new ByteArrayInputStream(data), parms), "Flate"); //$NON-NLS-1$
	}

	/**
	 * Wrap a stream of decoded data to undo the predictor of the decode parameters.
	 * Used by the Flate and LZW filters.
	 * @param is The decoded data, still predicted.
	 * @param parms The decode parameters, may be null.
	 * @return The stream itself if there is no predictor, otherwise a stream of the original data.
	 */
	static InputStream withPredictor(InputStream is, PdfDictionary parms) {
		int predictor = intParm(parms, "Predictor", 1); //$NON-NLS-1$
		// Any predictor but 2 or 10 and above passes the data through unchanged.
		if (predictor != 2 && predictor < 10) {
			return is;
		}
		// Colors and Columns are kept at least 1 so a row is never empty.
		int colors = Math.max(1, intParm(parms, "Colors", 1)); //$NON-NLS-1$
		int bpc = intParm(parms, "BitsPerComponent", 8); //$NON-NLS-1$
		// Any other bit depth falls back to 8.
		if (bpc != 1 && bpc != 2 && bpc != 4 && bpc != 8 && bpc != 16) {
			bpc = 8;
		}
		int columns = Math.max(1, intParm(parms, "Columns", 1)); //$NON-NLS-1$
		return new Predictor(is, predictor == 2, colors, bpc, columns);
	}

	/**
	 * Inflates raw deflate data, skipping a zlib header if there is one.
	 */
	private static class Inflate extends DecodeStream {
		/**
		 * Nowrap mode inflates raw deflate only; the zlib header is skipped by hand in start() and
		 * the Adler-32 trailer is never checked.
		 */
		private final Inflater inflater = new Inflater(true);
		private final byte[] inBuf = new byte[BLOCK_SIZE];
		private boolean started;
		private boolean done;
		private long produced;

		Inflate(InputStream input) {
			super(input);
		}

		/**
		 * Read the first bytes and skip the zlib header if they are one.
		 * @return false if there is no data.
		 */
		private boolean start() throws IOException {
			started = true;
			int n = 0;
			// One lone byte is taken as raw deflate, with no header test.
			while (n < 2) {
				int r = input.read(inBuf, n, inBuf.length - n);
				if (r <= 0) {
					break;
				}
				n += r;
			}
			if (n == 0) {
				return false;
			}
			int skip = 0;
			if (n >= 2) {
				int cmf = inBuf[0] & 0xFF;
				int flg = inBuf[1] & 0xFF;
				// A zlib header has method 8, a window size code up to 7, and its two bytes as a
				// big-endian number divisible by 31; e.g. 0x78 0x9C is 30876 = 31 × 996.
				if ((cmf & 0x0F) == 8 && (cmf >> 4) <= 7 && ((cmf << 8) | flg) % 31 == 0) {
					// zlib header; a preset dictionary id (never used in PDF) is skipped too
					skip = (flg & 0x20) != 0 ? 6 : 2;
				}
			}
			// If only header bytes were read, no input is set and the first inflate asks for more.
			if (skip < n) {
				inflater.setInput(inBuf, skip, n - skip);
			}
			return true;
		}

		@Override
		protected int decode(byte[] block) throws IOException {
			if (done) {
				return -1;
			}
			try {
				if (!started && !start()) {
					return finish();
				}
				while (true) {
					int n = inflater.inflate(block);
					if (n > 0) {
						produced += n;
						return n;
					}
					// Needing a preset dictionary ends the output.
					if (inflater.finished() || inflater.needsDictionary()) {
						return finish();
					}
					if (inflater.needsInput()) {
						int r = input.read(inBuf, 0, inBuf.length);
						if (r <= 0) {
							// Data cut short: keep what was decoded
							return finish();
						}
						inflater.setInput(inBuf, 0, r);
					}
				}
			} catch (DataFormatException e) {
				finish();
				if (produced > 0) {
					// Damaged data after some output: keep the output
					return -1;
				}
				throw new IOException("Invalid Flate data: " + e.getMessage(), e); //$NON-NLS-1$
			}
		}

		/**
		 * Idempotent: Inflater.end runs once, and done stops any later inflate on the ended
		 * Inflater.
		 */
		private int finish() {
			if (!done) {
				done = true;
				inflater.end();
			}
			return -1;
		}

		@Override
		public void close() throws IOException {
			finish();
			super.close();
		}
	}

	/**
	 * Undoes a TIFF or PNG predictor, one row at a time.
	 */
	static class Predictor extends DecodeStream {
		private final boolean tiff;
		private final int colors;
		private final int bpc;
		private final int bpp;
		private final int columns;
		private final int rowLength;
		private byte[] row;
		private byte[] prev;
		private boolean done;

		Predictor(InputStream input, boolean tiff, int colors, int bpc, int columns) {
			// The block is at least one row long, since decode only copies whole rows into it.
			super(input, Math.max(BLOCK_SIZE, (int)Math.min(Integer.MAX_VALUE - 16, ((long)colors * bpc * columns + 7) / 8)));
			this.tiff = tiff;
			this.colors = colors;
			this.bpc = bpc;
			// Bytes per pixel, rounded up, at least 1: 3 colours at 16 bits give 6.
			this.bpp = Math.max(1, (colors * bpc + 7) / 8);
			this.columns = columns;
			// In long so large products do not overflow int; 3 colours, 8 bits, 100 columns give
			// 300 bytes.
			this.rowLength = (int)Math.min(Integer.MAX_VALUE - 16, ((long)colors * bpc * columns + 7) / 8);
			this.row = new byte[rowLength];
			// prev starts as zeros, the row above the first row for Up, Average and Paeth.
			this.prev = new byte[rowLength];
		}

		/**
		 * Read up to len bytes, fewer only at the end of the data.
		 */
		private int readFully(byte[] buf, int len) throws IOException {
			int n = 0;
			while (n < len) {
				int r = input.read(buf, n, len - n);
				if (r <= 0) {
					break;
				}
				n += r;
			}
			return n;
		}

		@Override
		protected int decode(byte[] block) throws IOException {
			int pos = 0;
			while (!done && pos + rowLength <= block.length) {
				int n;
				if (tiff) {
					n = readFully(row, rowLength);
					tiffRow(n);
				} else {
					// Each PNG row starts with its own filter type byte, whatever 10 to 15 was
					// given.
					int type = input.read();
					if (type < 0) {
						done = true;
						break;
					}
					n = readFully(row, rowLength);
					pngRow(type, n);
				}
				System.arraycopy(row, 0, block, pos, n);
				pos += n;
				// A short last row is still filtered and returned, then the data ends.
				if (n < rowLength) {
					done = true;
				}
				byte[] t = prev;
				prev = row;
				row = t;
			}
			return pos == 0 && done ? -1 : pos;
		}

		/**
		 * Undo a PNG filter on the first n bytes of the row.
		 */
		private void pngRow(int type, int n) {
			switch (type) {
				case 1: // Sub
					for (int i = bpp; i < n; i++) {
						// Byte addition wraps modulo 256, as the PNG filters require.
						row[i] += row[i - bpp];
					}
					break;
				case 2: // Up
					for (int i = 0; i < n; i++) {
						row[i] += prev[i];
					}
					break;
				case 3: // Average
					for (int i = 0; i < n; i++) {
						int left = i >= bpp ? row[i - bpp] & 0xFF : 0;
						// Unsigned and floored: left 200, up 101 gives 150.
						row[i] += (left + (prev[i] & 0xFF)) >> 1;
					}
					break;
				case 4: // Paeth
					for (int i = 0; i < n; i++) {
						int a = i >= bpp ? row[i - bpp] & 0xFF : 0;
						int b = prev[i] & 0xFF;
						int c = i >= bpp ? prev[i - bpp] & 0xFF : 0;
						int p = a + b - c;
						int pa = Math.abs(p - a);
						int pb = Math.abs(p - b);
						int pc = Math.abs(p - c);
						row[i] += (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
					}
					break;
				default: // 0 None; unknown types are taken as None
					break;
			}
		}

		/**
		 * Undo the TIFF predictor on the first n bytes of the row: each sample is a difference from the one before of the same colour.
		 */
		private void tiffRow(int n) {
			if (bpc == 8) {
				for (int i = colors; i < n; i++) {
					row[i] += row[i - colors];
				}
			} else if (bpc == 16) {
				for (int i = 2 * colors; i + 1 < n; i += 2) {
					// Big-endian 16-bit samples; the sum wraps, e.g. 0xFFFF + 0x0002 stores
					// 0x0001.
					int v = ((row[i] & 0xFF) << 8 | (row[i + 1] & 0xFF)) + ((row[i - 2 * colors] & 0xFF) << 8 | (row[i - 2 * colors + 1] & 0xFF));
					row[i] = (byte)(v >> 8);
					row[i + 1] = (byte)v;
				}
			} else {
				// 1, 2 or 4 bits: samples packed in the byte, high bits first
				int mask = (1 << bpc) - 1;
				int samples = (int)Math.min((long)colors * columns, n * 8L / bpc);
				int[] last = new int[colors];
				for (int s = 0; s < samples; s++) {
					int bit = s * bpc;
					// Packed high bits first: at 2 bits, sample 1 starts at bit 2 and shifts right
					// by 4.
					int shift = 8 - bpc - (bit & 7);
					int v = (row[bit >> 3] >> shift) & mask;
					int c = s % colors;
					if (s >= colors) {
						v = (v + last[c]) & mask;
					}
					last[c] = v;
					// Only this sample's bits are replaced; its neighbours in the byte are kept.
					row[bit >> 3] = (byte)((row[bit >> 3] & ~(mask << shift)) | (v << shift));
				}
			}
		}
	}
}
