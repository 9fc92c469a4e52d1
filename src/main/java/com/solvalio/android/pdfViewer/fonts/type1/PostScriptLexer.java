/*
 * Reads PostScript tokens one at a time from a stream wrapped in a PeekInputStream. nextToken
 * skips whitespace and % comments, then readNextObject picks a reader by peeking at the next
 * character and looking up its class bits in a 257-entry table: numbers, literal strings, names,
 * angle-bracket forms, or regular tokens. Each reader stores its result through a set*Token method
 * that sets tokenType and one value field, and the getters return those fields, so callers should
 * check getTokenType before reading a value. getTokenText builds its text lazily and keeps it
 * until the next nextToken call.
 */
package com.solvalio.android.pdfViewer.fonts.type1;

import com.solvalio.android.pdf.util.ContentStreamBase;
import com.solvalio.android.pdf.util.PeekInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An incremental PostScript scanner class.
 */
public class PostScriptLexer {
	// Special values for the tokenType field.
	public static final int TOKEN_NAME = 4;
	public static final int TOKEN_INT = 2;
	public static final int TOKEN_BYTES = 1;
	public static final int TOKEN_NONE = 0;
	public static final int TOKEN_EOF = -1;
	public static final int TOKEN_FLOAT = 3;
	public static final int TOKEN_STRING = 5;
	protected static final int TOKEN_KEYWORD = -2;

	/**
	 * Entry n scales a fraction of n digits; readNumber keeps dfracSize at nine or less, so the
	 * index stays inside the array.
	 */
	private static double[] POWERS_OF_TEN = { 1.0, 0.1, 0.01, 0.001, 0.0001, 0.00001, 0.000001, 0.0000001, 0.00000001, 0.000000001,
			0.0000000001 };
	/**
	 * Shared by every instance and filled lazily by readRegular, so a repeated one-character token
	 * from '!' to '~' reuses one String; the index is the character minus '!'.
	 */
	private static String[] NAME_CACHE = new String[0x5F]; // ! through ~

	/*
	 * Character class bits, indexed by character code:
	 * 0x01 ends a regular token, 0x02 whitespace, 0x04 hex digit, 0x08 octal digit,
	 * 0x10 ends a comment, 0x20 decimal digit or sign, 0x40 starts a number,
	 * 0x80 delimiter, 0x100 ends a name.
	 */
	private static int[] CHAR_FLAGS;

	static {
		// Worked values: '(' is 385 = 0x100+0x80+0x01 (ends a name, delimiter, ends a token);
		// '0'..'7' are 108 = 0x40+0x20+0x08+0x04; space is 259 = 0x100+0x02+0x01. Entry 256 stands
		// for end of input.
		int[] flags = new int[257];
		flags['\0'] = 401;
		flags['\t'] = 259;
		flags['\n'] = 275;
		flags['\f'] = 259;
		flags['\r'] = 275;
		flags[' '] = 259;
		flags['#'] = 256;
		flags['%'] = 257;
		flags['('] = 385;
		flags[')'] = 385;
		flags['+'] = 96;
		flags['-'] = 96;
		flags['.'] = 64;
		flags['/'] = 257;
		for (int i = '0'; i <= '7'; i++)
			flags[i] = 108;
		flags['8'] = 100;
		flags['9'] = 100;
		flags['<'] = 385;
		flags['>'] = 385;
		for (int i = 'A'; i <= 'F'; i++)
			flags[i] = 4;
		flags['['] = 385;
		flags[']'] = 385;
		for (int i = 'a'; i <= 'f'; i++)
			flags[i] = 4;
		flags['{'] = 385;
		flags['}'] = 385;
		flags[256] = 273;
		CHAR_FLAGS = flags;
	}

	private int intValue;

	private int tokenLength;

	private int bytesLength;

	private float floatValue;

	private byte[] bytesValue;

	private String stringValue;

	private String nameValue;

	/**
	 * The byte sequence skipToStreamEnd matches against the raw input.
	 */
	byte[] endstreamKeyword = { 101, 110, 100, 115, 116, 114, 101, 97, 109 };

