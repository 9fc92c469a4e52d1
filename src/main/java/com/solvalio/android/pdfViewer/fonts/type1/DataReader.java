package com.solvalio.android.pdfViewer.fonts.type1;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads a font program held in memory: big-endian values at a position, and blocks at an offset.
 */
public class DataReader {
	private final byte[] data;
	private int position;

	public DataReader(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public int length() {
		return data.length;
	}

	/**
	 * Fills buf from the given offset and leaves the position after it; bytes past the end
	 * read as 0.
	 */
	public void readAt(byte[] buf, int offset) {
		int n = 0;
		if (offset >= 0 && offset < data.length) {
			n = Math.min(buf.length, data.length - offset);
			System.arraycopy(data, offset, buf, 0, n);
		}
		for (int k = n; k < buf.length; ++k)
			buf[k] = 0;
		// The position moves past buf even when the read ran past the end, so a later readByte
		// throws.
		position = offset + buf.length;
	}

	public void seek(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	/** The next byte, 0 to 255. */
	public int readByte() throws IOException {
		// A negative position from seek also throws.
		if (position < 0 || position >= data.length)
			throw new EOFException();
		return data[position++] & 0xFF;
	}

	public short readShort() throws IOException {
		int hi = readByte();
		// High byte first: FF FE gives -2.
		return (short) ((hi << 8) | readByte());
	}

	public int readUnsignedShort() throws IOException {
		return readShort() & 0xFFFF;
	}

	public int readInt() throws IOException {
		int hi = readUnsignedShort();
		// 00 01 00 02 gives 65538; the result is signed.
		return (hi << 16) | readUnsignedShort();
	}

	public void readFully(byte[] buf) throws IOException {
		// On failure the position is left as it was.
		if (position < 0 || position + buf.length > data.length)
			throw new EOFException();
		System.arraycopy(data, position, buf, 0, buf.length);
		position += buf.length;
	}
}
