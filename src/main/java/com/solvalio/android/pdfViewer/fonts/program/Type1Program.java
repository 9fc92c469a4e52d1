package com.solvalio.android.pdfViewer.fonts.program;

import android.graphics.Path;

import com.solvalio.android.pdfViewer.fonts.type1.PostScriptLexer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A Type 1 font program (FontFile, or PFB segments): the cleartext dictionary (/FontMatrix, /Encoding) through
 * PostScriptLexer, the eexec-encrypted Private dictionary (/lenIV, /Subrs, /CharStrings) and Type 1 charstrings
 * as outlines in em units (through the FontMatrix, y up).
 */
public class Type1Program {
	/**
	 * Initial r values of Type 1 decryption: EEXEC_KEY for the Private part, CHARSTRING_KEY for
	 * each Subr and CharString.
	 */
	private static final int EEXEC_KEY = 55665;
	private static final int CHARSTRING_KEY = 4330;
	/**
	 * Limits callsubr nesting, so a Subr that calls itself stops here instead of overflowing the
	 * Java stack.
	 */
	private static final int MAX_DEPTH = 10;

	/**
	 * Default matrix: 1000 glyph units per em, so 500 units gives 0.5 em.
	 */
	private double[] fontMatrix = { 0.001, 0, 0, 0.001, 0, 0 };
	private String[] encoding;
	private final ArrayList<byte[]> subrs = new ArrayList<byte[]>();
	private final HashMap<String, byte[]> charStrings = new HashMap<String, byte[]>();
	/**
	 * Bytes dropped from each decrypted charstring; -1 means charstrings are not encrypted
	 * (decrypt returns them unchanged).
	 */
	private int lenIV = 4;

	public Type1Program(byte[] data) throws IOException {
		this(data, -1, -1);
	}

	/**
	 * @param length1 the /Length1 of the FontFile (length of the cleartext part), or -1
	 * @param length2 the /Length2 (length of the encrypted part), or -1
	 */
	public Type1Program(byte[] data, int length1, int length2) throws IOException {
		byte[] clear, encrypted;
		if (data.length > 6 && (data[0] & 0xff) == 0x80 && data[1] == 1) {
			// PFB: segments of type 1 (ASCII) and 2 (binary)
			ByteArrayOutputStream ascii = new ByteArrayOutputStream();
			ByteArrayOutputStream binary = new ByteArrayOutputStream();
			int p = 0;
			while (p + 6 <= data.length && (data[p] & 0xff) == 0x80 && (data[p + 1] == 1 || data[p + 1] == 2)) {
				// Segment length, little-endian: bytes 10 00 00 00 give 16.
				int len = (data[p + 2] & 0xff) | (data[p + 3] & 0xff) << 8 | (data[p + 4] & 0xff) << 16
						| (data[p + 5] & 0xff) << 24;
				// Clamped to the bytes left; a negative length becomes 0, so p still advances by
				// at least 6.
				len = Math.max(0, Math.min(len, data.length - p - 6));
				(data[p + 1] == 1 && binary.size() == 0 ? ascii : binary).write(data, p + 6, len);
				p += 6 + len;
			}
			clear = ascii.toByteArray();
			encrypted = binary.toByteArray();
		} else {
			int eexec = indexOf(data, "eexec".getBytes(StandardCharsets.ISO_8859_1), 0);
			int start = length1;
			// /Length1 is used only when it points past "eexec" and inside the data; otherwise the
			// split is found by scanning.
			if (eexec >= 0 && (start <= eexec || start > data.length)) {
				// /Length1 missing or wrong: the encrypted part follows "eexec" and its white space
				start = eexec + 5;
				while (start < data.length && (data[start] == ' ' || data[start] == '\r' || data[start] == '\n'
						|| data[start] == '\t'))
					start++;
			}
			if (start < 0 || start > data.length)
				start = data.length;
			// /Length2 is used only when it fits; otherwise the encrypted part runs to the end.
			int end = length2 > 0 && start + length2 <= data.length ? start + length2 : data.length;
			clear = Arrays.copyOf(data, start);
			encrypted = Arrays.copyOfRange(data, start, end);
		}
		readCleartext(clear);
		// The first 4 decrypted eexec bytes are random and dropped; readPrivate needs them gone
		// before it tokenizes.
		readPrivate(decrypt(hexIfAscii(encrypted), EEXEC_KEY, 4));
		if (charStrings.isEmpty())
			throw new IOException("Type 1 font without CharStrings");
	}

