package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decodes CCITTFaxDecode data: Group 3 one-dimensional (K = 0), Group 3 two-dimensional (K &gt; 0)
 * and Group 4 (K &lt; 0) coding, as in ITU-T T.4 and T.6.
 * The output is rows of packed 1-bit pixels, each row a whole number of bytes; 0 is black unless /BlackIs1 is true.
 * Damaged rows end the row; Group 3 data then resumes at the next EOL, Group 4 data ends.
 * If the number of rows is known (/Rows, or the image height) and the data ends early, the rest is white.
 */
public class CcittFaxDecoder extends DecodeStream {

	/**
	 * The colour value is also the parity of a change's index in a line: even indices are changes
	 * to black, odd ones changes to white.
	 */
	private static final int WHITE = 0;
	private static final int BLACK = 1;

	// Two-dimensional modes
	private static final int PASS = 10;
	private static final int HORIZONTAL = 11;

	/**
	 * Run length tables indexed by [code length][code]; -1 where there is no code.
	 */
	private static final int[][] WHITE_TABLE = new int[14][];
	/**
	 * Both tables have rows for code lengths 0 to 13. 13 bits is the longest run code, and row 0
	 * stays null.
	 */
	private static final int[][] BLACK_TABLE = new int[14][];
	/**
	 * Mode codes indexed by [code length][code]: -3..3 vertical, PASS, HORIZONTAL; -100 where there is no code.
	 */
	private static final int[][] MODE_TABLE = new int[8][];

	// Terminating codes 0-63 (T.4 tables 2 and 3)
	static final String[] WHITE_CODES = {
		"00110101", "000111", "0111", "1000", "1011", "1100", "1110", "1111", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"10011", "10100", "00111", "01000", "001000", "000011", "110100", "110101", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"101010", "101011", "0100111", "0001100", "0001000", "0010111", "0000011", "0000100", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"0101000", "0101011", "0010011", "0100100", "0011000", "00000010", "00000011", "00011010", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"00011011", "00010010", "00010011", "00010100", "00010101", "00010110", "00010111", "00101000", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"00101001", "00101010", "00101011", "00101100", "00101101", "00000100", "00000101", "00001010", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"00001011", "01010010", "01010011", "01010100", "01010101", "00100100", "00100101", "01011000", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"01011001", "01011010", "01011011", "01001010", "01001011", "00110010", "00110011", "00110100", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	};
	static final String[] BLACK_CODES = {
		"0000110111", "010", "11", "10", "011", "0011", "0010", "00011", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"000101", "000100", "0000100", "0000101", "0000111", "00000100", "00000111", "000011000", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"0000010111", "0000011000", "0000001000", "00001100111", "00001101000", "00001101100", "00000110111", "00000101000", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"00000010111", "00000011000", "000011001010", "000011001011", "000011001100", "000011001101", "000001101000", "000001101001", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"000001101010", "000001101011", "000011010010", "000011010011", "000011010100", "000011010101", "000011010110", "000011010111", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"000001101100", "000001101101", "000011011010", "000011011011", "000001010100", "000001010101", "000001010110", "000001010111", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"000001100100", "000001100101", "000001010010", "000001010011", "000000100100", "000000110111", "000000111000", "000000100111", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"000000101000", "000001011000", "000001011001", "000000101011", "000000101100", "000001011010", "000001100110", "000001100111", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	};
	// Make-up codes 64, 128 ... 1728
	static final String[] WHITE_MAKEUP = {
		"11011", "10010", "010111", "0110111", "00110110", "00110111", "01100100", "01100101", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"01101000", "01100111", "011001100", "011001101", "011010010", "011010011", "011010100", "011010101", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"011010110", "011010111", "011011000", "011011001", "011011010", "011011011", "010011000", "010011001", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"010011010", "011000", "010011011", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	};
	static final String[] BLACK_MAKEUP = {
		"0000001111", "000011001000", "000011001001", "000001011011", "000000110011", "000000110100", "000000110101", "0000001101100", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"0000001101101", "0000001001010", "0000001001011", "0000001001100", "0000001001101", "0000001110010", "0000001110011", "0000001110100", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"0000001110101", "0000001110110", "0000001110111", "0000001010010", "0000001010011", "0000001010100", "0000001010101", "0000001011010", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		"0000001011011", "0000001100100", "0000001100101", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	};
	// Extended make-up codes 1792, 1856 ... 2560, the same for both colours
	static final String[] EXTENDED_MAKEUP = {
		"00000001000", "00000001100", "00000001101", "000000010010", "000000010011", "000000010100", "000000010101", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		"000000010110", "000000010111", "000000011100", "000000011101", "000000011110", "000000011111", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	};

