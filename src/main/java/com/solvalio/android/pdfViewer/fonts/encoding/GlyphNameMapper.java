package com.solvalio.android.pdfViewer.fonts.encoding;

/**
 * The full Mac OS Roman character set (Apple's mapping, with the euro at 0xDB and the Apple logo at 0xF0),
 * used to turn Unicode into the codes of (1,0) Macintosh cmaps of TrueType fonts.
 * Codes without a character map to U+FFFD.
 */
public class GlyphNameMapper extends FontEncoding {
	public static final String NAME = "MacOSRomanEncoding";

	private static GlyphNameMapper instance;

	/** The character of each code, 16 codes a line. */
	private static final String TABLE =
		"\000\001\002\003\004\005\006\007\010\011\012\013\014\015\016\017" + // 0x00
		"\020\021\022\023\024\025\026\027\030\031\032\033\034\035\036\037" + // 0x10
		" !\"#$%&'()*+,-./" + // 0x20
		"0123456789:;<=>?" + // 0x30
		"@ABCDEFGHIJKLMNO" + // 0x40
		"PQRSTUVWXYZ[\\]^_" + // 0x50
		"`abcdefghijklmno" + // 0x60
		"pqrstuvwxyz{|}~\177" + // 0x70
		"\u00C4\u00C5\u00C7\u00C9\u00D1\u00D6\u00DC\u00E1\u00E0\u00E2\u00E4\u00E3\u00E5\u00E7\u00E9\u00E8" + // 0x80
		"\u00EA\u00EB\u00ED\u00EC\u00EE\u00EF\u00F1\u00F3\u00F2\u00F4\u00F6\u00F5\u00FA\u00F9\u00FB\u00FC" + // 0x90
		"\u2020\u00B0\u00A2\u00A3\u00A7\u2022\u00B6\u00DF\u00AE\u00A9\u2122\u00B4\u00A8\u2260\u00C6\u00D8" + // 0xA0
		"\u221E\u00B1\u2264\u2265\u00A5\u00B5\u2202\u2211\u220F\u03C0\u222B\u00AA\u00BA\u03A9\u00E6\u00F8" + // 0xB0
		"\u00BF\u00A1\u00AC\u221A\u0192\u2248\u2206\u00AB\u00BB\u2026\u00A0\u00C0\u00C3\u00D5\u0152\u0153" + // 0xC0
		"\u2013\u2014\u201C\u201D\u2018\u2019\u00F7\u25CA\u00FF\u0178\u2044\u20AC\u2039\u203A\uFB01\uFB02" + // 0xD0
		"\u2021\u00B7\u201A\u201E\u2030\u00C2\u00CA\u00C1\u00CB\u00C8\u00CD\u00CE\u00CF\u00CC\u00D3\u00D4" + // 0xE0
		"\uF8FF\u00D2\u00DA\u00DB\u00D9\u0131\u02C6\u02DC\u00AF\u02D8\u02D9\u02DA\u00B8\u02DD\u02DB\u02C7"; // 0xF0

	protected GlyphNameMapper() {
		super(TABLE.toCharArray(), NAME);
	}

	/**
	 * A new instance (FontEncoding registers it under its name).
	 */
	public static GlyphNameMapper create() {
		return new GlyphNameMapper();
	}

	/**
	 * The shared instance.
	 */
	public static synchronized GlyphNameMapper getInstance() {
		if (instance == null)
			instance = create();
		return instance;
	}

	/**
	 * The Mac OS Roman code of a Unicode character, or -1 when it has none
	 * (used to look characters up in (1,0) Macintosh cmaps of TrueType fonts).
	 */
	public int map(char unicode) {
		return getCode(unicode);
	}
}