	public Path getGlyphPath(String glyphName) {
		byte[] cs = charStrings.get(glyphName);
		if (cs == null)
			return null;
		Path path = new Path();
		new CharString(path).draw(cs, 0, 0, 0);
		return path;
	}

	/** The advance width in em units. */
	public float getAdvance(String glyphName) {
		byte[] cs = charStrings.get(glyphName);
		if (cs == null)
			return 0;
		// Null path: the charstring runs only to find hsbw/sbw's width, and seac draws nothing.
		CharString c = new CharString(null);
		c.draw(cs, 0, 0, 0);
		return (float) (c.width * fontMatrix[0]);
	}

	public boolean hasGlyph(String glyphName) {
		return charStrings.containsKey(glyphName);
	}

	/** The glyph names of codes 0-255 in the font's built-in /Encoding (null entries: none). */
	public String[] getEncoding() {
		return encoding;
	}

	// --- the cleartext part, through PostScriptLexer

	private void readCleartext(byte[] clear) throws IOException {
		PostScriptLexer lexer = new PostScriptLexer(new ByteArrayInputStream(clear));
		try {
			while (true) {
				lexer.nextToken();
				int type = lexer.getTokenType();
				if (type == PostScriptLexer.TOKEN_EOF)
					break;
				// The lexer reports operator words as TOKEN_STRING; the cleartext ends at "eexec".
				if (type == PostScriptLexer.TOKEN_STRING && "eexec".equals(lexer.getString()))
					break;
				if (type != PostScriptLexer.TOKEN_NAME)
					continue;
				if ("FontMatrix".equals(lexer.getName()))
					readMatrix(lexer);
				else if ("Encoding".equals(lexer.getName()))
					readEncoding(lexer);
			}
		} catch (Exception e) {
			// the lexer fails on what it can't read: keep what was found
		}
		// No /Encoding, or "StandardEncoding", falls back to the standard names.
		if (encoding == null) {
			encoding = new String[256];
			for (int code = 0; code < 256; code++)
				encoding[code] = CffProgram.standardEncodingName(code);
		}
	}

	private void readMatrix(PostScriptLexer lexer) throws Exception {
		double[] m = new double[6];
		int n = 0;
		while (n < 6) {
			lexer.nextToken();
			int type = lexer.getTokenType();
			// Only "[" or "{" may come between the numbers; any other token leaves the default
			// matrix.
			if (type == PostScriptLexer.TOKEN_INT || type == PostScriptLexer.TOKEN_FLOAT)
				m[n++] = lexer.getNumber();
			else if (type != PostScriptLexer.TOKEN_STRING || !("[".equals(lexer.getString()) || "{".equals(lexer.getString())))
				return;
		}
		fontMatrix = m;
	}

	/** /Encoding StandardEncoding def, or an array filled by "dup code /name put" up to "def". */
	private void readEncoding(PostScriptLexer lexer) throws Exception {
		lexer.nextToken();
		if (lexer.getTokenType() == PostScriptLexer.TOKEN_STRING && "StandardEncoding".equals(lexer.getString()))
			return;
		String[] names = new String[256];
		// -1 means no code waiting; a name is stored only right after an integer, and .notdef
		// leaves the entry null.
		int code = -1;
		while (true) {
			lexer.nextToken();
			int type = lexer.getTokenType();
			if (type == PostScriptLexer.TOKEN_EOF)
				break;
			if (type == PostScriptLexer.TOKEN_INT) {
				code = lexer.getInt();
			} else if (type == PostScriptLexer.TOKEN_NAME) {
				if (code >= 0 && code < 256 && !".notdef".equals(lexer.getName()))
					names[code] = lexer.getName();
				code = -1;
			} else if (type == PostScriptLexer.TOKEN_STRING) {
				String word = lexer.getString();
				if ("def".equals(word) || "readonly".equals(word) || "eexec".equals(word))
					break;
				// Any word but dup/put breaks the code-name pairing.
				if (!"dup".equals(word) && !"put".equals(word))
					code = -1;
			}
		}
		encoding = names;
	}

	// --- the encrypted part