	static {
		buildRunTable(WHITE_TABLE, WHITE_CODES, WHITE_MAKEUP);
		buildRunTable(BLACK_TABLE, BLACK_CODES, BLACK_MAKEUP);
		for (int len = 1; len < MODE_TABLE.length; len++) {
			// Mode codes are at most 7 bits long. Row 0 stays null, and lookups start at length 1.
			MODE_TABLE[len] = new int[1 << len];
			java.util.Arrays.fill(MODE_TABLE[len], -100);
		}
		putMode("1", 0); //$NON-NLS-1$
		putMode("011", 1); //$NON-NLS-1$
		putMode("010", -1); //$NON-NLS-1$
		putMode("001", HORIZONTAL); //$NON-NLS-1$
		putMode("0001", PASS); //$NON-NLS-1$
		putMode("000011", 2); //$NON-NLS-1$
		putMode("000010", -2); //$NON-NLS-1$
		putMode("0000011", 3); //$NON-NLS-1$
		putMode("0000010", -3); //$NON-NLS-1$
	}

	private static void buildRunTable(int[][] table, String[] terminating, String[] makeup) {
		for (int len = 1; len < table.length; len++) {
			table[len] = new int[1 << len];
			java.util.Arrays.fill(table[len], -1);
		}
		for (int i = 0; i < terminating.length; i++) {
			putCode(table, terminating[i], i);
		}
		for (int i = 0; i < makeup.length; i++) {
			// Make-up i stands for (i + 1) * 64, so the 27 entries cover 64 to 1728.
			putCode(table, makeup[i], (i + 1) * 64);
		}
		for (int i = 0; i < EXTENDED_MAKEUP.length; i++) {
			// The 13 extended codes cover 1792 to 2560 and go into both tables.
			putCode(table, EXTENDED_MAKEUP[i], 1792 + i * 64);
		}
	}

	private static void putCode(int[][] table, String code, int value) {
		// parseInt drops leading zeros, so only the length tells "0111" apart from "111".
		table[code.length()][Integer.parseInt(code, 2)] = value;
	}

	private static void putMode(String code, int mode) {
		MODE_TABLE[code.length()][Integer.parseInt(code, 2)] = mode;
	}

	/**
	 * Marks a row that cannot be decoded.
	 */
	private static class DamagedRowException extends IOException {
		private static final long serialVersionUID = 1L;

		DamagedRowException(String message) {
			super(message);
		}
	}

	// Decode parameters
	private final int k;
	private final int columns;
	private final int rows;
	private final boolean byteAlign;
	private final boolean blackIs1;

	private final BitReader bits;

	/**
	 * Changing elements (pixel positions where the colour changes, the first from white to black)
	 * of the reference line and of the line being decoded, followed by sentinels equal to columns.
	 */
	private int[] refLine;
	private int[] codingLine;
	private int codingCount;

	private final int rowBytes;
	private int rowCount;
	private boolean ended;
	private boolean damaged;
	private int eolCount;

