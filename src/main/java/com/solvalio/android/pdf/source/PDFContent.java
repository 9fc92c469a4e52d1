package com.solvalio.android.pdf.source;

import java.io.IOException;

/**
 * The bytes of a PDF file, read at any position.
 */
public interface PDFContent {

	/**
	 * The number of bytes.
	 */
	long length();

	/**
	 * Read up to len bytes starting at pos into buf[off...].
	 * @return The number of bytes read, or -1 if pos is at or past the end.
	 */
	int read(long pos, byte[] buf, int off, int len) throws IOException;
}
