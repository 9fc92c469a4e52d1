package com.solvalio.android.pdf;

/**
 * Error raised while reading, decoding or writing a PDF. Unchecked, so that value lookups need no try.
 */
public class PDFException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PDFException() {
		super();
	}

	public PDFException(String message) {
		super(message);
	}

	/**
	 * The cause keeps the underlying error, an I/O failure for example, for the log.
	 */
	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}
}