	/**
	 * Create a CCITT fax decode stream.
	 * @param stream The InputStream of encoded data.
	 * @param parms The decode parameters, may be null.
	 * @param width The image width, used when there is no /Columns (0 if unknown: 1728).
	 * @param height The image height, used when there is no /Rows (0 if unknown).
	 */
	public CcittFaxDecoder(InputStream stream, PdfDictionary parms, int width, int height) {
		// Each block holds at least one whole row.
		super(buffered(stream), rowSize(parms, width));
		k = intParm(parms, "K", 0); //$NON-NLS-1$
		columns = columns(parms, width);
		// A negative /Rows counts as 0, which means the row count is unknown.
		rows = Math.max(0, intParm(parms, "Rows", height)); //$NON-NLS-1$
		byteAlign = boolParm(parms, "EncodedByteAlign", false); //$NON-NLS-1$
		blackIs1 = boolParm(parms, "BlackIs1", false); //$NON-NLS-1$
		// EndOfLine and EndOfBlock need no switch: EOLs are accepted where they are, and the data ends at an
		// end of block pattern, at the end of the input or after Rows rows, whichever is first.
		bits = new BitReader(input);
		rowBytes = (columns + 7) / 8;
		// There is room for up to columns changes and the sentinels after them. addChange keeps
		// changes strictly increasing and below columns.
		refLine = new int[columns + 5];
		codingLine = new int[columns + 5];
		// The row above the first is white
		setSentinels(refLine, 0);
	}

	private static int columns(PdfDictionary parms, int width) {
		// A width of 0 or less falls back to 1728, and so does a /Columns of 0 or less.
		int c = intParm(parms, "Columns", width > 0 ? width : 1728); //$NON-NLS-1$
		return c > 0 ? c : 1728;
	}

	private static int rowSize(PdfDictionary parms, int width) {
		return Math.max(BLOCK_SIZE, (columns(parms, width) + 7) / 8);
	}

	/**
	 * Wrap a stream of CCITT fax data.
	 * @param stream The InputStream of encoded data.
	 * @param parms The decode parameters, may be null.
	 * @param width The image width, used when there is no /Columns.
	 * @param height The image height, used when there is no /Rows.
	 * @return A stream of decoded rows.
	 */
	public static InputStream wrap(InputStream stream, PdfDictionary parms, int width, int height) {
		return new CcittFaxDecoder(stream, parms, width, height);
	}

	/**
	 * Decode an array of CCITT fax data.
	 * @param data The encoded data.
	 * @param parms The decode parameters, may be null.
	 * @param width The image width, used when there is no /Columns.
	 * @param height The image height, used when there is no /Rows.
	 * @return The decoded rows.
	 * @throws PDFException If the data cannot be read.
	 */
	public static byte[] decode(byte[] data, PdfDictionary parms, int width, int height) throws PDFException {
		return decodeAll(new CcittFaxDecoder(new ByteArrayInputStream(data), parms, width, height), "CCITTFax"); //$NON-NLS-1$
	}

	@Override
	protected int decode(byte[] block) throws IOException {
		int pos = 0;
		// Only whole rows go into a block, so a row is never split between blocks.
		while (pos + rowBytes <= block.length) {
			// With rows 0 the count is unknown, and decoding runs until the data ends.
			if (rows > 0 && rowCount >= rows) {
				break;
			}
			if (!ended) {
				decodeRow();
			}
			if (ended) {
				// Out of data: white rows up to the known row count
				if (rows == 0) {
					break;
				}
				// With no changes, the row is written all white.
				codingCount = 0;
			}
			writeRow(block, pos);
			pos += rowBytes;
			rowCount++;
			// The finished row becomes the reference for the next row. The old reference array is
			// reused and overwritten.
			int[] t = refLine;
			refLine = codingLine;
			codingLine = t;
			// Sentinels right after the last change end the scans in decode2D.
			setSentinels(refLine, codingCount);
		}
		// -1 is returned only when no row fit. Since a block always holds a row, that means the
		// end of the data.
		return pos == 0 ? -1 : pos;
	}

	private void setSentinels(int[] line, int count) {
		for (int i = count; i < count + 4 && i < line.length; i++) {
			line[i] = columns;
		}
	}

