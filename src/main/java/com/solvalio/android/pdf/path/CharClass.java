package com.solvalio.android.pdf.path;

/**
 * Character classes of the PDF syntax (PDF 32000 7.2.2).
 */
public final class CharClass {

	private CharClass() {
	}

	/** NUL, TAB, LF, FF, CR and SPACE. */
	public static boolean isWhitespace(int c) {
		// The mask maps EOF (-1) to 0xff, which is not whitespace. Values of 256 and up wrap
		// around, so chars go through the bounded overload below.
		c &= 0xff;
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
	}

	public static boolean isWhitespace(char c) {
		// Without the bound, the mask would turn U+0120 into 0x20 and call it a space.
		return c < 256 && isWhitespace((int) c);
	}

	public static boolean isWhitespace(byte b) {
		return isWhitespace(b & 0xff);
	}

	/** The delimiters ( ) < > [ ] { } / %, and also whitespace (a token boundary). */
	public static boolean isDelimiter(int c) {
		c &= 0xff;
		switch (c) {
		case '(': case ')': case '<': case '>': case '[': case ']': case '{': case '}': case '/': case '%':
			return true;
		default:
			return isWhitespace(c);
		}
	}

	public static boolean isDelimiter(char c) {
		return c < 256 && isDelimiter((int) c);
	}

	public static boolean isDelimiter(byte b) {
		return isDelimiter(b & 0xff);
	}

	/** Neither whitespace nor a delimiter. */
	public static boolean isRegular(int c) {
		return !isDelimiter(c);
	}
}
