/*
 * Checks the PDF stream filters by encoding data with small encoders written here (zlib deflate,
 * PNG and TIFF predictors, LZW, RunLength, ASCIIHex, ASCII85 and CCITT fax) and asserting that
 * each decoder returns the original bytes. Where a decoder has a stream form as well as a static
 * decode of a whole array, both are run, and readAll reads the stream with a single-byte read
 * followed by block reads. Decode parameters are built as a PdfDictionary by parms. The CCITT
 * cases compare against pack, which builds the expected bit-packed rows, and one case decodes
 * strips written by the JDK's TIFF writer.
 */
package com.solvalio.android.pdf.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfInteger;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

/**
 * Round trips through the stream filters, with small encoders written here.
 */
public class FiltersTest {

	// ---- helpers ----

	private static PdfDictionary parms(Object... keyValues) {
		PdfDictionary d = new PdfDictionary();
		// Arguments come in key, value pairs; an odd count makes keyValues[i + 1] run past the end
		// of the array.
		for (int i = 0; i < keyValues.length; i += 2) {
			Object v = keyValues[i + 1];
			// Booleans become PdfBoolean and anything else is cast to Integer, so only these two
			// value types can be passed.
			d.put((String)keyValues[i], v instanceof Boolean ? new PdfBoolean((Boolean)v) : new PdfInteger((Integer)v));
		}
		return d;
	}