	/**
	 * Decode one row into codingLine, or set ended.
	 */
	private void decodeRow() throws IOException {
		codingCount = 0;
		if (!startRow()) {
			ended = true;
			return;
		}
		// K < 0: every row is two-dimensional. K = 0: every row is one-dimensional. K > 0: a tag
		// bit per row chooses, 1 for one-dimensional and 0 for two-dimensional.
		boolean twoD = k < 0;
		if (k > 0) {
			// If no bit is left for the tag, the data ends.
			if (bits.available() < 1) {
				ended = true;
				return;
			}
			twoD = bits.read(1) == 0;
		}
		try {
			if (twoD) {
				decode2D();
			} else {
				decode1D();
			}
		} catch (DamagedRowException e) {
			// Keep the row as far as it was decoded; startRow looks for the next EOL (Group 3) or ends (Group 4)
			damaged = true;
		}
	}

	/**
	 * Handle what comes before a row: fill bits, EOL, byte alignment, the end of block.
	 * @return false at the end of the data.
	 */
	private boolean startRow() throws IOException {
		boolean eol = false;
		if (damaged) {
			damaged = false;
			// Group 4 has no EOLs to resume at, so a damaged row ends the data.
			if (k < 0) {
				return false;
			}
			// Skip to the next EOL
			while (true) {
				int z = bits.peekZeros();
				// Only zeros are left, so no EOL can follow.
				if (bits.available() <= z) {
					return false;
				}
				// Eleven or more zeros followed by a 1 is an EOL, with any fill bits before it.
				if (z >= 11) {
					skipEol();
					eol = true;
					break;
				}
				// There are too few zeros for an EOL: drop them and the 1 after them, and keep
				// looking.
				bits.skip(z + 1);
			}
		} else {
			int z = bits.peekZeros();
			if (bits.available() <= z) {
				// Only zeros (or nothing) left
				return false;
			}
			if (z >= 11) {
				eol = true;
				// A window full of zeros (z == MAX_PEEK) is taken as an EOL without this check.
				if (byteAlign && z < BitReader.MAX_PEEK) {
					// Data that starts on a byte boundary may begin with several 0 bits: an EOL
					// ends on a byte boundary (or one bit before it, before a K > 0 tag bit)
					long p = bits.position();
					// These are the bits up to the next byte boundary, for example 7 at position
					// 1.
					int r = (int)((8 - p % 8) % 8);
					// Example: at position 1 with 11 zeros, 7 are padding and 4 remain, and the 1
					// ends at bit 13, so this is not an EOL.
					eol = z - r >= 8 || (p + z + 1) % 8 == 0 || (k > 0 && (p + z + 2) % 8 == 0);
				}
				if (eol) {
					skipEol();
				}
			}
			// The recursive call goes through the damaged branch, which never recurses again.
			if (!eol && k >= 0 && eolCount > 1) {
				// Group 3 rows with EOLs: a row without one follows a damaged row
				damaged = true;
				return startRow();
			}
			// Rows without an EOL start on a byte boundary.
			if (!eol && byteAlign) {
				bits.align();
			}
		}
		if (eol) {
			eolCount++;
			// An EOL straight after an EOL is the end of block (Group 4) or return to control (Group 3,
			// where K > 0 puts a tag bit after each EOL)
			if (k > 0 ? (bits.peek(13) & 0xFFF) == 1 : bits.peekZeros() >= 11) {
				return false;
			}
		}
		// A row needs at least one bit after what was skipped.
		return bits.available() > 0;
	}

	/**
	 * Skip fill bits and the EOL that follows them.
	 */
	private void skipEol() throws IOException {
		int z;
		// Fill longer than the window is skipped in pieces. z == MAX_PEEK means every bit seen is
		// a zero.
		while ((z = bits.peekZeros()) == BitReader.MAX_PEEK) {
			bits.skip(z);
		}
		// This skips the zeros and the 1 that closes the EOL.
		bits.skip(z + 1);
	}

