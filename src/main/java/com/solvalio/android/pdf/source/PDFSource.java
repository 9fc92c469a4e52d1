package com.solvalio.android.pdf.source;

import java.io.IOException;

/**
 * Where a PDF document comes from: a file or a stream read into memory.
 */
public interface PDFSource {

	/**
	 * The bytes of the document; the same object on every call.
	 */
	PDFContent getContent() throws IOException;

	/**
	 * The file name of the document (without directories), or null if unknown.
	 */
	String getName();

	/**
	 * The full path of the document, or null if it was not read from a file.
	 */
	String getPath();

	/**
	 * Release the file or memory behind the content.
	 */
	void close();
}