	private static byte[] hexIfAscii(byte[] b) {
		int n = 0;
		// Hex is assumed only when the first 4 non-white bytes are hex digits; fewer than 4 keeps
		// the bytes as binary.
		for (int i = 0; i < b.length && n < 4; i++) {
			int c = b[i];
			if (c == ' ' || c == '\r' || c == '\n' || c == '\t')
				continue;
			if (Character.digit(c, 16) < 0)
				return b;
			n++;
		}
		if (n < 4)
			return b;
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length / 2);
		int high = -1;
		// Non-hex bytes are skipped; an odd final digit is dropped.
		for (byte c : b) {
			int d = Character.digit(c, 16);
			if (d < 0)
				continue;
			if (high < 0) {
				high = d;
			} else {
				out.write(high << 4 | d);
				high = -1;
			}
		}
		return out.toByteArray();
	}

	/** Type 1 decryption (eexec: r = 55665, charstrings: r = 4330), dropping the first skip bytes. */
	static byte[] decrypt(byte[] cipher, int r, int skip) {
		if (skip < 0)
			return cipher;
		// The output is skip bytes shorter; a cipher shorter than skip gives an empty array.
		byte[] plain = new byte[Math.max(0, cipher.length - skip)];
		for (int i = 0; i < cipher.length; i++) {
			int c = cipher[i] & 0xff;
			if (i >= skip)
				plain[i - skip] = (byte) (c ^ (r >> 8));
			// The key advances with the cipher byte, not the plain byte, so skipped bytes still
			// change r.
			r = ((c + r) * 52845 + 22719) & 0xffff;
		}
		return plain;
	}

	/**
	 * Reads /lenIV, the Subrs ("dup i n RD <n bytes> NP") and the CharStrings ("/name n RD <n bytes> ND") of the
	 * decrypted part; RD may also be spelt -|.
	 */
	private void readPrivate(byte[] p) {
		String prev2 = null, prev = null;
		int pos = 0;
		while (pos < p.length) {
			int c = p[pos];
			if (c == ' ' || c == '\r' || c == '\n' || c == '\t' || c == 0) {
				pos++;
				continue;
			}
			// a token: a name, a word, or one delimiter
			int start = pos++;
			// A "/" token runs to the next separator as a name; any other separator is a one-byte
			// token.
			if (!isSeparator(p[start]) || c == '/')
				while (pos < p.length && !isSeparator(p[pos]))
					pos++;
			String token = new String(p, start, pos - start, StandardCharsets.ISO_8859_1);
			if (("RD".equals(token) || "-|".equals(token)) && prev != null) {
				int len = toInt(prev);
				// One space separates RD from the binary data.
				int from = pos + 1;
				if (len >= 0 && from + len <= p.length) {
					byte[] bin = Arrays.copyOfRange(p, from, from + len);
					// "/name n RD" is a CharString; "i n RD" is Subr i, and gaps below i are
					// filled with null.
					if (prev2 != null && prev2.startsWith("/")) {
						charStrings.put(prev2.substring(1), bin);
					} else if (prev2 != null && toInt(prev2) >= 0) {
						int index = toInt(prev2);
						while (subrs.size() <= index)
							subrs.add(null);
						subrs.set(index, bin);
					}
					pos = from + len;
				}
				// Both are cleared so the bytes after the binary can't pair with tokens read
				// before it.
				prev2 = prev = null;
				continue;
			}
			if ("/lenIV".equals(prev) && toInt(token) >= -1)
				lenIV = toInt(token);
			prev2 = prev;
			prev = token;
		}
		// the charstrings are decrypted with lenIV known
		for (int i = 0; i < subrs.size(); i++)
			if (subrs.get(i) != null)
				subrs.set(i, decrypt(subrs.get(i), CHARSTRING_KEY, lenIV));
		// The whole Private part is scanned first, because /lenIV may appear before or after the
		// charstrings.
		for (Map.Entry<String, byte[]> e : charStrings.entrySet())
			e.setValue(decrypt(e.getValue(), CHARSTRING_KEY, lenIV));
	}

	private static boolean isSeparator(byte b) {
		return b == ' ' || b == '\r' || b == '\n' || b == '\t' || b == 0 || b == '/' || b == '[' || b == ']' || b == '{'
				|| b == '}' || b == '(' || b == ')' || b == '<' || b == '>';
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// MIN_VALUE marks "not a number", so the >= 0 and >= -1 checks reject it.
			return Integer.MIN_VALUE;
		}
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i + what.length <= data.length; i++) {
			for (int k = 0; k < what.length; k++)
				if (data[i + k] != what[k])
					continue outer;
			return i;
		}
		return -1;
	}

	// --- Type 1 charstrings

	/** Runs a glyph's Type 1 charstring, adding its contours to a path (or only finding its width). */
	private class CharString extends GlyphPen {
		/**
		 * 32 operands at most; further numbers are dropped.
		 */
		private final double[] stack = new double[32];
		private final double[] psStack = new double[32];
		private int sp, psp;
		private double sbx, sby;
		/**
		 * Set by endchar or seac; it stops every nested run, not only the current one.
		 */
		private boolean done;
		private boolean flex;
		private final ArrayList<double[]> flexPoints = new ArrayList<double[]>();
		double width;

		CharString(Path path) {
			super(path);
		}

		/** Draws a charstring with its origin at (ox, oy) in character space units. */
		void draw(byte[] cs, double ox, double oy, int depth) {
			this.ox = ox;
			this.oy = oy;
			try {
				run(cs, 0, depth);
			} catch (RuntimeException e) {
				// a damaged charstring: keep what was drawn
			}
			// Closes any contour left open when the charstring ends without endchar or fails.
			closeContour();
		}

		private void run(byte[] cs, int level, int depth) {
			if (level > MAX_DEPTH || cs == null)
				return;
			int pos = 0;
			while (pos < cs.length && !done) {
				int v = cs[pos++] & 0xff;
				if (v >= 32) {
					double n;
					if (v <= 246) {
						n = v - 139;
					} else if (v <= 250) {
						// Two bytes: 247 0 gives 108, 250 255 gives 1131.
						n = (v - 247) * 256 + (cs[pos++] & 0xff) + 108;
					} else if (v <= 254) {
						// Two bytes: 251 0 gives -108, 254 255 gives -1131.
						n = -(v - 251) * 256 - (cs[pos++] & 0xff) - 108;
					} else {
						// Four bytes as a signed 32-bit integer.
						n = (cs[pos] & 0xff) << 24 | (cs[pos + 1] & 0xff) << 16 | (cs[pos + 2] & 0xff) << 8
								| (cs[pos + 3] & 0xff);
						pos += 4;
					}
					if (sp < stack.length)
						stack[sp++] = n;
					continue;
				}
				double[] s = stack;
				switch (v) {
				case 13: // hsbw
					if (sp >= 2) {
						sbx = s[0];
						width = s[1];
						// hsbw puts the current point at (sbx, 0); the following moves are
						// relative to it.
						x = sbx;
						y = 0;
					}
					sp = 0;
					break;
				case 21: // rmoveto
					if (sp >= 2)
						moveTo(s[sp - 2], s[sp - 1]);
					sp = 0;
					break;
				case 22: // hmoveto
					if (sp >= 1)
						moveTo(s[sp - 1], 0);
					sp = 0;
					break;
				case 4: // vmoveto
					if (sp >= 1)
						moveTo(0, s[sp - 1]);
					sp = 0;
					break;
				case 5: // rlineto
					if (sp >= 2)
						lineTo(s[0], s[1]);
					sp = 0;
					break;
				case 6: // hlineto
					if (sp >= 1)
						lineTo(s[0], 0);
					sp = 0;
					break;
				case 7: // vlineto
					if (sp >= 1)
						lineTo(0, s[0]);
					sp = 0;
					break;
				case 8: // rrcurveto
					if (sp >= 6)
						curveTo(s[0], s[1], s[2], s[3], s[4], s[5]);
					sp = 0;
					break;
				case 30: // vhcurveto
					if (sp >= 4)
						curveTo(0, s[0], s[1], s[2], s[3], 0);
					sp = 0;
					break;
				case 31: // hvcurveto
					if (sp >= 4)
						curveTo(s[0], 0, s[1], s[2], 0, s[3]);
					sp = 0;
					break;
				case 9: // closepath
					closeContour();
					sp = 0;
					break;
				case 10: { // callsubr
					if (sp < 1)
						return;
					// Only the index is popped; the other operands stay on the stack for the Subr.
					int n = (int) s[--sp];
					if (n >= 0 && n < subrs.size())
						run(subrs.get(n), level + 1, depth);
					break;
				}
				case 11: // return
					return;
				case 14: // endchar
					closeContour();
					sp = 0;
					done = true;
					return;
				case 12:
					if (pos < cs.length)
						escape(cs[pos++] & 0xff, level, depth);
					break;
				default: // hstem, vstem: hints are skipped
					sp = 0;
					break;
				}
			}
		}

		private void escape(int op, int level, int depth) {
			double[] s = stack;
			switch (op) {
			case 7: // sbw
				if (sp >= 4) {
					sbx = s[0];
					sby = s[1];
					width = s[2];
					x = sbx;
					y = sby;
				}
				sp = 0;
				break;
			case 6: // seac
				if (sp >= 5)
					seac(s[0], s[1], s[2], (int) s[3], (int) s[4], depth);
				sp = 0;
				done = true;
				break;
			case 12: // div
				if (sp >= 2) {
					// Division by zero gives 0.
					s[sp - 2] = s[sp - 1] == 0 ? 0 : s[sp - 2] / s[sp - 1];
					sp--;
				}
				break;
			case 16: { // callothersubr
				if (sp < 2) {
					sp = 0;
					break;
				}
				int other = (int) s[--sp];
				int n = (int) s[--sp];
				// n is clamped to the operands present, so a bad count can't make the index
				// negative.
				n = Math.max(0, Math.min(n, sp));
				sp -= n;
				double[] args = Arrays.copyOfRange(s, sp, sp + n);
				otherSubr(other, args);
				break;
			}
			case 17: // pop: a result of callothersubr
				if (psp > 0 && sp < s.length)
					s[sp++] = psStack[--psp];
				break;
			case 33: // setcurrentpoint
				if (sp >= 2) {
					x = s[sp - 2];
					y = s[sp - 1];
				}
				sp = 0;
				break;
			default: // dotsection, vstem3, hstem3
				sp = 0;
				break;
			}
		}

		/** OtherSubrs 0-2 (flex) and 3 (hint replacement); the results are left for pop. */
		private void otherSubr(int other, double[] args) {
			// Results of an earlier othersubr that were never popped are discarded.
			psp = 0;
			switch (other) {
			case 1: // start of flex
				flex = true;
				flexPoints.clear();
				break;
			case 2: // a flex point, added by the rmoveto before it
				break;
			case 0: // end of flex: the reference point and six control points
				flex = false;
				// 7 collected points: the reference point, then the controls and ends of two
				// curves.
				if (flexPoints.size() >= 7) {
					double[] p1 = flexPoints.get(1), p2 = flexPoints.get(2), p3 = flexPoints.get(3);
					double[] p4 = flexPoints.get(4), p5 = flexPoints.get(5), p6 = flexPoints.get(6);
					curveAbs(p1[0], p1[1], p2[0], p2[1], p3[0], p3[1]);
					curveAbs(p4[0], p4[1], p5[0], p5[1], p6[0], p6[1]);
				}
				flexPoints.clear();
				if (args.length >= 3) {
					// "pop pop setcurrentpoint" gives the end point back
					psStack[psp++] = args[2];
					// Pushed in reverse, so the first pop gives args[1] (x) and the second args[2]
					// (y) for setcurrentpoint.
					psStack[psp++] = args[1];
				}
				break;
			case 3: // hint replacement: pop gives 3, whose subr only holds hints
				// The 3 popped becomes the index of the following callsubr.
				psStack[psp++] = 3;
				break;
			default:
				// Pushed in reverse so that successive pops return the arguments in their original
				// order.
				for (int i = args.length - 1; i >= 0 && psp < psStack.length; i--)
					psStack[psp++] = args[i];
				break;
			}
		}

		/** seac: the base glyph and the accent glyph moved by (adx, ady) from the base's side bearing. */
		private void seac(double asb, double adx, double ady, int bchar, int achar, int depth) {
			// Depth 2 bounds seac inside seac; with no path nothing is drawn.
			if (depth > 2 || path == null)
				return;
			closeContour();
			double w = width;
			// seac codes are looked up in the standard encoding, not the font's /Encoding.
			byte[] base = charStrings.get(CffProgram.standardEncodingName(bchar));
			byte[] accent = charStrings.get(CffProgram.standardEncodingName(achar));
			if (base != null)
				new CharString(path).draw(base, ox, oy, depth + 1);
			if (accent != null)
				new CharString(path).draw(accent, ox + sbx + adx - asb, oy + sby + ady, depth + 1);
			width = w;
		}

		@Override
		void moveTo(double dx, double dy) {
			// Inside flex, rmoveto only records absolute points; the curves are drawn when
			// othersubr 0 ends it.
			if (flex) {
				x += dx;
				y += dy;
				flexPoints.add(new double[] { x, y });
				return;
			}
			super.moveTo(dx, dy);
		}

		@Override
		double[] matrix() {
			return fontMatrix;
		}
	}
}
