package com.solvalio.android.pdfViewer.fonts.type1;

/**
 * Big-endian values in a byte array; bytes past the end read as 0.
 */
public class BigEndianReader {
	private BigEndianReader() {
	}

	/**
	 * Any index out of range, negative included, reads as 0, so no read throws.
	 */
	private static int at(byte[] b, int i) {
		return i >= 0 && i < b.length ? b[i] & 0xFF : 0;
	}

	public static int getUInt16(byte[] b, int i) {
		return (at(b, i) << 8) | at(b, i + 1);
	}

	public static short getInt16(byte[] b, int i) {
		return (short) getUInt16(b, i);
	}

	public static long getUInt32(byte[] b, int i) {
		return ((long) getUInt16(b, i) << 16) | getUInt16(b, i + 2);
	}
}
