/*
 * Holds one fixed table of glyph name strings as a public constant. The private constructor keeps
 * the class from being instantiated outside itself, so the table is reached only through the
 * static field.
 */
package com.solvalio.android.pdfViewer.fonts.type1;

/**
 * The 258 standard Macintosh glyph names, in the order of a TrueType 'post' table (formats 1 and 2).
 */
public class GlyphNames {
	/**
	 * Index i gives the name of glyph name index i, from 0 to 257 (258 entries), and an index
	 * outside that range throws ArrayIndexOutOfBoundsException. The trailing numbers give the
	 * index of the first entry on each row. For example, the row marked 32 runs equal, greater,
	 * question, at, so "A" is 36; likewise "a" is 68 and the last entry, "dcroat", is 257.
	 * Changing the order or count of entries shifts every later index.
	 */
	public static final String[] STANDARD_NAMES = {
		".notdef", ".null", "nonmarkingreturn", "space", "exclam", "quotedbl", "numbersign", "dollar", // 0
		"percent", "ampersand", "quotesingle", "parenleft", "parenright", "asterisk", "plus", "comma", // 8
		"hyphen", "period", "slash", "zero", "one", "two", "three", "four", // 16
		"five", "six", "seven", "eight", "nine", "colon", "semicolon", "less", // 24
		"equal", "greater", "question", "at", "A", "B", "C", "D", // 32
		"E", "F", "G", "H", "I", "J", "K", "L", // 40
		"M", "N", "O", "P", "Q", "R", "S", "T", // 48
		"U", "V", "W", "X", "Y", "Z", "bracketleft", "backslash", // 56
		"bracketright", "asciicircum", "underscore", "grave", "a", "b", "c", "d", // 64
		"e", "f", "g", "h", "i", "j", "k", "l", // 72
		"m", "n", "o", "p", "q", "r", "s", "t", // 80
		"u", "v", "w", "x", "y", "z", "braceleft", "bar", // 88
		"braceright", "asciitilde", "Adieresis", "Aring", "Ccedilla", "Eacute", "Ntilde", "Odieresis", // 96
		"Udieresis", "aacute", "agrave", "acircumflex", "adieresis", "atilde", "aring", "ccedilla", // 104
		"eacute", "egrave", "ecircumflex", "edieresis", "iacute", "igrave", "icircumflex", "idieresis", // 112
		"ntilde", "oacute", "ograve", "ocircumflex", "odieresis", "otilde", "uacute", "ugrave", // 120
		"ucircumflex", "udieresis", "dagger", "degree", "cent", "sterling", "section", "bullet", // 128
		"paragraph", "germandbls", "registered", "copyright", "trademark", "acute", "dieresis", "notequal", // 136
		"AE", "Oslash", "infinity", "plusminus", "lessequal", "greaterequal", "yen", "mu", // 144
		"partialdiff", "summation", "product", "pi", "integral", "ordfeminine", "ordmasculine", "Omega", // 152
		"ae", "oslash", "questiondown", "exclamdown", "logicalnot", "radical", "florin", "approxequal", // 160
		"Delta", "guillemotleft", "guillemotright", "ellipsis", "nonbreakingspace", "Agrave", "Atilde", "Otilde", // 168
		"OE", "oe", "endash", "emdash", "quotedblleft", "quotedblright", "quoteleft", "quoteright", // 176
		"divide", "lozenge", "ydieresis", "Ydieresis", "fraction", "currency", "guilsinglleft", "guilsinglright", // 184
		"fi", "fl", "daggerdbl", "periodcentered", "quotesinglbase", "quotedblbase", "perthousand", "Acircumflex", // 192
		"Ecircumflex", "Aacute", "Edieresis", "Egrave", "Iacute", "Icircumflex", "Idieresis", "Igrave", // 200
		"Oacute", "Ocircumflex", "apple", "Ograve", "Uacute", "Ucircumflex", "Ugrave", "dotlessi", // 208
		"circumflex", "tilde", "macron", "breve", "dotaccent", "ring", "cedilla", "hungarumlaut", // 216
		"ogonek", "caron", "Lslash", "lslash", "Scaron", "scaron", "Zcaron", "zcaron", // 224
		"brokenbar", "Eth", "eth", "Yacute", "yacute", "Thorn", "thorn", "minus", // 232
		"multiply", "onesuperior", "twosuperior", "threesuperior", "onehalf", "onequarter", "threequarters", "franc", // 240
		"Gbreve", "gbreve", "Idotaccent", "Scedilla", "scedilla", "Cacute", "cacute", "Ccaron", // 248
		"ccaron", "dcroat", // 256
	};

	/**
	 * Left empty and private because the class only carries the static table.
	 */
	private GlyphNames() {
	}
}
