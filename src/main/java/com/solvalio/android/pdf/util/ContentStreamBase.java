package com.solvalio.android.pdf.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can look one byte ahead and report its position; the parsers read from it.
 */
public abstract class ContentStreamBase extends InputStream {

	/**
	 * Return the next byte without consuming it, or -1 at the end.
	 */
	public abstract int peek() throws IOException;

	/** Position of the next byte to read, counted from the start of the stream (-1 if unknown). */
	public long position() {
		// Streams that do not track their position keep this -1.
		return -1;
	}

	/** Drop the byte returned by the last peek(); by default it reads the peeked byte. */
	public void consumePeek() throws IOException {
		// Subclasses that hold the peeked byte can override this to drop it without reading again.
		read();
	}
}
