package com.solvalio.android.pdfViewer.fonts.encoding;

/**
 * MacRomanEncoding as the PDF specification defines it (Annex D): Mac OS Roman
 * without the 15 symbols it lacks (notequal, infinity, apple...).
 * Codes without a character map to U+FFFD.
 */
public class MacRomanEncoding extends FontEncoding {
	public static final String NAME = "MacRomanEncoding";

	private static MacRomanEncoding instance;

	/** The character of each code, 16 codes a line. */
	private static final String TABLE =
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD" + // 0x00
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD" + // 0x10
		" !\"#$%&'()*+,-./" + // 0x20
		"0123456789:;<=>?" + // 0x30
		"@ABCDEFGHIJKLMNO" + // 0x40
		"PQRSTUVWXYZ[\\]^_" + // 0x50
		"`abcdefghijklmno" + // 0x60
		"pqrstuvwxyz{|}~\uFFFD" + // 0x70
		"\u00C4\u00C5\u00C7\u00C9\u00D1\u00D6\u00DC\u00E1\u00E0\u00E2\u00E4\u00E3\u00E5\u00E7\u00E9\u00E8" + // 0x80
		"\u00EA\u00EB\u00ED\u00EC\u00EE\u00EF\u00F1\u00F3\u00F2\u00F4\u00F6\u00F5\u00FA\u00F9\u00FB\u00FC" + // 0x90
		"\u2020\u00B0\u00A2\u00A3\u00A7\u2022\u00B6\u00DF\u00AE\u00A9\u2122\u00B4\u00A8\uFFFD\u00C6\u00D8" + // 0xA0
		"\uFFFD\u00B1\uFFFD\uFFFD\u00A5\u00B5\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\u00AA\u00BA\uFFFD\u00E6\u00F8" + // 0xB0
		"\u00BF\u00A1\u00AC\uFFFD\u0192\uFFFD\uFFFD\u00AB\u00BB\u2026\u00A0\u00C0\u00C3\u00D5\u0152\u0153" + // 0xC0
		"\u2013\u2014\u201C\u201D\u2018\u2019\u00F7\uFFFD\u00FF\u0178\u2044\u00A4\u2039\u203A\uFB01\uFB02" + // 0xD0
		"\u2021\u00B7\u201A\u201E\u2030\u00C2\u00CA\u00C1\u00CB\u00C8\u00CD\u00CE\u00CF\u00CC\u00D3\u00D4" + // 0xE0
		"\uFFFD\u00D2\u00DA\u00DB\u00D9\u0131\u02C6\u02DC\u00AF\u02D8\u02D9\u02DA\u00B8\u02DD\u02DB\u02C7"; // 0xF0

	protected MacRomanEncoding() {
		super(TABLE.toCharArray(), NAME);
	}

	/**
	 * A new instance (FontEncoding registers it under its name).
	 */
	public static MacRomanEncoding create() {
		return new MacRomanEncoding();
	}

	/**
	 * The shared instance.
	 */
	public static synchronized MacRomanEncoding getInstance() {
		if (instance == null)
			instance = create();
		return instance;
	}
}
