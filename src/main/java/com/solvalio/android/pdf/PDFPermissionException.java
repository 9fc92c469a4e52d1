package com.solvalio.android.pdf;

/**
 * Raised when the document permissions forbid an operation (for example filling a form field).
 */
public class PDFPermissionException extends PDFException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends the unchecked PDFException, so code catching PDFException also catches permission
	 * refusals.
	 */
	public PDFPermissionException() {
		super();
	}

	public PDFPermissionException(String message) {
		super(message);
	}

	public PDFPermissionException(String message, Throwable cause) {
		super(message, cause);
	}
}