	boolean extendedSyntax; // Enables exponents in numbers and nested parentheses in strings

	private char[] tokenChars;

	private byte[] stringBuffer;

	int tokenType;

	private String cachedToken;

	private ContentStreamBase input;

	/**
	 * Uses the basic syntax: numbers without exponents and strings without nested parentheses.
	 */
	public PostScriptLexer(InputStream in) throws IOException {
		this(in, false, true);
	}

	public PostScriptLexer(InputStream in, boolean extendedSyntax, boolean isCoreFont) throws IOException {
		this.extendedSyntax = extendedSyntax;
		tokenChars = new char[256];
		stringBuffer = new byte[256];
		tokenType = TOKEN_NONE;
		cachedToken = null;

		input = new PeekInputStream(in);
	}

	/**
	 * Reads at most three octal digits and stops early at a non-octal character; for example, the
	 * digits 1, 0, 1 give ((1*8)+0)*8+1 = 65.
	 */
	private char readOctalEscape() throws Exception {
		char c = 0;
		for (int i = 0; (flags(input.peek()) & 1 << 3) != 0; i++) {
			if (i >= 3) break;
			c = (char) ((c << 3) + (input.read() - '0'));
		}
		return c;
	}
	
	/**
	 * Expects a valid hex digit and does no check; for example, 'b' gives 'b' - 'a' + 10 = 11.
	 */
	public static int hexDigitValue(int c) {
	    return c < 'A' ? c - '0' : c < 'a' ? c - 'A' + 10 : c - 'a' + 10;
	  }


	public static boolean isDelimiter(int ch) {
		return (flags(ch) & 0x80) != 0;
	}

	/** The class bits of a character; end of input (-1) has its own entry at 256. */
	private static int flags(int ch) {
		// Both -1 and any value above 255 map to entry 256, so end of input gets its own class
		// bits.
		return CHAR_FLAGS[ch < 0 || ch > 255 ? 256 : ch];
	}

	private void readRegular() throws Exception {
		tokenLength = 0;
		// A '<' or '>' is taken alone or doubled, giving "<<" or ">>"; any other token runs until
		// a character with bit 0x01, that is whitespace, a delimiter, '%', '/' or end of input.
		if ((input.peek() == '<') || (input.peek() == '>')) {
			char c = (char) input.read();
			tokenChars[(this.tokenLength++)] = c;
			if (c == input.peek()) tokenChars[(this.tokenLength++)] = (char) input.read();
		} else while ((flags(input.peek()) & 1) == 0) {
				tokenChars[(this.tokenLength++)] = (char) input.read();
		}

		// An empty token means the first character was itself a delimiter such as ']' or ')', so
		// it becomes a one-character token; at end of input an EOFException is thrown instead.
		if (tokenLength == 0) {
			if (input.peek() == -1) throw new EOFException();
			tokenChars[(this.tokenLength++)] = (char) input.read();
		}

		if (tokenLength == 1) {
			int ch = tokenChars[0] - '!';
			if ((ch >= 0) && (ch < 0x5F)) {
				if (NAME_CACHE[ch] == null) NAME_CACHE[ch] = new String(tokenChars, 0, tokenLength);
				setStringToken(NAME_CACHE[ch]);
				return;
			}

		}

		setStringToken(new String(tokenChars, 0, tokenLength));
	}

	/**
	 * Escaped characters come back from readStringChar tagged with 0x20000, so an escaped ')'
	 * reads as 0x20029 rather than 41 and does not close the string; the byte cast then keeps only
	 * the low eight bits. The buffer grows by 256 bytes in a local copy and leaves stringBuffer
	 * unchanged.
	 */
	private void readLiteralString() throws Exception {
		input.read();
		byte[] buf = stringBuffer;

		bytesLength = 0;
		int parenLevel = 1;
		while (true) {
			int n = readStringChar();
			if (extendedSyntax && (n == 40)) {
				parenLevel++;
			} else if (n == 41) {
				parenLevel--;
				if (parenLevel == 0) break;
			}

			if (bytesLength >= buf.length) {
				byte[] b = new byte[buf.length + 256];
				System.arraycopy(buf, 0, b, 0, buf.length);
				buf = b;
			}
			buf[(bytesLength++)] = (byte) n;
		}

		byte[] returnVal = new byte[bytesLength];
		System.arraycopy(buf, 0, returnVal, 0, bytesLength);
		setBytesToken(returnVal);
	}

