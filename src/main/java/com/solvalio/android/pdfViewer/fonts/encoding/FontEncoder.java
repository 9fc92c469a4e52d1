package com.solvalio.android.pdfViewer.fonts.encoding;

/**
 * The encoding used to turn text into bytes for the standard fonts (form field
 * values, text drawn by PageContentWriter): WinAnsiEncoding, with control codes kept as they are.
 * Characters it cannot encode become spaces (encode(s, false)) or give null (encode(s, true)).
 */
public class FontEncoder extends FontEncoding {
	public static final String NAME = "FontEncoder";

	private static final char UNDEFINED = '\uFFFD';

	/** Codes 128 to 159 of WinAnsiEncoding; the rest is Latin-1. */
	private static final char[] HIGH = {
		'\u20AC', UNDEFINED, '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021',
		'\u02C6', '\u2030', '\u0160', '\u2039', '\u0152', UNDEFINED, '\u017D', UNDEFINED,
		UNDEFINED, '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014',
		'\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', UNDEFINED, '\u017E', '\u0178'
	};

	private static FontEncoder instance;

	protected FontEncoder() {
		super(table(), NAME);
	}

	private static char[] table() {
		char[] chars = new char[256];
		for (int k = 0; k < 256; ++k)
			chars[k] = (char) k;
		System.arraycopy(HIGH, 0, chars, 128, HIGH.length);
		return chars;
	}

	/**
	 * A new instance (FontEncoding registers it under its name).
	 */
	public static FontEncoder create() {
		return new FontEncoder();
	}

	/**
	 * The shared instance.
	 */
	public static synchronized FontEncoder getInstance() {
		if (instance == null)
			instance = create();
		return instance;
	}
}
