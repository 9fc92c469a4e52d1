package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.objects.PdfDictionary;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decodes LZWDecode data: codes of 9 to 12 bits, high bit first,
 * 256 clears the table and 257 ends the data.
 */
public class LzwInputStream extends DecodeStream {

	private static final int CLEAR = 256;
	private static final int EOD = 257;
	/**
	 * 12-bit codes give 4096 entries; after that the table stops growing until a clear.
	 */
	private static final int MAX_CODES = 4096;

	/**
	 * 1 if the code length grows one code early (the PDF default), 0 if not.
	 */
	private final int earlyChange;

	/**
	 * The table: each code is the string of its prefix code plus one byte.
	 */
	private final int[] prefix = new int[MAX_CODES];
	private final byte[] suffix = new byte[MAX_CODES];
	private final int[] length = new int[MAX_CODES];
	/**
	 * first holds each string's first byte, so a new entry needs no walk of the prefix chain.
	 */
	private final byte[] first = new byte[MAX_CODES];
	private int nextCode;
	private int codeLength;
	private int prevCode = -1;

	/**
	 * Bits read from the input and not yet used.
	 */
	private int bitBuffer;
	private int bitCount;
	private boolean done;

	/**
	 * The string of a code, waiting to be copied out.
	 */
	private byte[] pending = new byte[MAX_CODES];
	private int pendingPos;
	private int pendingEnd;

	/**
	 * Create an LZW decode stream (no predictor).
	 * @param stream The InputStream of encoded data.
	 * @param earlyChange Whether the code length grows one code early (/EarlyChange 1, the default).
	 */
	public LzwInputStream(InputStream stream, boolean earlyChange) {
		super(buffered(stream));
		this.earlyChange = earlyChange ? 1 : 0;
		// New codes start at 258, so the single-byte entries are never overwritten.
		for (int i = 0; i < 256; i++) {
			prefix[i] = -1;
			suffix[i] = (byte)i;
			first[i] = (byte)i;
			length[i] = 1;
		}
		clearTable();
	}

	/**
	 * Wrap a stream of LZW data, applying the EarlyChange and predictor decode parameters.
	 * @param stream The InputStream of encoded data.
	 * @param parms The decode parameters, may be null.
	 * @return A stream of the decoded data.
	 */
	public static InputStream wrap(InputStream stream, PdfDictionary parms) {
		boolean early = intParm(parms, "EarlyChange", 1) != 0; //$NON-NLS-1$
		return FlateDecoder.withPredictor(new LzwInputStream(stream, early), parms);
	}

	private void clearTable() {
		nextCode = 258;
		codeLength = 9;
		// With no previous code, the next one must be a literal and adds no entry.
		prevCode = -1;
	}

	/**
	 * Read the next code, or -1 at the end of the input.
	 */
	private int readCode() throws IOException {
		while (bitCount < codeLength) {
			int b = input.read();
			if (b < 0) {
				return -1;
			}
			// At most 19 live bits are needed, so bits shifted out of the int are already used.
			bitBuffer = (bitBuffer << 8) | b;
			bitCount += 8;
		}
		bitCount -= codeLength;
		// E.g. 9-bit codes with 16 bits buffered: the top 9 are returned and 7 remain.
		return (bitBuffer >>> bitCount) & ((1 << codeLength) - 1);
	}

	/**
	 * Put the string of a code into the pending buffer.
	 */
	private void expand(int code) {
		int len = length[code];
		for (int i = len - 1; i >= 0; i--) {
			pending[i] = suffix[code];
			code = prefix[code];
		}
		pendingPos = 0;
		pendingEnd = len;
	}

	@Override
	protected int decode(byte[] block) throws IOException {
		int pos = 0;
		while (pos < block.length) {
			if (pendingPos < pendingEnd) {
				int n = Math.min(block.length - pos, pendingEnd - pendingPos);
				System.arraycopy(pending, pendingPos, block, pos, n);
				pos += n;
				pendingPos += n;
				continue;
			}
			if (done) {
				break;
			}
			int code = readCode();
			if (code < 0 || code == EOD) {
				done = true;
				break;
			}
			if (code == CLEAR) {
				clearTable();
				continue;
			}
			if (prevCode < 0) {
				if (code > 255) {
					throw new IOException("Invalid LZW code " + code); //$NON-NLS-1$
				}
				expand(code);
			} else if (code < nextCode) {
				expand(code);
				addCode(prevCode, first[code]);
			} else if (code == nextCode) {
				addCode(prevCode, first[prevCode]);
				expand(code);
			} else {
				// Damaged data: keep what was decoded
				done = true;
				break;
			}
			prevCode = code;
		}
		return pos == 0 && done ? -1 : pos;
	}

	/**
	 * Add the string of a code plus one byte to the table and grow the code length when due.
	 */
	private void addCode(int code, byte b) {
		if (nextCode >= MAX_CODES) {
			return;
		}
		prefix[nextCode] = code;
		suffix[nextCode] = b;
		first[nextCode] = first[code];
		length[nextCode] = length[code] + 1;
		nextCode++;
		// EarlyChange 1 widens 9 to 10 bits when nextCode reaches 511, 0 at 512; never past 12.
		if (nextCode + earlyChange >= (1 << codeLength) && codeLength < 12) {
			codeLength++;
		}
	}
}
