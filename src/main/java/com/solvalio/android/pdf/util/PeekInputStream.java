/*
 * Wraps an InputStream with one byte of lookahead and a count of consumed bytes. peek reads ahead
 * without advancing the position, while read, consumePeek and skip use up the buffered byte first.
 * A peeked value of -1 means nothing is buffered, so peeking at end of stream asks the source
 * again.
 */
package com.solvalio.android.pdf.util;

import java.io.IOException;
import java.io.InputStream;

public class PeekInputStream extends ContentStreamBase {
	private InputStream source;
	private int peeked = -1;
	private long position = 0;

	public PeekInputStream(InputStream source) {
		this.source = source;
	}

	@Override
	public long position() {
		return position;
	}

	@Override
	public int peek() throws IOException {
		if (peeked != -1) {
			return peeked;
		}

		peeked = source.read();
		return peeked;
	}

	/**
	 * Advances position only when a byte was actually buffered.
	 */
	public void consumePeek() {
		if (peeked != -1) {
			position++;
		}
		
		peeked = -1;
	}

	@Override
	public int read() throws IOException {
		position++;
		int readByte;
		if (peeked != -1) {
			readByte = peeked;
			peeked = -1;
		} else {
			readByte = source.read();
		}

		return readByte;
	}

	@Override
	public long skip(long ammount) throws IOException {
		long skipped;
		if (peeked == -1) {
			skipped = source.skip(ammount);
		} else {
			peeked = -1;
			// The buffered byte counts as one of the skipped bytes.
			skipped = 1 + source.skip(ammount - 1);
		}
		position += skipped;
		return skipped;
	}
}
