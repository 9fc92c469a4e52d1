package com.solvalio.android.pdfViewer.fonts.encoding;

/**
 * The encoding of fonts whose codes are their characters (fonts without an /Encoding
 * and without a built-in one that says otherwise): code k is the character k.
 */
public class ImplicitEncoding extends FontEncoding {
	public static final String NAME = "ImplicitEncoding";

	public ImplicitEncoding() {
		super(table(), NAME);
	}

	private static char[] table() {
		char[] chars = new char[256];
		for (int k = 0; k < 256; ++k)
			chars[k] = (char) k;
		return chars;
	}
}
