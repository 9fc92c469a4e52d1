package com.solvalio.android.pdfViewer.fonts.encoding;

/**
 * The standard Latin-text encoding of Type 1 fonts (PDF specification, Annex D).
 * Codes without a character map to U+FFFD.
 */
public class StandardEncoding extends FontEncoding {
	public static final String NAME = "StandardEncoding";

	/** The character of each code, 16 codes a line. */
	private static final String TABLE =
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD" + // 0x00
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD" + // 0x10
		" !\"#$%&\u2019()*+,-./" + // 0x20
		"0123456789:;<=>?" + // 0x30
		"@ABCDEFGHIJKLMNO" + // 0x40
		"PQRSTUVWXYZ[\\]^_" + // 0x50
		"\u2018abcdefghijklmno" + // 0x60
		"pqrstuvwxyz{|}~\uFFFD" + // 0x70
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD" + // 0x80
		"\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD" + // 0x90
		"\uFFFD\u00A1\u00A2\u00A3\u2044\u00A5\u0192\u00A7\u00A4'\u201C\u00AB\u2039\u203A\uFB01\uFB02" + // 0xA0
		"\uFFFD\u2013\u2020\u2021\u00B7\uFFFD\u00B6\u2022\u201A\u201E\u201D\u00BB\u2026\u2030\uFFFD\u00BF" + // 0xB0
		"\uFFFD`\u00B4\u02C6\u02DC\u00AF\u02D8\u02D9\u00A8\uFFFD\u02DA\u00B8\uFFFD\u02DD\u02DB\u02C7" + // 0xC0
		"\u2014\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD" + // 0xD0
		"\uFFFD\u00C6\uFFFD\u00AA\uFFFD\uFFFD\uFFFD\uFFFD\u0141\u00D8\u0152\u00BA\uFFFD\uFFFD\uFFFD\uFFFD" + // 0xE0
		"\uFFFD\u00E6\uFFFD\uFFFD\uFFFD\u0131\uFFFD\uFFFD\u0142\u00F8\u0153\u00DF\uFFFD\uFFFD\uFFFD\uFFFD"; // 0xF0

	public StandardEncoding() {
		super(TABLE.toCharArray(), NAME);
	}
}