	/**
	 * Whitespace and comments are skipped before each digit, so "<4 1>" decodes the same as
	 * "<41>"; 55 is 'A' - 10 and 87 is 'a' - 10.
	 */
	private int readHexDigit() throws Exception {
		int hex;

		skipWhitespaceAndComments();

		int ch = input.peek();
		if ((ch >= 48) && (ch <= 57)) hex = input.read() - 48;
		else if ((ch >= 65) && (ch <= 70)) hex = input.read() - 55;
		else if ((ch >= 97) && (ch <= 102)) hex = input.read() - 87;
		else if (ch == -1) throw new EOFException();
		else throw new PsSyntaxException();
		return hex;
	}

	/**
	 * Skips the '/', then collects characters until one with bit 0x100. '#' carries that bit and
	 * is decoded as a two-digit hex escape, so "/A#20B" yields 'A', 0x20, 'B'. The name stops at
	 * 127 characters and any rest stays in the input; a #00 escape throws.
	 */
	private void readName() throws Exception {
		tokenLength = 0;

		input.read();
		while (tokenLength < 0x7F) {
			if ((flags(input.peek()) & 0x100) == 0) {
				char c = (char) input.read();
				tokenChars[(this.tokenLength++)] = c;
			} else if (input.peek() == 35) {
				// #xx escape
				input.read();
				char ch = (char) ((readHexDigit() << 4) + readHexDigit());
				if (ch == 0) throw new PsSyntaxException();
				tokenChars[(this.tokenLength++)] = ch;
			} else {
				break;
			}
		}

		setNameToken(new String(tokenChars, 0, tokenLength));
	}

	/**
	 * Returns a plain character as read. A backslash followed by CR, LF or CRLF is dropped
	 * together with the line end; any other backslash is decoded by readEscapeChar.
	 */
	private int readStringChar() throws Exception {
		int n;
		// a backslash followed by an end of line continues the string
		do {
			if ((n = input.read()) == -1)
				throw new EOFException();
			if (n != 92)
				return n;
		} while (consumeEol());
		n = readEscapeChar();
		return n;
	}

	/**
	 * Accepts CR, LF or CRLF and reports whether any of them was consumed.
	 */
	private boolean consumeEol() throws Exception {
		boolean eol = input.peek() == 13;
		if (eol) input.read();
		if (input.peek() == 10) {
			input.read();
			eol = true;
		}
		return eol;
	}

	/**
	 * An odd digit count pads the last byte with a zero nibble, so "<412>" gives 0x41, 0x20; eof
	 * marks that the closing '>' was already read while pairing digits.
	 */
	private byte[] readHexString() throws Exception {
		boolean eof = false;
		byte[] buf = stringBuffer;
		bytesLength = 0;
		while (true) {
			skipWhitespaceAndComments();
			if (input.peek() == 62) {
				input.read();
				break;
			}
			int xc = readHexDigit();
			skipWhitespaceAndComments();
			int xo;
			if (input.peek() == 62) {
				eof = true;
				xo = 0;
				input.read();
			} else {
				xo = readHexDigit();
			}

			if (bytesLength == buf.length) {
				byte[] b = new byte[buf.length + 1024];
				System.arraycopy(buf, 0, b, 0, buf.length);
				buf = b;
			}
			buf[(bytesLength++)] = (byte) ((xc << 4) + xo);
			if (eof) break;
		}
		byte[] returnVal = new byte[bytesLength];
		System.arraycopy(buf, 0, returnVal, 0, bytesLength);
		return returnVal;
	}

