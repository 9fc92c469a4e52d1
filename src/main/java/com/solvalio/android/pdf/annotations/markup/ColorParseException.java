package com.solvalio.android.pdf.annotations.markup;

/**
 * A colour array that has no 1, 3 or 4 numbers.
 */
public class ColorParseException extends Exception {
	/**
	 * Thrown by AppearanceBuilder.parseColor for a missing array or a wrong count of numbers.
	 */
	public ColorParseException(String message) {
		super(message);
	}
}
