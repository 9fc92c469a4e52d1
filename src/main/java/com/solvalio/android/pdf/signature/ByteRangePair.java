package com.solvalio.android.pdf.signature;

/**
 * One pair of a signature's /ByteRange: a part of the file, from its offset, that the signature covers.
 */
public class ByteRangePair {

	private final int offset;
	private final int length;

	/**
	 * Offsets and lengths are ints, so ranges past Integer.MAX_VALUE cannot be held.
	 */
	public ByteRangePair(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
