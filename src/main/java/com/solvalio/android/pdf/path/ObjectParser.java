package com.solvalio.android.pdf.path;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfCipher;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.objects.ByteSource;
import com.solvalio.android.pdf.objects.FileStreamSource;
import com.solvalio.android.pdf.objects.Operator;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.util.ContentStreamBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The PDF lexer and object parser (PDF 32000 7.2, 7.3): tokens, direct objects, references,
 * streams and indirect objects.  Strings and streams of an indirect object are decrypted when a
 * decrypter is given.
 */
public final class ObjectParser {

	/**
	 * The token readToken returns at the end of the input (it is never null).
	 */
	public static final Operator EOF = new Operator("");

	/**
	 * Raw bytes, compared against file data without any charset decoding.
	 */
	private static final byte[] ENDSTREAM = { 'e', 'n', 'd', 's', 't', 'r', 'e', 'a', 'm' };

	private final ContentStreamBase in;
	private final XRefReader reader;
	private final PdfEncryption decrypter;
	private int objNum;
	private int gen;

	/** Tokens read ahead and given back, last one on top, with the position each started at. */
	private final ArrayList<PdfValue> pushback = new ArrayList<PdfValue>();
	/**
	 * Parallel to pushback: index i holds the start of token i, and both lists always grow and
	 * shrink together.
	 */
	private final ArrayList<Long> pushbackPos = new ArrayList<Long>();
	private boolean marked;
	/** Where the token returned last by next() started (-1 if unknown). */
	private long lastTokenStart = -1;

	private ObjectParser(ContentStreamBase in, XRefReader reader, PdfEncryption decrypter) {
		this.in = in;
		this.reader = reader;
		this.decrypter = decrypter;
	}

	/**
	 * Read one token: a number (PdfInteger for integers), name, string, boolean, null, or an Operator
	 * for keywords and the delimiters << >> [ ] { }.  Returns EOF at the end of the input.
	 */
	public static PdfValue readToken(ContentStreamBase in) throws PDFException {
		// A fresh parser per call has no pushback, so nothing read ahead is lost. With no
		// decrypter, strings come back as stored.
		PdfValue token = new ObjectParser(in, null, null).lex();
		return token != null ? token : EOF;
	}

	/**
	 * Read one complete object: a direct value, an "n g R" reference, a dictionary, an array, or a
	 * dictionary followed by stream data (a PdfStream).  Returns null at the end of the input and the
	 * Operator itself for a keyword that starts no value.  Finding "n g R" and "stream" needs tokens read
	 * ahead: they are given back to a TokenSource or to a stream with mark/reset (ChunkedStream); other
	 * streams lose them, so read content streams from those with readToken.
	 */
	public static PdfValue readObject(ContentStreamBase in, XRefReader reader) throws PDFException {
		ObjectParser parser = new ObjectParser(in, reader, null);
		PdfValue obj = parser.parseTop();
		// The parser is discarded, so tokens read ahead but not used must go back to the input
		// now.
		parser.giveBack();
		return obj;
	}

	/**
	 * Read "n g obj ... endobj" and return the object, or null if the input does not start with an
	 * object header.
	 */
	public static PdfValue readIndirectObject(ContentStreamBase in, XRefReader reader) throws PDFException {
		return readIndirectObject(in, reader, null, null);
	}

	/**
	 * Read "n g obj ... endobj", decrypting strings and streams with decrypter (may be null).
	 * If expected is given, the header must carry its object number, or a PDFException is thrown.
	 */
	public static PdfValue readIndirectObject(ContentStreamBase in, XRefReader reader, PdfEncryption decrypter,
			PdfReference expected) throws PDFException {
		ObjectParser parser = new ObjectParser(in, reader, decrypter);
		PdfValue num = parser.next();
		// Each token is read only if the one before it is an integer, so "5 obj" stops after two
		// tokens.
		PdfValue gen = num instanceof PdfInteger ? parser.next() : null;
		PdfValue keyword = gen instanceof PdfInteger ? parser.next() : null;
		if (keyword == null || !keyword.isKeyword("obj")) {
			if (expected != null)
				throw new PDFException("Object " + expected + " not found at its offset");
			return null;
		}
		// Only the object number is checked; a different generation is accepted.
		if (expected != null && num.intValue() != expected.getObjectNumber())
			throw new PDFException("Object " + expected + " expected, found " + num.intValue() + " " + gen.intValue());
		// Every string and stream of this object is decrypted with this number and generation.
		parser.objNum = num.intValue();
		parser.gen = gen.intValue();

		PdfValue obj = parser.parseTop();
		// A keyword in place of a value: "endobj" is consumed, any other keyword is given back,
		// and the object becomes null.
		if (obj instanceof Operator) {
			// "n g obj endobj": an empty object
			if (!obj.isKeyword("endobj"))
				parser.unread(obj);
			obj = new PdfNull();
		} else {
			PdfValue end = parser.next();
			// A missing "endobj" is tolerated; whatever came in its place is given back.
			if (end != null && !end.isKeyword("endobj"))
				parser.unread(end);
		}
		parser.giveBack();
		return obj;
	}