	private void readNextObject() throws Exception {
		// Bit 0x40 covers digits, '+', '-' and '.', so a lone "-" becomes int 0 and a lone "."
		// becomes float 0.0.
		if ((flags(input.peek()) & 1 << 6) != 0) readNumber();
		else switch (input.peek()) {
		case -1:
			tokenType = TOKEN_EOF;
			break;
		case 40:
			readLiteralString();
			break;
		case 47:
			readName();
			break;
		case 60:
			readAngleBracket();
			break;
		default:
			readRegular();
		}
	}

	/**
	 * Named escapes for tab, CR, backspace, LF and form feed return plain control codes. Octal and
	 * all other escapes are tagged with 0x20000, so the caller never confuses them with a
	 * delimiter.
	 */
	private int readEscapeChar() throws Exception {
		if ((flags(input.peek()) & 1 << 3) != 0) return 0x20000 | readOctalEscape();
		int ch = input.read();
		switch (ch) {
		case 116:
			return 9;
		case 114:
			return 13;
		case 98:
			return 8;
		case 110:
			return 10;
		case 102:
			return 12;
		case -1:
			throw new EOFException();
		}

		return 0x20000 | ch;
	}

	/**
	 * "<<" becomes a string token; anything else after '<' is read as a hex string into a bytes
	 * token.
	 */
	private void readAngleBracket() throws Exception {
		input.read();
		if (input.peek() == 60) {
			input.read();
			setStringToken("<<");
		} else {
			byte[] returnVal = readHexString();
			setBytesToken(returnVal);
		}
	}

	/**
	 * Worked example: "-12.5" gives neg, d = 12, dfrac = 5 and dfracSize = 1, so r = 5*0.1 + 12 =
	 * 12.5, then -12.5. With extendedSyntax, "1.5e2" gives 1.5 * 10^2 = 150, and the exponent ends
	 * the token. A second '.' stops the number, leaving the rest for the next token.
	 */
	private void readNumber() throws Exception {
		int dfrac = 0;

		int d = 0;
		boolean isReal = false;
		boolean neg = false;
		int dfracSize = 0;
		if (input.peek() == 45) {
			input.read();
			if (input.peek() == 124) {
				input.read();

				setStringToken("-|");
				return;
			}
			neg = true;
		} else if (input.peek() == 43) {
			input.read();
		}
		while (((input.peek() >= 48) && (input.peek() <= 57)) || (((input.peek() == 46 || ((extendedSyntax) && ((input.peek() == 'e') || (input
				.peek() == 'E'))))))) {
			if (input.peek() == 46) {
				if (isReal) break;
				isReal = true;
				input.read();
				continue;
			} else if ((extendedSyntax) && ((input.peek() == 'e') || (input.peek() == 'E'))) {
				double exp = 0.0D;
				boolean positiveExponent = true;
				input.read();
				if (input.peek() == 45) {
					positiveExponent = false;
					input.read();
				} else if (input.peek() == 43) {
					input.read();
				}
				while ((input.peek() >= 48) && (input.peek() <= 57)) {
					exp = exp * 10.0D + (input.peek() - 48);
					input.read();
				}
				double scale = positiveExponent ? exp : (-exp);
				scale = Math.pow(10.0D, scale);
				double r = dfrac * POWERS_OF_TEN[dfracSize];
				r += d;
				r *= scale;
				setFloatToken((float) (neg ? -r : r));
				return;
			}
			int ch = input.read() - 48;
			if (isReal) {
				// at most nine fraction digits are kept
				if (++dfracSize < 10) dfrac = dfrac * 10 + ch;
				else dfracSize--;
			} else {
				d = d * 10 + ch;
			}

		}

		if (isReal) {
			double r = dfrac * POWERS_OF_TEN[dfracSize];
			r += d;
			setFloatToken((float) (neg ? -r : r));
		} else {
			int r = neg ? -d : d;
			setIntToken(r);
		}
	}

	public void nextToken() throws Exception {
		// Clears the cached text so getTokenText reflects the new token.
		cachedToken = null;
		skipWhitespaceAndComments();
		readNextObject();
	}

