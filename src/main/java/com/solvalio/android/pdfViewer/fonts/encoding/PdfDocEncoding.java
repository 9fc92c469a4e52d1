package com.solvalio.android.pdfViewer.fonts.encoding;

/**
 * PDFDocEncoding, the encoding of PDF text strings without a byte order mark (PDF specification, Annex D).
 * Codes below 0x18 are kept as the control characters they are (tab, line feed, carriage return).
 * Codes without a character map to U+FFFD.
 */
public class PdfDocEncoding extends FontEncoding {
	public static final String NAME = "PDFDocEncoding";

	/** The character of each code, 16 codes a line. */
	private static final String TABLE =
		"\000\001\002\003\004\005\006\007\010\011\012\013\014\015\016\017" + // 0x00
		"\020\021\022\023\024\025\026\027\u02D8\u02C7\u02C6\u02D9\u02DD\u02DB\u02DA\u02DC" + // 0x10
		" !\"#$%&'()*+,-./" + // 0x20
		"0123456789:;<=>?" + // 0x30
		"@ABCDEFGHIJKLMNO" + // 0x40
		"PQRSTUVWXYZ[\\]^_" + // 0x50
		"`abcdefghijklmno" + // 0x60
		"pqrstuvwxyz{|}~\uFFFD" + // 0x70
		"\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203A\u2212\u2030\u201E\u201C\u201D\u2018" + // 0x80
		"\u2019\u201A\u2122\uFB01\uFB02\u0141\u0152\u0160\u0178\u017D\u0131\u0142\u0153\u0161\u017E\uFFFD" + // 0x90
		"\u20AC\u00A1\u00A2\u00A3\u00A4\u00A5\u00A6\u00A7\u00A8\u00A9\u00AA\u00AB\u00AC\uFFFD\u00AE\u00AF" + // 0xA0
		"\u00B0\u00B1\u00B2\u00B3\u00B4\u00B5\u00B6\u00B7\u00B8\u00B9\u00BA\u00BB\u00BC\u00BD\u00BE\u00BF" + // 0xB0
		"\u00C0\u00C1\u00C2\u00C3\u00C4\u00C5\u00C6\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF" + // 0xC0
		"\u00D0\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D7\u00D8\u00D9\u00DA\u00DB\u00DC\u00DD\u00DE\u00DF" + // 0xD0
		"\u00E0\u00E1\u00E2\u00E3\u00E4\u00E5\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF" + // 0xE0
		"\u00F0\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F7\u00F8\u00F9\u00FA\u00FB\u00FC\u00FD\u00FE\u00FF"; // 0xF0

	protected PdfDocEncoding() {
		super(TABLE.toCharArray(), NAME);
	}

	/**
	 * A new instance (FontEncoding registers it under its name).
	 */
	public static PdfDocEncoding create() {
		return new PdfDocEncoding();
	}
}