	// ---- objects

	/**
	 * A value at the top level: a dictionary may be followed by stream data.
	 */
	private PdfValue parseTop() throws PDFException {
		PdfValue obj = parseValue();
		if (obj instanceof PdfDictionary) {
			// Mark before reading ahead, so a markable input can be reset if no "stream" follows.
			markLookahead();
			PdfValue next = next();
			// lastTokenStart now points where "stream" begins, and the file data are located from
			// it.
			if (next != null && next.isKeyword("stream"))
				return readStream((PdfDictionary) obj, lastTokenStart);
			if (next != null)
				unread(next);
		}
		return obj;
	}

	private PdfValue parseValue() throws PDFException {
		PdfValue token = next();
		if (token instanceof Operator) {
			if (token.isKeyword("<<"))
				return parseDictionary();
			if (token.isKeyword("["))
				return parseArray();
			return token;
		}
		// Only a non-negative integer can begin "n g R".
		if (token instanceof PdfInteger && token.intValue() >= 0) {
			markLookahead();
			PdfValue second = next();
			// Saved because reading the third token overwrites lastTokenStart.
			long secondStart = lastTokenStart;
			if (second instanceof PdfInteger) {
				PdfValue third = next();
				if (third != null && third.isKeyword("R"))
					return new PdfReference(reader, token.intValue(), second.intValue());
				// The third token goes back first: pushback is a stack, so the second comes out
				// again before the third.
				if (third != null)
					unread(third, lastTokenStart);
			}
			if (second != null)
				unread(second, secondStart);
		}
		return token;
	}

