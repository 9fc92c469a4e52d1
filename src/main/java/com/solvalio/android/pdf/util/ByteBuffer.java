/*
 * Collects bytes in an array that grows as needed, with a count of the bytes in use; capacity is
 * never below 16. Text goes in and out one byte per char, so append(String) and toString
 * round-trip chars 0..255.
 */
package com.solvalio.android.pdf.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A growable byte array (content stream text, decoded data).
 */
public class ByteBuffer {

	private byte[] data;
	private int count;

	public ByteBuffer() {
		this(256);
	}

	public ByteBuffer(int capacity) {
		data = new byte[Math.max(capacity, 16)];
	}

	/** A buffer holding a copy of the given bytes. */
	public ByteBuffer(byte[] initial) {
		data = new byte[Math.max(initial.length, 16)];
		System.arraycopy(initial, 0, data, 0, initial.length);
		count = initial.length;
	}

	private void ensure(int extra) {
		// Grow to double the capacity or to the needed size, whichever is larger: with 16 slots,
		// 10 used and 30 more needed, the new array has 40.
		if (count + extra > data.length) {
			int size = Math.max(data.length * 2, count + extra);
			byte[] bigger = new byte[size];
			System.arraycopy(data, 0, bigger, 0, count);
			data = bigger;
		}
	}

	public ByteBuffer append(byte b) {
		ensure(1);
		data[count++] = b;
		return this;
	}

	public ByteBuffer append(byte[] bytes) {
		return append(bytes, 0, bytes.length);
	}

	public ByteBuffer append(byte[] bytes, int off, int len) {
		ensure(len);
		System.arraycopy(bytes, off, data, count, len);
		count += len;
		return this;
	}

	/** Append the low 8 bits of each char. */
	public ByteBuffer append(String s) {
		ensure(s.length());
		for (int i = 0; i < s.length(); i++)
			data[count++] = (byte) s.charAt(i);
		return this;
	}

	public int size() {
		return count;
	}

	public byte get(int index) {
		return data[index];
	}

	public void clear() {
		// The array and its capacity are kept, and old bytes are overwritten by later appends.
		count = 0;
	}

	public byte[] toByteArray() {
		byte[] out = new byte[count];
		System.arraycopy(data, 0, out, 0, count);
		return out;
	}

	/** The contents followed by the suffix; the buffer itself is unchanged. */
	public byte[] toByteArrayWith(byte[] suffix) {
		int n = suffix != null ? suffix.length : 0;
		byte[] out = new byte[count + n];
		System.arraycopy(data, 0, out, 0, count);
		if (n > 0)
			System.arraycopy(suffix, 0, out, count, n);
		return out;
	}

	/** A stream over the current contents from offset. */
	public InputStream toInputStream(int offset) {
		// ByteArrayInputStream reads the array itself, not a copy; an offset at or past the count
		// gives an empty stream.
		return new ByteArrayInputStream(data, offset, Math.max(0, count - offset));
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(data, 0, count);
	}

	@Override
	public String toString() {
		char[] chars = new char[count];
		for (int i = 0; i < count; i++)
			chars[i] = (char) (data[i] & 0xff);
		return new String(chars);
	}
}