	/**
	 * Add a changing element to the coding line. A change at the same place as the last one cancels it.
	 */
	private void addChange(int pos) {
		// A change past the row end is clipped. A change at columns is not stored, because the row
		// end already closes the last run.
		if (pos > columns) {
			pos = columns;
		}
		// Changes stay strictly increasing. For example, a change at 5 followed by another at 5
		// leaves none: a run of 0 pixels.
		if (codingCount > 0 && pos <= codingLine[codingCount - 1]) {
			// A zero length run (or an invalid backward step): the two changes cancel
			codingCount--;
		} else if (pos < columns) {
			codingLine[codingCount++] = pos;
		}
	}

	/**
	 * Decode a one-dimensional (Modified Huffman) row.
	 */
	private void decode1D() throws IOException {
		int a0 = 0;
		int color = WHITE;
		while (a0 < columns) {
			int run = readRun(color);
			a0 += run;
			// A run reaching the row end adds no change, and the row then ends.
			if (a0 < columns) {
				addChange(a0);
			}
			color ^= 1;
		}
	}

	/**
	 * Decode a two-dimensional row against the reference line.
	 */
	private void decode2D() throws IOException {
		// -1 is the imaginary white pixel before the row, so b1 may be at 0.
		int a0 = -1;
		int color = WHITE;
		int bi = 0;
		while (a0 < columns) {
			// b1: the first change on the reference line right of a0 to the colour opposite to a0's
			int i = Math.max(0, bi - 1);
			if ((i & 1) != color) {
				i++;
			}
			// The sentinels stop the scan, and b2 may be read from the sentinel after b1.
			while (refLine[i] <= a0 && refLine[i] < columns) {
				i += 2;
			}
			bi = i;
			int b1 = refLine[i];
			int b2 = refLine[i + 1];
			int mode = readMode();
			if (mode == PASS) {
				// Pass mode adds no change: a0 moves under b2 and the colour stays.
				a0 = b2;
			} else if (mode == HORIZONTAL) {
				// At the row start a0 is -1, so the first run begins at 0.
				int start = Math.max(a0, 0);
				int a1 = start + readRun(color);
				int a2 = a1 + readRun(color ^ 1);
				addChange(a1);
				addChange(a2);
				// Horizontal mode codes two runs, so the colour after them is unchanged.
				a0 = Math.min(a2, columns);
			} else {
				// In vertical mode, a1 is b1 moved by -3 to 3 and kept between max(a0, 0) and
				// columns. For example, b1 = 10 with mode -2 gives 8.
				int a1 = b1 + mode;
				a1 = Math.max(a1, Math.max(a0, 0));
				a1 = Math.min(a1, columns);
				addChange(a1);
				a0 = a1;
				color ^= 1;
			}
		}
	}

	/**
	 * Read a run length: make-up codes followed by a terminating code.
	 */
	private int readRun(int color) throws IOException {
		int[][] table = color == WHITE ? WHITE_TABLE : BLACK_TABLE;
		int total = 0;
		while (true) {
			// The shortest run codes are 2 bits. Bits past the end of the data are never matched,
			// so padding zeros cannot form a code.
			int code = bits.peek(13);
			int avail = bits.available();
			int run = -1;
			int len = 2;
			// The codes form a prefix code, so the first length that matches is the code.
			for (; len <= 13 && len <= avail; len++) {
				run = table[len][code >>> (13 - len)];
				if (run >= 0) {
					break;
				}
			}
			if (run < 0) {
				throw new DamagedRowException("Invalid CCITT run code"); //$NON-NLS-1$
			}
			bits.skip(len);
			total += run;
			// Make-up codes are 64 or more, and more codes follow them. A terminating code under
			// 64 ends the run. For example, white "10010" (128) then "1100" (5) gives 133.
			if (run < 64) {
				return total;
			}
		}
	}