	private PdfDictionary parseDictionary() throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		for (;;) {
			PdfValue key = next();
			// The end of the input closes an unterminated dictionary.
			if (key == null || key.isKeyword(">>"))
				break;
			// Any other token in key position, such as a number, is skipped unless it is a
			// structure keyword.
			if (key instanceof PdfName) {
				PdfValue value = parseValue();
				if (value == null)
					break;
				if (value instanceof Operator) {
					// a key without value
					if (value.isKeyword(">>"))
						break;
					if (isStructureKeyword(value)) {
						unread(value);
						break;
					}
					// The stray keyword is dropped, and the key gets no entry.
					continue;
				}
				// A null value counts as an absent key, so it is not stored.
				if (!(value instanceof PdfNull))
					dict.put(((PdfName) key).getName(), value);
			} else if (isStructureKeyword(key)) {
				// unterminated dictionary
				unread(key);
				break;
			}
		}
		return dict;
	}

	private PdfArray parseArray() throws PDFException {
		PdfArray array = new PdfArray();
		for (;;) {
			PdfValue value = parseValue();
			if (value == null || value.isKeyword("]"))
				break;
			if (value instanceof Operator) {
				// ">>" is left for the enclosing dictionary; other stray keywords are dropped.
				if (isStructureKeyword(value) || value.isKeyword(">>")) {
					unread(value);
					break;
				}
				continue;
			}
			array.add(value);
		}
		return array;
	}

	/**
	 * Keywords that end an object: a broken dictionary or array stops before them.
	 */
	private static boolean isStructureKeyword(PdfValue token) {
		return token.isKeyword("endobj") || token.isKeyword("stream") || token.isKeyword("endstream")
				|| token.isKeyword("obj") || token.isKeyword("xref") || token.isKeyword("trailer")
				|| token.isKeyword("startxref");
	}

	// ---- streams

	private PdfStream readStream(PdfDictionary dict, long keywordStart) throws PDFException {
		try {
			// The data stay in the file only when the input can seek and the keyword position is
			// known; otherwise they are copied to memory.
			if (in instanceof TokenSource && keywordStart >= 0)
				return readFileStream(dict, (TokenSource) in, keywordStart);
			return readMemoryStream(dict);
		} catch (IOException e) {
			throw new PDFException("Error reading stream: " + e.getMessage(), e);
		}
	}

	/**
	 * A stream of a file: its data stay in the file and are read through a FileStreamSource.
	 */
	private PdfStream readFileStream(PdfDictionary dict, TokenSource source, long keywordStart) throws IOException {
		PDFContent content = source.getContent();
		// 6 is the length of "stream". The end of line after it may be CRLF, LF or a lone CR: with
		// the keyword at 100, "stream\r\n" puts the data at 108.
		long dataStart = keywordStart + 6;
		byte[] eol = new byte[2];
		int n = content.read(dataStart, eol, 0, 2);
		if (n > 0 && eol[0] == '\r')
			dataStart += n > 1 && eol[1] == '\n' ? 2 : 1;
		else if (n > 0 && eol[0] == '\n')
			++dataStart;

		long length = -1;
		PdfValue lengthObj = dict.getRaw("Length");
		if (lengthObj instanceof PdfReference) {
			try {
				if (reader != null)
					lengthObj = reader.resolveObject((PdfReference) lengthObj);
			} catch (RuntimeException e) {
				// A /Length that cannot be resolved counts as absent.
				lengthObj = null;
			}
		}
		if (lengthObj instanceof PdfNumber)
			length = (long) lengthObj.doubleValue();
		// A /Length that is missing, negative, still a reference (no reader) or not followed by
		// "endstream" gives way to a search. If "endstream" is never found, the data run to the
		// end of the content.
		if (length < 0 || !endstreamAt(content, dataStart + length)) {
			long found = findEndstream(content, dataStart);
			length = found >= 0 ? found - dataStart : Math.max(0, content.length() - dataStart);
			// The dictionary keeps the length actually used.
			dict.put("Length", new PdfInteger((int) length));
		}

		// This places the input after the data, so the next token should be "endstream"; anything
		// else is given back.
		source.seek(dataStart + length);
		PdfValue end = next();
		if (end != null && !end.isKeyword("endstream"))
			unread(end);

		PdfCipher cipher = decrypter != null ? decrypter.getStreamCipher(dict) : null;
		// An identity cipher counts as no cipher.
		if (cipher != null && cipher.isIdentity())
			cipher = null;
		// Only the place of the data is recorded here; the bytes are not read.
		return new PdfStream(dict, new FileStreamSource(content, dataStart, (int) length, cipher, objNum, gen));
	}

	/**
	 * A stream read from any other input: the data are copied to memory.
	 */
	private PdfStream readMemoryStream(PdfDictionary dict) throws IOException {
		// Skips CRLF, LF or a lone CR after the keyword.
		if (in.peek() == '\r')
			in.read();
		if (in.peek() == '\n')
			in.read();

		byte[] data = null;
		PdfValue lengthObj = dict.getRaw("Length");
		// A missing, negative or non-numeric /Length goes straight to the search below.
		if (lengthObj instanceof PdfNumber && lengthObj.intValue() >= 0) {
			int length = lengthObj.intValue();
			data = new byte[length];
			int done = 0;
			while (done < length) {
				int r = in.read(data, done, length - done);
				if (r < 0)
					break;
				done += r;
			}
			PdfValue end = next();
			if (end != null && !end.isKeyword("endstream")) {
				unread(end);
				data = null; // wrong length; the data cannot be read again
			}
		}
		if (data == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int matched = 0;
			for (int c = in.read(); c >= 0; c = in.read()) {
				out.write(c);
				// Counts how many bytes of "endstream" have matched so far. A mismatch restarts
				// the count at 1 if the byte is 'e', otherwise at 0.
				matched = c == ENDSTREAM[matched] ? matched + 1 : (c == ENDSTREAM[0] ? 1 : 0);
				if (matched == ENDSTREAM.length)
					break;
			}
			byte[] all = out.toByteArray();
			// The keyword bytes are dropped. If the input ends without the keyword, every byte
			// read is data.
			int len = Math.max(0, all.length - (matched == ENDSTREAM.length ? ENDSTREAM.length : 0));
			len = stripEol(all, len);
			data = new byte[len];
			System.arraycopy(all, 0, data, 0, len);
		}
		// Length counts the stored bytes, before decryption.
		dict.put("Length", new PdfInteger(data.length));
		if (decrypter != null)
			data = decrypter.decryptStream(objNum, gen, dict, data);
		return new PdfStream(dict, new ByteSource(data));
	}

	private static int stripEol(byte[] data, int len) {
		// Removes one end of line, CRLF, LF or CR, so "abc\r\n" gives 3.
		if (len > 0 && data[len - 1] == '\n')
			--len;
		if (len > 0 && data[len - 1] == '\r')
			--len;
		return len;
	}

	/**
	 * True if "endstream" follows pos, after optional whitespace.
	 */
	private static boolean endstreamAt(PDFContent content, long pos) throws IOException {
		// A position past the end cannot start the keyword.
		if (pos > content.length())
			return false;
		// The 32-byte window allows at most 23 whitespace bytes before the 9-byte keyword.
		byte[] buf = new byte[32];
		int n = content.read(pos, buf, 0, buf.length);
		int k = 0;
		while (k < n && CharClass.isWhitespace(buf[k]))
			++k;
		if (n - k < ENDSTREAM.length)
			return false;
		for (int i = 0; i < ENDSTREAM.length; ++i)
			if (buf[k + i] != ENDSTREAM[i])
				return false;
		return true;
	}

	/**
	 * Search "endstream" from pos; return the end of the data before it (its end of line removed), or -1.
	 */
	static long findEndstream(PDFContent content, long pos) throws IOException {
		byte[] buf = new byte[8192];
		long base = pos;
		for (;;) {
			int n = content.read(base, buf, 0, buf.length);
			// Fewer than 9 bytes cannot hold the keyword.
			if (n < ENDSTREAM.length)
				return -1;
			outer: for (int k = 0; k + ENDSTREAM.length <= n; ++k) {
				for (int i = 0; i < ENDSTREAM.length; ++i)
					if (buf[k + i] != ENDSTREAM[i])
						continue outer;
				long end = base + k;
				byte[] before = new byte[2];
				// Only bytes at or after pos count as the end of line, so the result is never
				// below pos.
				if (end - 2 >= pos && content.read(end - 2, before, 0, 2) == 2) {
					if (before[1] == '\n')
						end -= before[0] == '\r' ? 2 : 1;
					else if (before[1] == '\r')
						--end;
				} else if (end - 1 >= pos && content.read(end - 1, before, 0, 1) == 1 && (before[0] == '\n' || before[0] == '\r'))
					--end;
				return end;
			}
			// A short read means the end of the content was reached.
			if (n < buf.length)
				return -1;
			// Windows overlap by 8 bytes, so a keyword split across two reads is still found.
			// After a full 8192-byte read, base advances by 8184.
			base += n - ENDSTREAM.length + 1;
		}
	}

	// ---- tokens

	private PdfValue next() throws PDFException {
		int top = pushback.size() - 1;
		if (top >= 0) {
			// Popping restores lastTokenStart to the start of the token given back.
			lastTokenStart = pushbackPos.remove(top);
			return pushback.remove(top);
		}
		return lex();
	}

	/** Give back the token just read. */
	private void unread(PdfValue token) {
		unread(token, lastTokenStart);
	}

	private void unread(PdfValue token, long start) {
		pushback.add(token);
		pushbackPos.add(start);
	}

	/**
	 * Before reading ahead: remember the place, for inputs that can only go back to a mark.
	 */
	private void markLookahead() {
		// A TokenSource goes back by position and needs no mark. With tokens already pending, the
		// earlier mark still lies before them.
		if (!(in instanceof TokenSource) && pushback.isEmpty()) {
			marked = in.markSupported();
			// A reset works only if no more than 65536 bytes are read after the mark.
			if (marked)
				in.mark(1 << 16);
		}
	}

	/**
	 * Put the stream back where the tokens still unread began (when the stream can do so).
	 */
	private void giveBack() {
		if (pushback.isEmpty())
			return;
		long pos = pushbackPos.get(pushback.size() - 1);
		// The input goes back to the earliest pending token. An unknown position (-1) wins the
		// minimum and rules out the seek.
		for (Long p : pushbackPos)
			pos = Math.min(pos, p);
		if (in instanceof TokenSource && pos >= 0)
			((TokenSource) in).seek(pos);
		else if (marked) {
			try {
				// A failed reset leaves the input where it is.
				in.reset();
			} catch (IOException e) {
			}
		}
		// Pending tokens are dropped in every case.
		pushback.clear();
		pushbackPos.clear();
	}

	/**
	 * Lex the next token from the input; null at the end.
	 */
	private PdfValue lex() throws PDFException {
		try {
			int c = skipSpace();
			// Taken after whitespace and comments, so it points at the token's first byte.
			lastTokenStart = positionOf(in);
			if (c < 0)
				return null;
			switch (c) {
			case '/':
				in.read();
				return new PdfName(readName());
			case '(':
				in.read();
				return makeString(readLiteral(), false);
			case '<':
				in.read();
				if (in.peek() == '<') {
					in.read();
					return new Operator("<<");
				}
				return makeString(readHex(), true);
			case '>':
				in.read();
				if (in.peek() == '>') {
					in.read();
					return new Operator(">>");
				}
				// A lone '>' outside a hex string is returned as a keyword.
				return new Operator(">");
			case '[': case ']': case '{': case '}': case ')':
				in.read();
				// A ')' with no open string also becomes a keyword.
				return new Operator(String.valueOf((char) c));
			default:
				return makeWord(readWord());
			}
		} catch (IOException e) {
			throw new PDFException("Error reading PDF data: " + e.getMessage(), e);
		}
	}

	private static long positionOf(ContentStreamBase in) {
		try {
			return in.position();
		} catch (RuntimeException e) {
			// With no known position, file streams and seeking back are not used for this input.
			return -1;
		}
	}

	/**
	 * Skip whitespace and comments; return the next byte (not consumed) or -1.
	 */
	private int skipSpace() throws IOException {
		for (;;) {
			int c = in.peek();
			if (c < 0)
				return -1;
			if (c == '%') {
				// A comment runs up to CR or LF; the end of line itself is skipped as whitespace
				// on the next pass.
				while (c >= 0 && c != '\r' && c != '\n') {
					in.read();
					c = in.peek();
				}
			} else if (CharClass.isWhitespace(c))
				in.read();
			else
				return c;
		}
	}

	private String readWord() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c = in.peek();
		while (c >= 0 && !CharClass.isDelimiter(c)) {
			sb.append((char) in.read());
			c = in.peek();
		}
		if (sb.length() == 0) // a byte that is no token at all
			sb.append((char) in.read());
		return sb.toString();
	}

	private String readName() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c = in.peek();
		while (c >= 0 && !CharClass.isDelimiter(c)) {
			in.read();
			// "#" with two hex digits is one byte, so "/A#20B" gives "A B". With one digit the
			// byte is that digit's value; with none, the '#' stays.
			if (c == '#') {
				int h1 = hexValue(in.peek());
				if (h1 >= 0) {
					in.read();
					int h2 = hexValue(in.peek());
					if (h2 >= 0) {
						in.read();
						c = h1 * 16 + h2;
					} else
						c = h1;
				}
			}
			// Each byte becomes one char from 0 to 255.
			sb.append((char) c);
			c = in.peek();
		}
		return sb.toString();
	}

	private byte[] readLiteral() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Balanced parentheses inside a literal are kept; only the ')' that closes depth 1 ends
		// it.
		int depth = 1;
		for (;;) {
			int c = in.read();
			// An unterminated string ends at the end of the input.
			if (c < 0)
				break;
			if (c == '\\') {
				c = in.read();
				switch (c) {
				case 'n': out.write('\n'); break;
				case 'r': out.write('\r'); break;
				case 't': out.write('\t'); break;
				case 'b': out.write('\b'); break;
				case 'f': out.write('\f'); break;
				// A backslash before CR, LF or CRLF joins the lines and writes nothing.
				case '\r':
					if (in.peek() == '\n')
						in.read();
					break;
				case '\n':
					break;
				case -1:
					break;
				default:
					// Up to three octal digits; a value above one byte is masked, so "\777" gives
					// 0xff. Any other escaped char stands for itself: "\(" gives "(".
					if (c >= '0' && c <= '7') {
						int value = c - '0';
						for (int k = 0; k < 2 && in.peek() >= '0' && in.peek() <= '7'; ++k)
							value = value * 8 + in.read() - '0';
						out.write(value & 0xff);
					} else
						out.write(c);
				}
			} else if (c == '(') {
				++depth;
				out.write(c);
			} else if (c == ')') {
				if (--depth == 0)
					break;
				out.write(c);
			} else if (c == '\r') {
				// A bare CR or CRLF inside the string is read as LF.
				if (in.peek() == '\n')
					in.read();
				out.write('\n');
			} else
				out.write(c);
		}
		return out.toByteArray();
	}

	private byte[] readHex() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int high = -1;
		for (;;) {
			int c = in.read();
			if (c < 0 || c == '>')
				break;
			int v = hexValue(c);
			// Whitespace and other non-hex bytes are skipped.
			if (v < 0)
				continue;
			if (high < 0)
				high = v;
			else {
				out.write(high * 16 + v);
				high = -1;
			}
		}
		// An odd final digit is padded with 0, so "<ABC>" gives AB C0.
		if (high >= 0)
			out.write(high * 16);
		return out.toByteArray();
	}

	private static int hexValue(int c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		return -1;
	}

	private PdfString makeString(byte[] bytes, boolean hex) {
		// readToken passes no decrypter, so its strings are never decrypted.
		if (decrypter != null)
			bytes = decrypter.decrypt(objNum, gen, bytes);
		PdfString s = new PdfString(bytes);
		if (hex)
			s.setFormat(1);
		return s;
	}

	private static PdfValue makeWord(String word) {
		// readWord always returns at least one char.
		char first = word.charAt(0);
		// A word starting like a number that fails to parse, such as "1a", falls through to a
		// keyword.
		if ((first >= '0' && first <= '9') || first == '-' || first == '+' || first == '.') {
			PdfValue number = parseNumber(word);
			if (number != null)
				return number;
		}
		if (word.equals("true"))
			return new PdfBoolean(true);
		if (word.equals("false"))
			return new PdfBoolean(false);
		if (word.equals("null"))
			return new PdfNull();
		return new Operator(word);
	}

	/**
	 * Parse an integer or real, leniently ("--5", "1.2.3" and "5-" are read as far as they make sense);
	 * null if the word holds no digit.
	 */
	private static PdfValue parseNumber(String word) {
		int k = 0;
		boolean negative = false;
		// Any number of leading signs are allowed, and one '-' makes the number negative: "+-5"
		// gives -5.
		while (k < word.length() && (word.charAt(k) == '-' || word.charAt(k) == '+')) {
			negative |= word.charAt(k) == '-';
			++k;
		}
		long integer = 0;
		double fraction = 0, scale = 1;
		boolean real = false, digits = false, overflow = false;
		// Once the guard near Long.MAX_VALUE is hit, the result is a real. A second '.' or a sign
		// ends the number ("1.2.3" gives 1.2, "5-" gives 5); any other char means no number.
		for (; k < word.length(); ++k) {
			char c = word.charAt(k);
			if (c >= '0' && c <= '9') {
				digits = true;
				if (real) {
					scale /= 10;
					fraction += (c - '0') * scale;
				} else if (integer < Long.MAX_VALUE / 10 - 10)
					integer = integer * 10 + (c - '0');
				else
					overflow = true;
			} else if (c == '.' && !real)
				real = true;
			else if (c == '.' || c == '-' || c == '+')
				break;
			else
				return null;
		}
		// "." or "-." gives 0; a sign alone gives null.
		if (!digits)
			return real ? new PdfNumber(0) : null;
		// Only integers in int range become PdfInteger, so "2147483648" becomes a real.
		if (!real && !overflow && integer <= Integer.MAX_VALUE)
			return new PdfInteger(negative ? (int) -integer : (int) integer);
		double value = integer + fraction;
		return new PdfNumber(negative ? -value : value);
	}
}
