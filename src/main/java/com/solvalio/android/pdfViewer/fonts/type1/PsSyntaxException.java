package com.solvalio.android.pdfViewer.fonts.type1;

/**
 * PostScript that can't be read (a font program's or a CMap's).
 */
public class PsSyntaxException extends Exception {
	/**
	 * Checked, so every caller that lexes PostScript has to handle or declare it.
	 */
	public PsSyntaxException() {
	}

	public PsSyntaxException(String message) {
		super(message);
	}
}