	private static byte[] deflate(byte[] data, boolean zlibHeader) {
		// The nowrap flag is the inverse of zlibHeader, so false gives raw deflate with neither
		// the two-byte header nor the Adler-32 trailer.
		Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, !zlibHeader);
		d.setInput(data);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Each deflate call fills at most 1024 bytes, so the loop runs until finish() has flushed
		// everything.
		while (!d.finished()) {
			out.write(buf, 0, d.deflate(buf));
		}
		d.end();
		return out.toByteArray();
	}

	/** Read a stream one byte, then blocks of odd sizes, to exercise both read methods. */
	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// On an empty stream this returns at once, without reaching the block loop or close.
		int b = is.read();
		if (b < 0) {
			return out.toByteArray();
		}
		out.write(b);
		byte[] buf = new byte[777];
		int n;
		// The loop stops on any count of zero or less, not only on -1.
		while ((n = is.read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, n);
		}
		is.close();
		return out.toByteArray();
	}

	private static byte[] randomBytes(int n, int seed, int range) {
		// A fixed seed makes every run produce the same bytes; range keeps values in 0..range-1,
		// and small ranges give repetitive data.
		Random r = new Random(seed);
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte)r.nextInt(range);
		}
		return b;
	}

	// ---- Flate and predictors ----

	/** PNG-encode rows with the given filter type per row (cycled). */
	private static byte[] pngEncode(byte[] data, int rowLength, int bpp, int[] types) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The row above the first starts as all zeros, as PNG prediction expects.
		byte[] prev = new byte[rowLength];
		// The last row may be shorter than rowLength, and copyOfRange stops it at the end of the
		// data.
		for (int r = 0; r * rowLength < data.length; r++) {
			int type = types[r % types.length];
			byte[] row = Arrays.copyOfRange(data, r * rowLength, Math.min(data.length, r * rowLength + rowLength));
			// Each row starts with its filter type byte, taken from types in a cycle.
			out.write(type);
			for (int i = 0; i < row.length; i++) {
				// a is the byte bpp to the left, b the byte above and c the one above-left; a and
				// c are 0 within the first pixel.
				int a = i >= bpp ? row[i - bpp] & 0xFF : 0;
				int b = prev[i] & 0xFF;
				int c = i >= bpp ? prev[i - bpp] & 0xFF : 0;
				int pred;
				switch (type) {
					case 1: pred = a; break;
					case 2: pred = b; break;
					// Integer division floors the average, e.g. a = 3 and b = 4 predict 3.
					case 3: pred = (a + b) / 2; break;
					case 4: {
						int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
						// Ties go to a, then b, then c.
						pred = pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
						break;
					}
					default: pred = 0;
				}
				// The stored byte is the difference modulo 256.
				out.write((row[i] - pred) & 0xFF);
			}
			prev = row;
		}
		return out.toByteArray();
	}

	@Test
	public void flatePlainRawAndTruncated() throws IOException {
		byte[] data = randomBytes(20000, 1, 7);
		// Decodes the whole array, then the same data through the stream form.
		assertArrayEquals(data, FlateDecoder.decode(deflate(data, true), null));
		assertArrayEquals(data, readAll(new FlateDecoder(new ByteArrayInputStream(deflate(data, true)), null)));
		// No zlib header, and no checksum
		assertArrayEquals(data, FlateDecoder.decode(deflate(data, false), null));
		byte[] z = deflate(data, true);
		// Drops the 4-byte Adler-32 trailer; the result must still be complete.
		assertArrayEquals(data, FlateDecoder.decode(Arrays.copyOf(z, z.length - 4), null));
		// Cut short: a prefix of the data
		byte[] part = FlateDecoder.decode(Arrays.copyOf(z, z.length / 2), null);
		assertTrue(part.length > 0 && part.length < data.length);
		assertArrayEquals(Arrays.copyOf(data, part.length), part);
		assertEquals(0, FlateDecoder.decode(new byte[0], null).length);
		try {
			// Bytes that are not deflate data must raise PDFException.
			FlateDecoder.decode("not flate data at all".getBytes(), null);
			fail();
		} catch (PDFException e) {
			// expected
		}
	}

	@Test
	public void flatePngPredictors() throws IOException {
		// 3 colours, 8 bits, 50 columns: every PNG filter, and rows mixing them; the last row is short
		byte[] data = randomBytes(150 * 12 + 70, 2, 256);
		for (int b = 0; b < 150 * 12; b++) {
			data[b] = (byte)(data[b] / 16 + b % 150); // smooth-ish, so the filters matter
		}
		// Rows are 150 bytes (50 columns × 3 colours × 1 byte): 12 full rows plus a 70-byte short
		// row. Predictor 12 is given, yet rows carry other filter types, so the decoder must
		// follow each row's type byte.
		PdfDictionary p = parms("Predictor", 12, "Colors", 3, "BitsPerComponent", 8, "Columns", 50);
		// The last set cycles through all five types over the 13 rows.
		for (int[] types : new int[][] {{0}, {1}, {2}, {3}, {4}, {0, 1, 2, 3, 4, 2}}) {
			byte[] enc = pngEncode(data, 150, 3, types);
			assertArrayEquals(Arrays.toString(types), data, FlateDecoder.decode(deflate(enc, true), p));
			assertArrayEquals(data, readAll(new FlateDecoder(new ByteArrayInputStream(deflate(enc, true)), p)));
		}
		// Xref stream style: Predictor 12, Columns 5, 1 byte per pixel
		byte[] xref = randomBytes(5 * 40, 3, 256);
		// Colors and BitsPerComponent are left out, so the 5-byte rows rely on one colour of 8
		// bits as defaults.
		assertArrayEquals(xref, FlateDecoder.decode(deflate(pngEncode(xref, 5, 1, new int[] {2}), true),
				parms("Predictor", 12, "Columns", 5)));
		// 16 bits per component: 2 bytes per pixel
		byte[] wide = randomBytes(8 * 30, 4, 256);
		// 4 columns of 16-bit samples make 8-byte rows with 2 bytes per pixel, while rows carry
		// types 4, 1 and 3 under Predictor 15.
		assertArrayEquals(wide, FlateDecoder.decode(deflate(pngEncode(wide, 8, 2, new int[] {4, 1, 3}), true),
				parms("Predictor", 15, "BitsPerComponent", 16, "Columns", 4)));
	}

	@Test
	public void flateTiffPredictor() {
		// 8 bits, 3 colours, 4 columns, 2 rows
		byte[] data = {10, 20, 30, 11, 22, 33, 5, 5, 5, (byte)255, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		// Rows are 12 bytes (4 pixels × 3 colours); each sample after the first pixel becomes its
		// difference from the same colour one pixel left, e.g. byte 3 is 11 - 10 = 1.
		byte[] enc = data.clone();
		for (int r = 0; r < 2; r++) {
			for (int i = 11; i >= 3; i--) {
				// Differences are taken from data, not enc, so the loop order does not change the
				// result.
				enc[r * 12 + i] = (byte)(data[r * 12 + i] - data[r * 12 + i - 3]);
			}
		}
		assertArrayEquals(data, FlateDecoder.decode(deflate(enc, true), parms("Predictor", 2, "Colors", 3, "Columns", 4)));
		// 1 bit, 1 colour, 10 columns (2 bytes a row): a bit is the xor with the one before
		byte[] bits = {(byte)0b10110010, (byte)0b01000000};
		// Decoding xors each bit with the decoded bit before it: 1, 1^1 = 0, 1^0 = 1, 0^1 = 1, and
		// so on gives 10110010, then 01 for columns 8 and 9.
		byte[] bitsEnc = {(byte)0b11101011, (byte)0b01000000};
		assertArrayEquals(bits, FlateDecoder.decode(deflate(bitsEnc, true), parms("Predictor", 2, "BitsPerComponent", 1, "Columns", 10)));
		// 16 bits, 1 colour, 3 columns
		byte[] w = {0x01, 0x00, 0x01, (byte)0xFF, 0x00, 0x01};
		// Samples 0x0100, 0x01FF, 0x0001 give differences 0x0100, 0x00FF and 0xFE02; adding byte
		// by byte would give 0xFF01 for the last, so the decoder must add whole 16-bit samples.
		byte[] wEnc = {0x01, 0x00, 0x00, (byte)0xFF, (byte)0xFE, 0x02};
		assertArrayEquals(w, FlateDecoder.decode(deflate(wEnc, true), parms("Predictor", 2, "BitsPerComponent", 16, "Columns", 3)));
	}

	// ---- LZW ----

	/** LZW encoder as in the PDF specification (9-12 bit codes, clear when the table is full). */
	private static byte[] lzwEncode(byte[] data, int earlyChange) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only strings of two or more bytes are stored, with one char per byte; a single byte is
		// its own code 0 to 255.
		java.util.Map<String, Integer> table = new java.util.HashMap<>();
		// acc[0] holds the bits not yet written and acc[1] their count, always under 8 between
		// calls.
		int[] acc = new int[2]; // bit buffer, bit count
		int codeLength = 9;
		int next = 258;
		// The code stream opens with the clear code 256.
		writeCode(out, acc, 256, codeLength);
		String w = "";
		for (byte b : data) {
			String wc = w + (char)(b & 0xFF);
			// A single byte is always known, so w only grows while the longer string is in the
			// table.
			if (wc.length() == 1 || table.containsKey(wc)) {
				w = wc;
				continue;
			}
			writeCode(out, acc, w.length() == 1 ? w.charAt(0) : table.get(w), codeLength);
			table.put(wc, next++);
			// With earlyChange 1, adding entry 511 leaves next at 512 and 513 > 512 widens codes
			// to 10 bits; with 0 the widening waits one entry more.
			if (next + earlyChange > (1 << codeLength) && codeLength < 12) {
				codeLength++;
			}
			// When the table reaches 4096 - earlyChange entries, a clear code at the current
			// 12-bit width resets it to 9-bit codes.
			if (next == 4096 - earlyChange) {
				writeCode(out, acc, 256, codeLength);
				table.clear();
				next = 258;
				codeLength = 9;
			}
			w = "" + (char)(b & 0xFF);
		}
		// The last string is written and next advanced like any other code, so the end code 257
		// uses the width the table has reached.
		if (w.length() > 0) {
			writeCode(out, acc, w.length() == 1 ? w.charAt(0) : table.get(w), codeLength);
			next++;
			if (next + earlyChange > (1 << codeLength) && codeLength < 12) {
				codeLength++;
			}
		}
		writeCode(out, acc, 257, codeLength);
		if (acc[1] > 0) {
			// Leftover bits are moved to the top of a final byte with zero padding.
			out.write(acc[0] << (8 - acc[1]));
		}
		return out.toByteArray();
	}

	private static void writeCode(ByteArrayOutputStream out, int[] acc, int code, int len) {
		// Codes go in most significant bit first; with fewer than 8 bits pending and codes of at
		// most 12 bits, acc[0] stays below 2^20.
		acc[0] = (acc[0] << len) | code;
		acc[1] += len;
		while (acc[1] >= 8) {
			acc[1] -= 8;
			// The top 8 pending bits are written, and write keeps only the low 8 bits of its
			// argument.
			out.write(acc[0] >> acc[1]);
			acc[0] &= (1 << acc[1]) - 1;
		}
	}

	@Test
	public void lzwEarlyChangeAndPredictor() throws IOException {
		// The specification's example: 45 45 45 45 45 65 45 45 45 66
		byte[] spec = {45, 45, 45, 45, 45, 65, 45, 45, 45, 66};
		byte[] specEnc = {(byte)0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, (byte)0x85, 0x01};
		assertArrayEquals(spec, new LzwDecoder().decode(specEnc, null));
		// The encoder must reproduce the specification's bytes exactly.
		assertArrayEquals(specEnc, lzwEncode(spec, 1));
		// Long data, so codes grow to 12 bits and the table is cleared
		byte[] data = randomBytes(60000, 5, 5);
		// No parameters here, so EarlyChange 1 data must decode with the default.
		assertArrayEquals(data, new LzwDecoder().decode(lzwEncode(data, 1), null));
		assertArrayEquals(data, new LzwDecoder().decode(lzwEncode(data, 0), parms("EarlyChange", 0)));
		assertArrayEquals(data, readAll(LzwInputStream.wrap(new ByteArrayInputStream(lzwEncode(data, 0)), parms("EarlyChange", 0))));
		// With a PNG predictor
		byte[] rows = randomBytes(40 * 20, 6, 9);
		// Rows of 40 bytes with Sub and Up filters and 1 byte per pixel under Predictor 10.
		assertArrayEquals(rows, new LzwDecoder().decode(lzwEncode(pngEncode(rows, 40, 1, new int[] {1, 2}), 1),
				parms("Predictor", 10, "Columns", 40)));
	}

	// ---- Through PdfStream ----

	@Test
	public void pdfStreamDecodesAChainOfFilters() throws Exception {
		// Encoded in reverse order of /Filter [/A85 /AHx /RL /LZW /Fl]
		byte[] data = randomBytes(3000, 7, 4);
		// Innermost layers first: deflate, then LZW, matching the last two filter names.
		byte[] lzw = lzwEncode(deflate(data, true), 1);
		ByteArrayOutputStream rl = new ByteArrayOutputStream();
		// RunLength literal runs of up to 128 bytes, each preceded by its length minus one.
		for (int i = 0; i < lzw.length; i += 128) {
			int n = Math.min(128, lzw.length - i);
			rl.write(n - 1);
			rl.write(lzw, i, n);
		}
		// 128 is the RunLength end-of-data byte.
		rl.write(128);
		StringBuilder hex = new StringBuilder();
		for (byte b : rl.toByteArray())
			hex.append(String.format("%02x", b & 0xff));
		// '>' ends the hex data.
		byte[] h = (hex + ">").getBytes();
		StringBuilder a85 = new StringBuilder();
		// ASCII85: each 4 bytes become 5 base-85 digits from '!'; a final group of n bytes is
		// zero-padded and only n + 1 digits are written.
		for (int i = 0; i < h.length; i += 4) {
			int n = Math.min(4, h.length - i);
			long v = 0;
			for (int k = 0; k < 4; k++)
				v = (v << 8) | (k < n ? h[i + k] & 0xff : 0);
			char[] c = new char[5];
			for (int k = 4; k >= 0; k--, v /= 85)
				c[k] = (char) ('!' + v % 85);
			a85.append(c, 0, n + 1);
		}
		PdfStream stream = new PdfStream();
		// "~>" ends the ASCII85 data.
		stream.setRawData((a85 + "~>").getBytes());
		PdfArray filters = new PdfArray();
		for (String name : new String[] {"A85", "AHx", "RL", "LZW", "Fl"})
			filters.add(new PdfName(name));
		stream.put("Filter", filters);
		// Decoding follows the array order, ASCII85 first and Flate last.
		assertArrayEquals(data, stream.getDecodedBytes());
	}

	// ---- ASCIIHex and RunLength ----

	@Test
	public void asciiHex() throws IOException {
		// Whitespace is skipped, case is ignored, and the odd final digit 7 is padded to 0x70.
		assertArrayEquals(new byte[] {0x01, (byte)0xAB, (byte)0xCD, 0x70}, AsciiHexDecoder.decode(" 01 aB\ncD\t7>".getBytes()));
		// Everything after '>' is ignored.
		assertArrayEquals(new byte[] {(byte)0xFF, 0x10}, AsciiHexDecoder.decode("ff1>99".getBytes()));
		// Without '>' the data still decodes, with 3 padded to 0x30.
		assertArrayEquals(new byte[] {0x12, 0x30}, AsciiHexDecoder.decode("123".getBytes()));
		assertArrayEquals(new byte[] {0x12, 0x30}, readAll(new AsciiHexDecoder(new ByteArrayInputStream("1 2 3 >".getBytes()))));
		assertEquals(0, AsciiHexDecoder.decode(">".getBytes()).length);
	}

	@Test
	public void runLength() throws IOException {
		// 2 copies 3 literal bytes, 254 repeats 'x' 257 - 254 = 3 times, 0 copies one byte, 129
		// repeats 'z' 128 times, and 128 ends the data so the trailing q's are ignored.
		byte[] enc = {2, 'a', 'b', 'c', (byte)254, 'x', 0, 'y', (byte)129, 'z', (byte)128, 'q', 'q'};
		byte[] dec = new byte[3 + 3 + 1 + 128];
		System.arraycopy("abcxxxy".getBytes(), 0, dec, 0, 7);
		Arrays.fill(dec, 7, dec.length, (byte)'z');
		assertArrayEquals(dec, RunLengthDecoder.decode(enc));
		assertArrayEquals(dec, readAll(new RunLengthDecoder(new ByteArrayInputStream(enc), false)));
		// Missing EOD, and data cut inside a literal run
		assertArrayEquals("abc".getBytes(), RunLengthDecoder.decode(new byte[] {2, 'a', 'b', 'c'}));
		// The static decode returns what it has when a literal run is cut short.
		assertArrayEquals("ab".getBytes(), RunLengthDecoder.decode(new byte[] {4, 'a', 'b'}));
		try {
			// With true passed to the constructor, the same cut-short run must raise IOException.
			readAll(new RunLengthDecoder(new ByteArrayInputStream(new byte[] {4, 'a', 'b'}), true));
			fail();
		} catch (IOException e) {
			// expected
		}
	}

	// ---- CCITT fax ----

	/** Bit writer for the fax encoder. */
	private static class Bits {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		/**
		 * acc holds the bits of the byte being built and n their count, from 0 to 7.
		 */
		int acc, n;

		void put(String code) {
			for (char c : code.toCharArray()) {
				acc = (acc << 1) | (c - '0');
				if (++n == 8) {
					out.write(acc);
					acc = n = 0;
				}
			}
		}

		void align() {
			while (n != 0) {
				put("0");
			}
		}

		byte[] bytes() {
			align();
			return out.toByteArray();
		}
	}

	/**
	 * EOL is eleven 0 bits and a 1.
	 */
	private static final String EOL = "000000000001";

	private static void putRun(Bits w, int run, boolean black) {
		String[] term = black ? CcittFaxDecoder.BLACK_CODES : CcittFaxDecoder.WHITE_CODES;
		String[] makeup = black ? CcittFaxDecoder.BLACK_MAKEUP : CcittFaxDecoder.WHITE_MAKEUP;
		// Each EXTENDED_MAKEUP[12] stands for 2560 pixels.
		while (run > 2560) {
			w.put(CcittFaxDecoder.EXTENDED_MAKEUP[12]);
			run -= 2560;
		}
		if (run >= 64) {
			int m = run / 64 * 64;
			// Makeups up to 1728 come from the colour's table at m/64 - 1 and larger ones from the
			// shared table from 1792; e.g. run 3000 gives 2560, then 384 as makeup[5], then
			// terminating code 56.
			w.put(m <= 1728 ? makeup[m / 64 - 1] : CcittFaxDecoder.EXTENDED_MAKEUP[(m - 1792) / 64]);
			run -= m;
		}
		// A terminating code is always written, even a run of 0 after a makeup.
		w.put(term[run]);
	}

	/** The first changing element right of a0 (of the given colour if color is 0 or 1, any if -1); columns if none. */
	private static int change(boolean[] row, int a0, int color) {
		for (int p = Math.max(a0 + 1, 0); p < row.length; p++) {
			// The pixel before column 0 counts as white.
			boolean before = p > 0 && row[p - 1];
			if (row[p] != before && (color < 0 || row[p] == (color == 1))) {
				return p;
			}
		}
		return row.length;
	}

	private static void encode1D(Bits w, boolean[] row) {
		int a0 = 0;
		boolean black = false;
		boolean first = true;
		while (a0 < row.length) {
			// The first search starts at -1 so a black pixel at column 0 is found, giving a white
			// run of 0 first.
			int a1 = change(row, first ? -1 : a0, -1);
			first = false;
			putRun(w, a1 - a0, black);
			a0 = a1;
			black = !black;
		}
	}

	private static void encode2D(Bits w, boolean[] row, boolean[] ref) {
		// a0 starts at -1, the imaginary white pixel before the row.
		int a0 = -1;
		boolean black = false;
		while (a0 < row.length) {
			int a1 = change(row, a0, -1);
			// b1 is the first change on the reference row right of a0 that turns to the colour
			// opposite a0's.
			int b1 = change(ref, a0, black ? 0 : 1);
			int b2 = change(ref, b1, -1);
			// Pass mode: a0 jumps to b2 and keeps its colour.
			if (b2 < a1) {
				w.put("0001");
				a0 = b2;
			} else if (Math.abs(a1 - b1) <= 3) {
				// Vertical codes are indexed by a1 - b1 + 3, so a1 = b1 gives "1".
				w.put(new String[] {"0000010", "000010", "010", "1", "011", "000011", "0000011"}[a1 - b1 + 3]);
				a0 = a1;
				black = !black;
			} else {
				int a2 = change(row, a1, -1);
				w.put("001");
				// Horizontal mode writes two runs and keeps the colour; a0 of -1 counts as 0 for
				// the first run.
				putRun(w, a1 - Math.max(a0, 0), black);
				putRun(w, a2 - a1, !black);
				a0 = a2;
			}
		}
	}

	/** Encode rows: k as the /K parameter; eol puts an EOL before each row; align starts rows on a byte. */
	private static byte[] faxEncode(boolean[][] rows, int k, boolean eol, boolean align, boolean endOfBlock) {
		Bits w = new Bits();
		// The reference for the first row is all white.
		boolean[] ref = new boolean[rows[0].length];
		for (int r = 0; r < rows.length; r++) {
			if (eol) {
				// Zero bits are added so the EOL, plus the tag bit when K > 0, ends on a byte
				// boundary.
				if (align) {
					// Fill so that the EOL (and tag bit for K > 0) ends on a byte boundary
					while ((w.n + 12 + (k > 0 ? 1 : 0)) % 8 != 0) {
						w.put("0");
					}
				}
				w.put(EOL);
			} else if (align) {
				w.align();
			}
			// K < 0 codes every row 2-D, K = 0 none, and K > 0 makes rows 0, K, 2K and so on 1-D;
			// with K = 4, rows 0, 4 and 8.
			boolean twoD = k < 0 || (k > 0 && r % k != 0);
			if (k > 0) {
				// The tag bit is 1 for a 1-D row and 0 for a 2-D row.
				w.put(twoD ? "0" : "1");
			}
			if (twoD) {
				encode2D(w, rows[r], ref);
			} else {
				encode1D(w, rows[r]);
			}
			ref = rows[r];
		}
		if (endOfBlock) {
			// The end block is two EOLs for K < 0, otherwise six, each with a 1 tag bit when K >
			// 0.
			int n = k < 0 ? 2 : 6;
			for (int i = 0; i < n; i++) {
				w.put(EOL);
				if (k > 0) {
					w.put("1");
				}
			}
		}
		return w.bytes();
	}

	/** Expected filter output: 0 is black, rows padded to bytes. */
	private static byte[] pack(boolean[][] rows, boolean blackIs1) {
		// Each row is padded to whole bytes.
		int rowBytes = (rows[0].length + 7) / 8;
		byte[] out = new byte[rows.length * rowBytes];
		// Fills with the white value so padding bits come out white.
		Arrays.fill(out, (byte)(blackIs1 ? 0 : 0xFF));
		for (int r = 0; r < rows.length; r++) {
			for (int x = 0; x < rows[r].length; x++) {
				if (rows[r][x]) {
					int i = r * rowBytes + x / 8;
					// Column x is bit 0x80 >> (x % 8), most significant first; e.g. x = 9 is byte
					// 1, mask 0x40.
					out[i] = (byte)(blackIs1 ? out[i] | (0x80 >> (x % 8)) : out[i] & ~(0x80 >> (x % 8)));
				}
			}
		}
		return out;
	}

	/** Test image: simple rows, then random blobs that need every 2-D mode. */
	private static boolean[][] image(int width, int height, int seed) {
		boolean[][] rows = new boolean[height][width];
		Random rnd = new Random(seed);
		for (int r = 0; r < height; r++) {
			boolean[] row = rows[r];
			switch (r) {
				case 0: break; // all white
				case 1: Arrays.fill(row, true); break; // all black
				// Math.max keeps the end at or after the start for narrow rows; width 1 fills
				// nothing.
				case 2: Arrays.fill(row, Math.min(3, width), Math.max(Math.min(3, width), width / 2), true); break; // one black run
				case 3: row[0] = true; row[width - 1] = true; break; // black at both ends
				case 4: for (int x = 0; x < width; x += 2) row[x] = true; break; // alternating
				default: {
					// Runs of random length, often close to the row above
					boolean black = rnd.nextBoolean();
					int x = 0;
					while (x < width) {
						// One run in four is long, up to width/3 + 1, and the rest are 1 to 6.
						int len = rnd.nextInt(4) == 0 ? rnd.nextInt(width / 3 + 1) + 1 : rnd.nextInt(6) + 1;
						for (int i = x; i < Math.min(width, x + len); i++) {
							// From row 6 on, white runs take a pixel from the row above two times
							// in three, so rows resemble their neighbours.
							row[i] = black || (r > 5 && rnd.nextInt(3) > 0 && rows[r - 1][i]);
						}
						x += len;
						black = !black;
					}
				}
			}
		}
		return rows;
	}

	@Test
	public void ccittGroup4() throws IOException {
		// Widths cover 1, non-multiples of 8, and 3000, which needs the 2560 makeup.
		for (int width : new int[] {1, 8, 13, 100, 1728, 3000}) {
			boolean[][] img = image(width, 40, width);
			byte[] expected = pack(img, false);
			byte[] enc = faxEncode(img, -1, false, false, true);
			assertArrayEquals("width " + width, expected, CcittFaxDecoder.decode(enc, parms("K", -1, "Columns", width, "Rows", 40), 0, 0));
			// No Rows and no EOFB: ends with the data; Columns from the image width
			assertArrayEquals(expected, readAll(CcittFaxDecoder.wrap(new ByteArrayInputStream(faxEncode(img, -1, false, false, false)),
					parms("K", -1), width, 0)));
			// BlackIs1 flips the expected bits.
			assertArrayEquals(pack(img, true), CcittFaxDecoder.decode(enc, parms("K", -1, "BlackIs1", true), width, 40));
			assertArrayEquals(expected, CcittFaxDecoder.decode(faxEncode(img, -1, false, true, true),
					parms("K", -1, "EncodedByteAlign", true), width, 40));
		}
	}

	@Test
	public void ccittGroup3() throws IOException {
		// 2600 needs the 2560 makeup code.
		for (int width : new int[] {7, 64, 200, 2600}) {
			boolean[][] img = image(width, 30, width + 1);
			byte[] expected = pack(img, false);
			PdfDictionary p = parms("Columns", width);
			// 1-D: with and without EOLs, byte aligned, with RTC
			assertArrayEquals(expected, CcittFaxDecoder.decode(faxEncode(img, 0, false, false, false), p, 0, 0));
			assertArrayEquals(expected, CcittFaxDecoder.decode(faxEncode(img, 0, true, false, true), p, 0, 0));
			assertArrayEquals(expected, CcittFaxDecoder.decode(faxEncode(img, 0, true, true, true),
					parms("Columns", width, "EncodedByteAlign", true), 0, 30));
			assertArrayEquals(expected, CcittFaxDecoder.decode(faxEncode(img, 0, false, true, false),
					parms("Columns", width, "EncodedByteAlign", true), 0, 30));
			// 2-D with K = 4
			assertArrayEquals(expected, CcittFaxDecoder.decode(faxEncode(img, 4, true, false, true), parms("K", 4, "Columns", width), 0, 0));
			assertArrayEquals(expected, CcittFaxDecoder.decode(faxEncode(img, 4, false, false, false), parms("K", 4, "Columns", width), 0, 30));
			assertArrayEquals(expected, CcittFaxDecoder.decode(faxEncode(img, 3, true, true, true),
					parms("K", 3, "Columns", width, "EncodedByteAlign", true), 0, 30));
		}
	}

	/** The JDK's TIFF writer is an independent CCITT encoder: decode its strips. */
	@Test
	public void ccittMatchesJdkTiffEncoder() throws IOException {
		int w = 333, h = 40;
		boolean[][] img = image(w, h, 9);
		// A one-bit image; true pixels are set black.
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				bi.setRGB(x, y, img[y][x] ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		// TIFF compression type, and the matching K and EncodedByteAlign (T.4 is written 2-D by default)
		Object[][] cases = {{"CCITT RLE", 0, true}, {"CCITT T.4", 1000, false}, {"CCITT T.6", -1, false}};
		for (Object[] c : cases) {
			javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("tiff").next();
			javax.imageio.ImageWriteParam wp = writer.getDefaultWriteParam();
			wp.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
			wp.setCompressionType((String)c[0]);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (javax.imageio.stream.ImageOutputStream ios = javax.imageio.ImageIO.createImageOutputStream(bos)) {
				writer.setOutput(ios);
				writer.write(null, new javax.imageio.IIOImage(bi, null, null), wp);
			}
			// Little TIFF reader: one strip (StripOffsets 273, StripByteCounts 279)
			java.nio.ByteBuffer tif = java.nio.ByteBuffer.wrap(bos.toByteArray());
			// The byte order comes from the header's first byte.
			tif.order(tif.get(0) == 'I' ? java.nio.ByteOrder.LITTLE_ENDIAN : java.nio.ByteOrder.BIG_ENDIAN);
			int ifd = tif.getInt(4), offset = -1, length = -1;
			// The IFD starts with an entry count; each entry is 12 bytes: tag, type, count and
			// value.
			for (int i = 0; i < tif.getShort(ifd); i++) {
				int e = ifd + 2 + i * 12, tag = tif.getShort(e) & 0xFFFF;
				// Type 3 is a SHORT, stored in the first two bytes of the value field; other types
				// are read as a 4-byte value.
				int value = tif.getShort(e + 2) == 3 ? tif.getShort(e + 8) & 0xFFFF : tif.getInt(e + 8);
				// The strip tags must have a count of 1, so the image is one strip.
				assertTrue(tag != 273 && tag != 279 || tif.getInt(e + 4) == 1);
				offset = tag == 273 ? value : offset;
				length = tag == 279 ? value : length;
			}
			byte[] strip = Arrays.copyOfRange(tif.array(), offset, offset + length);
			assertArrayEquals((String)c[0], pack(img, false), CcittFaxDecoder.decode(strip,
					parms("K", c[1], "Columns", w, "EncodedByteAlign", c[2]), 0, h));
		}
	}

	@Test
	public void ccittHandBuiltBits() {
		// 1-D, 10 columns: white 2 (0111), black 3 (10), white 5 (1100); then white 10 (00111). Padding bits are white
		Bits w = new Bits();
		w.put("0111" + "10" + "1100" + "00111");
		// Columns 8 and 9 are white and the padding bits are 1, so each row's second byte is 0xFF.
		assertArrayEquals(new byte[] {(byte)0b11000111, (byte)0xFF, (byte)0xFF, (byte)0xFF},
				CcittFaxDecoder.decode(w.bytes(), parms("Columns", 10), 0, 2));
		// Group 4, 10 columns: H white 2 black 3 (001 0111 10), V0 to the end (1);
		// the second row copies the first with three V0 (1 1 1); EOFB
		w = new Bits();
		w.put("001" + "0111" + "10" + "1" + "1" + "1" + "1" + EOL + EOL);
		assertArrayEquals(new byte[] {(byte)0b11000111, (byte)0xFF, (byte)0b11000111, (byte)0xFF},
				CcittFaxDecoder.decode(w.bytes(), parms("K", -1, "Columns", 10), 0, 0));
	}

	@Test
	public void ccittDamagedAndShortData() {
		boolean[][] img = image(50, 10, 3);
		// 1-D with EOLs and no RTC; 50 columns make 7-byte rows.
		byte[] enc = faxEncode(img, 0, true, false, false);
		// Data cut short: known row count is filled with white rows
		byte[] out = CcittFaxDecoder.decode(Arrays.copyOf(enc, enc.length / 2), parms("Columns", 50, "Rows", 12), 0, 0);
		assertEquals(12 * 7, out.length);
		assertArrayEquals(Arrays.copyOf(pack(img, false), 3 * 7), Arrays.copyOf(out, 3 * 7));
		byte[] white = new byte[7];
		Arrays.fill(white, (byte)0xFF);
		assertArrayEquals(white, Arrays.copyOfRange(out, 11 * 7, 12 * 7));
		// A damaged Group 3 row: decoding resumes at the next EOL
		byte[] bad = enc.clone();
		// Flips bits in one byte a third of the way in; only the last row is checked, since rows
		// near the damage may differ.
		bad[bad.length / 3] ^= 0x5A;
		out = CcittFaxDecoder.decode(bad, parms("Columns", 50, "Rows", 10), 0, 0);
		byte[] expected = pack(img, false);
		assertArrayEquals(Arrays.copyOfRange(expected, 9 * 7, 10 * 7), Arrays.copyOfRange(out, 9 * 7, 10 * 7));
	}
}
