package com.solvalio.android.pdf.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can look one byte ahead and report its position; the parsers read from it.
 * Subclasses override one of position() / getPosition() (they are one value) and one of
 * consumePeek() / discardPeek() (drop the byte last returned by peek()).
 */
public abstract class ContentStreamBase extends InputStream {

	private boolean inPosition;

	/**
	 * Return the next byte without consuming it, or -1 at the end.
	 */
	public abstract int peek() throws IOException;

	/** Position of the next byte to read, counted from the start of the stream (-1 if unknown). */
	public long position() {
		if (inPosition)
			return -1;
		inPosition = true;
		try {
			return getPosition();
		} finally {
			inPosition = false;
		}
	}

	/** Synonym of position(). */
	public long getPosition() {
		if (inPosition)
			return -1;
		inPosition = true;
		try {
			return position();
		} finally {
			inPosition = false;
		}
	}

	/** Drop the byte returned by the last peek(). */
	public void consumePeek() throws IOException {
		discardPeek();
	}

	/** Synonym of consumePeek(); by default it reads the peeked byte. */
	public void discardPeek() throws IOException {
		read();
	}
}
