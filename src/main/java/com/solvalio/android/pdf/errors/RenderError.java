package com.solvalio.android.pdf.errors;

/**
 * A problem met while drawing a page that did not stop the drawing.
 */
public class RenderError {

	private final String message;
	private final Throwable cause;

	/**
	 * With no cause, toString gives the message alone.
	 */
	public RenderError(String message) {
		this(message, null);
	}

	public RenderError(String message, Throwable cause) {
		this.message = message;
		this.cause = cause;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getCause() {
		return cause;
	}

	@Override
	public String toString() {
		return cause != null ? message + cause.toString() : message; // the messages end with ": "
	}
}