	/**
	 * Read a two-dimensional mode code.
	 */
	private int readMode() throws IOException {
		// The 7 bits are matched from the shortest prefix up.
		int code = bits.peek(7);
		int avail = bits.available();
		for (int len = 1; len <= 7 && len <= avail; len++) {
			int mode = MODE_TABLE[len][code >>> (7 - len)];
			if (mode != -100) {
				bits.skip(len);
				return mode;
			}
		}
		// An EOL, an extension (uncompressed mode, not supported) or damage
		throw new DamagedRowException("Invalid CCITT mode code"); //$NON-NLS-1$
	}

	/**
	 * Write the coding line as packed pixels.
	 */
	private void writeRow(byte[] block, int off) {
		// Black bits are 1 only when BlackIs1 is true, so otherwise a white byte is 0xFF.
		byte white = (byte)(blackIs1 ? 0x00 : 0xFF);
		java.util.Arrays.fill(block, off, off + rowBytes, white);
		// Changes pair up as black runs from start up to end. An odd count leaves the last black
		// run open to the row end.
		for (int i = 0; i < codingCount; i += 2) {
			int start = codingLine[i];
			int end = i + 1 < codingCount ? codingLine[i + 1] : columns;
			// Partial first byte, whole bytes, partial last byte
			while (start < end && (start & 7) != 0) {
				setBlack(block, off, start++);
			}
			while (start + 8 <= end) {
				// ~white is a whole black byte.
				block[off + (start >> 3)] = (byte)~white;
				start += 8;
			}
			while (start < end) {
				setBlack(block, off, start++);
			}
		}
	}

	private void setBlack(byte[] block, int off, int x) {
		// Pixel 0 is the high bit. For example, x = 10 lands in byte 1 with mask 0x20.
		int mask = 0x80 >> (x & 7);
		if (blackIs1) {
			block[off + (x >> 3)] |= mask;
		} else {
			block[off + (x >> 3)] &= ~mask;
		}
	}

	/**
	 * Reads bits, high bit first, with a look-ahead window.
	 */
	private static class BitReader {
		static final int MAX_PEEK = 48;

		private final InputStream in;
		private long window;
		private int count;
		private boolean eof;
		private long position;

		BitReader(InputStream in) {
			this.in = in;
		}

		private void fill() throws IOException {
			// The window is refilled only while it holds 48 bits or fewer, so at most 56 bits stay
			// in the 64-bit long.
			while (count <= MAX_PEEK && !eof) {
				int b = in.read();
				if (b < 0) {
					eof = true;
				} else {
					window = (window << 8) | b;
					count += 8;
				}
			}
		}

		/**
		 * The number of bits in the look-ahead window (at most 56; fewer only near the end of the data).
		 */
		int available() throws IOException {
			fill();
			return count;
		}

		/**
		 * Look at the next n bits (n &lt;= 32), padding with 0 after the end of the data.
		 */
		int peek(int n) throws IOException {
			fill();
			// Past the end of the data, the bits held are shifted up and padded with zeros.
			long v = count >= n ? window >>> (count - n) : window << (n - count);
			return (int)(v & ((1L << n) - 1));
		}

		int read(int n) throws IOException {
			int v = peek(n);
			skip(n);
			return v;
		}

		void skip(int n) throws IOException {
			while (n > 0) {
				fill();
				int s = Math.min(n, count);
				// Skipping past the end of the data stops without an error.
				if (s == 0) {
					return;
				}
				count -= s;
				n -= s;
				position += s;
				// This drops the bits just skipped from the top of the window.
				window &= (1L << count) - 1;
			}
		}

		/**
		 * The number of 0 bits before the next 1 bit, at most MAX_PEEK (and at most the bits left).
		 */
		int peekZeros() throws IOException {
			fill();
			int n = Math.min(count, MAX_PEEK);
			// With no bits left, this yields 0.
			long v = window >>> (count - n);
			int z = 0;
			while (z < n && (v & (1L << (n - 1 - z))) == 0) {
				z++;
			}
			return z;
		}

		long position() {
			return position;
		}

		void align() throws IOException {
			// Alignment counts from the first bit of the encoded data.
			skip((int)((8 - position % 8) % 8));
		}
	}
}