	protected void setFloatToken(float f) {
		tokenType = TOKEN_FLOAT;
		floatValue = f;
	}

	protected void setStringToken(String token) {
		tokenType = TOKEN_STRING;
		stringValue = token;
	}

	protected void setBytesToken(byte[] chars) {
		tokenType = TOKEN_BYTES;
		bytesValue = chars;
	}

	public int getTokenType() {
		return tokenType;
	}

	/**
	 * Names match without their slash and bytes match through their text; numbers never match. It
	 * also returns at end of input, so callers must check the token type to tell a match from
	 * running out.
	 */
	public void skipUntil(String name) throws Exception {
		while (true) {
			nextToken();
			switch (getTokenType()) {
			case TOKEN_EOF:
				return;
			case TOKEN_BYTES:
				if (getTokenText().equals(name)) return;
				break;
			case TOKEN_NAME:
				if (getName().equals(name)) return;
				break;
			case TOKEN_STRING:
				if (getString().equals(name)) return;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Works on raw bytes and stops right after the last keyword byte or at end of input; on a
	 * mismatch, matching restarts at 1 when the byte equals the keyword's first byte.
	 */
	public void skipToStreamEnd() throws Exception {
		int state = 0;
		int ch = input.read();
		while (ch != -1) {
			if (ch == endstreamKeyword[state]) {
				state++;
				if (state == endstreamKeyword.length) break;
			} else {
				state = (ch == endstreamKeyword[0]) ? 1 : 0;
			}

			ch = input.read();
		}
	}

	protected void setIntToken(int ch) {
		tokenType = TOKEN_INT;
		intValue = ch;
	}

	protected void setNameToken(String name) {
		tokenType = TOKEN_NAME;
		nameValue = name;
	}

	/**
	 * Names get their '/' back, and bytes are decoded with the platform default charset; an
	 * end-of-input token yields null.
	 */
	public String getTokenText() {
		if (cachedToken == null) {
			switch (tokenType) {
			case TOKEN_NAME:
				cachedToken = ("/" + nameValue);
				break;
			case TOKEN_INT:
				cachedToken = Integer.toString(intValue, 10);
				break;
			case TOKEN_FLOAT:
				cachedToken = Float.toString(floatValue);
				break;
			case TOKEN_BYTES:
				cachedToken = new String(bytesValue);
				break;
			case TOKEN_STRING:
				cachedToken = stringValue;
			default:
				break;
			}
		}
		return cachedToken;
	}

	public String getName() {
		return nameValue;
	}

	public boolean isValid() {
		return true;
	}

	public void close() throws IOException {
		input.close();
	}

	
	  public ContentStreamBase getInput() {
		  return this.input;
	  }
	 

	/**
	 * An int token is widened to float; every other type returns the last float value.
	 */
	public float getNumber() {
		return tokenType == TOKEN_INT ? intValue : floatValue;
	}

	public String getString() {
		return stringValue;
	}

	public void skipWhitespaceAndComments() throws Exception {
		for (;;) {
			// Comments run from '%' to just before a character with bit 0x10 (CR, LF, NUL or end
			// of input); the line end is left for the next pass of the loop.
			if ((flags(input.peek()) & 1 << 1) != 0) {
				input.read();
				continue;
			}
			if (input.peek() != 37) break;

			input.read();
			while ((flags(input.peek()) & 1 << 4) == 0)
				input.read();
		}
	}

	public byte[] getBytes() {
		return bytesValue;
	}

	public void skipToDelimiter() throws Exception {
		// Consumes characters while each has any of bits 0x01, 0x10 or 0x100, and stops at end of
		// input.
		while ((flags(input.peek()) & 0x111) != 0 && input.peek() != -1)
			input.read();
	}

	public int getInt() {
		// A float token is rounded, so 2.5 gives 3; any other type returns the last int value.
		return tokenType == TOKEN_FLOAT ? Math.round(floatValue) : intValue;
	}
}
