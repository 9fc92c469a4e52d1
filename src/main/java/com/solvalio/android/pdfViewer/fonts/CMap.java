/*
 * Splits the bytes of a PDF string into codes by code space ranges and maps each code to a CID or
 * to text. A parent from /UseCMap or the usecmap operator is copied in through inherit, so entries
 * read afterwards sit later in the lists; lookups scan ranges from the end, so later entries win.
 * The nested Tokenizer turns the PostScript text into tokens that parse dispatches on by keyword,
 * and the text-to-code map behind codeFor is built lazily.
 */
package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A CMap (PDF 9.7.5): the code space that splits a string into codes, codes to CIDs (an encoding
 * CMap of a Type0 font), or codes to text (a ToUnicode CMap). Identity-H and Identity-V are built
 * in; so are the UCS-2 / UTF-16 CMaps as far as their codes are Unicode (no CIDs). Other
 * predefined CMaps are read as Identity.
 */
public class CMap {
	/** A code space range: bytes lo[k]..hi[k] at each position k. */
	private static final class CodeRange {
		final int[] lo, hi;

		CodeRange(byte[] lo, byte[] hi) {
			// Mismatched bounds are cut to the shorter length, so <00> <FFFF> becomes a one-byte
			// range 00..FF.
			int n = Math.min(lo.length, hi.length);
			this.lo = new int[n];
			this.hi = new int[n];
			for (int k = 0; k < n; ++k) {
				this.lo[k] = lo[k] & 0xFF;
				this.hi[k] = hi[k] & 0xFF;
			}
		}

		int length() {
			return lo.length;
		}

		/**
		 * Bytes are checked position by position, not as one number: with range <8140> <9FFC>,
		 * bytes 81 50 match but 81 30 do not. A code running past the end of b fails instead of
		 * throwing.
		 */
		boolean matches(byte[] b, int off, int n) {
			if (n != lo.length || off + n > b.length)
				return false;
			for (int k = 0; k < n; ++k) {
				int v = b[off + k] & 0xFF;
				if (v < lo[k] || v > hi[k])
					return false;
			}
			return true;
		}
	}

	/** Codes lo..hi mapping to consecutive CIDs from cid. */
	private static final class CidRange {
		final int lo, hi, cid;

		CidRange(int lo, int hi, int cid) {
			this.lo = lo;
			this.hi = hi;
			this.cid = cid;
		}
	}

	/** Codes lo..hi mapping to text: consecutive from dst, or one string each from dsts. */
	private static final class BfRange {
		final int lo, hi;
		final String dst;
		final String[] dsts;

		BfRange(int lo, int hi, String dst, String[] dsts) {
			this.lo = lo;
			this.hi = hi;
			this.dst = dst;
			this.dsts = dsts;
		}

		/**
		 * With a destination array, codes past its end give null; an empty start string is
		 * returned as is, having no last character to count on.
		 */
		String get(int code) {
			if (dsts != null)
				return code - lo < dsts.length ? dsts[code - lo] : null;
			if (dst.length() == 0)
				return dst;
			// the last character counts on
			char[] c = dst.toCharArray();
			// For example, start "A" with lo 0x20 gives "C" for code 0x22; the compound assignment
			// narrows, so the value wraps within 16 bits.
			c[c.length - 1] += code - lo;
			return new String(c);
		}
	}

	private String name;
	private int wMode;
	/**
	 * When set, a code with no CID mapping is used as its own CID.
	 */
	private boolean identity;
	/**
	 * When set, codes up to 0xFFFF with no bf mapping are read as UTF-16 code units.
	 */
	private boolean unicodeCodes;
	private final ArrayList<CodeRange> codeSpace = new ArrayList<CodeRange>();
	private final ArrayList<CidRange> cidRanges = new ArrayList<CidRange>();
	private final HashMap<Integer, Integer> cidChars = new HashMap<Integer, Integer>();
	private final ArrayList<BfRange> bfRanges = new ArrayList<BfRange>();
	private final HashMap<Integer, String> bfChars = new HashMap<Integer, String>();
	private HashMap<String, Integer> reverse;

	private CMap() {
	}

	/** A predefined CMap by name: Identity-H/V, or (read as Identity) any other. */
	public static CMap predefined(String name) {
		CMap m = new CMap();
		m.name = name;
		m.identity = true;
		// A name ending in -V selects vertical writing, e.g. Identity-V gives WMode 1.
		m.wMode = name != null && name.endsWith("-V") ? 1 : 0;
		m.unicodeCodes = name != null && (name.indexOf("UCS2") >= 0 || name.indexOf("UTF16") >= 0);
		// One two-byte range 0000..FFFF, so strings always split into two-byte codes.
		m.codeSpace.add(new CodeRange(new byte[] { 0, 0 }, new byte[] { (byte) 0xFF, (byte) 0xFF }));
		return m;
	}

	/** An embedded CMap stream (its /UseCMap first), or a predefined one by name. */
	public static CMap load(PdfValue obj) throws PDFException {
		if (obj instanceof PdfStream) {
			PdfStream s = (PdfStream) obj;
			CMap m = new CMap();
			PdfValue use = s.getEntry("UseCMap");
			// The parent is read before this stream's data so the stream's own entries come later
			// and win; the check only stops a stream naming itself directly.
			if (use != null && use != obj)
				m.inherit(load(use));
			byte[] data = s.getDecodedBytes();
			if (data != null)
				m.parse(data);
			// A CMapName def in the data takes precedence over this entry, while a /WMode entry
			// overrides any def.
			if (m.name == null && s.getEntry("CMapName") != null)
				m.name = s.getEntry("CMapName").getText();
			PdfValue wm = s.getEntry("WMode");
			if (wm != null)
				m.wMode = wm.intValue();
			return m;
		}
		// A non-stream value is taken as a predefined name; null gives null.
		return obj != null ? predefined(obj.getText()) : null;
	}

	/** Parses CMap data (for tests and ToUnicode streams). */
	public static CMap parse(byte[] data, CMap parent) {
		CMap m = new CMap();
		if (parent != null)
			m.inherit(parent);
		m.parse(data);
		return m;
	}

	/**
	 * Copies the parent's flags and all its entries, so anything added afterwards overrides the
	 * parent's mapping for the same code.
	 */
	private void inherit(CMap parent) {
		if (parent == null)
			return;
		identity = parent.identity;
		unicodeCodes = parent.unicodeCodes;
		wMode = parent.wMode;
		codeSpace.addAll(parent.codeSpace);
		cidRanges.addAll(parent.cidRanges);
		cidChars.putAll(parent.cidChars);
		bfRanges.addAll(parent.bfRanges);
		bfChars.putAll(parent.bfChars);
	}

	public String getName() {
		return name;
	}

	public boolean isVertical() {
		return wMode == 1;
	}

	/** The string's bytes split into codes by the code space (1 byte a code when there is none). */
	public int[] decode(byte[] b) {
		// Each code takes at least one byte, so b.length slots always suffice; the result is
		// trimmed to the count.
		int[] codes = new int[b.length];
		int count = 0;
		int off = 0;
		while (off < b.length) {
			int n = codeLength(b, off);
			int code = 0;
			for (int k = 0; k < n; ++k)
				code = (code << 8) | (off + k < b.length ? b[off + k] & 0xFF : 0);
			codes[count++] = code;
			off += n;
		}
		int[] out = new int[count];
		System.arraycopy(codes, 0, out, 0, count);
		return out;
	}

	/** The length of the code at off: the first code space range it matches, else the shortest range's. */
	private int codeLength(byte[] b, int off) {
		if (codeSpace.isEmpty())
			return 1;
		// Lengths 1 to 4 are tried in order, so the shortest matching range wins.
		int shortest = 4;
		for (int n = 1; n <= 4; ++n) {
			for (int i = 0; i < codeSpace.size(); ++i) {
				CodeRange r = codeSpace.get(i);
				if (r.matches(b, off, n))
					return n;
				shortest = Math.min(shortest, r.length());
			}
		}
		// At least 1, so a zero-length range from empty bounds can't stall decode at one offset.
		return Math.max(1, shortest);
	}

	/** Whether a one-byte code space range holds this code (the codes word spacing applies to). */
	public boolean isSingleByte(int code) {
		if (code > 0xFF)
			return false;
		if (codeSpace.isEmpty())
			return true;
		for (int i = 0; i < codeSpace.size(); ++i) {
			CodeRange r = codeSpace.get(i);
			if (r.length() == 1 && code >= r.lo[0] && code <= r.hi[0])
				return true;
		}
		return false;
	}

	/** The CID of a code; 0 (notdef) when unmapped. */
	public int toCID(int code) {
		Integer cid = cidChars.get(Integer.valueOf(code));
		if (cid != null)
			return cid.intValue();
		// Ranges are scanned newest first; <0020> <007E> 1 maps code 0x41 to 1 + 0x41 - 0x20 = 34.
		for (int i = cidRanges.size() - 1; i >= 0; --i) {
			CidRange r = cidRanges.get(i);
			if (code >= r.lo && code <= r.hi)
				return r.cid + code - r.lo;
		}
		return identity ? code : 0;
	}

	/** The text of a code, or null. */
	public String toUnicode(int code) {
		String s = bfChars.get(Integer.valueOf(code));
		if (s != null)
			return s;
		for (int i = bfRanges.size() - 1; i >= 0; --i) {
			BfRange r = bfRanges.get(i);
			if (code >= r.lo && code <= r.hi)
				return r.get(code);
		}
		// Code 0 and codes above 0xFFFF never fall back to the code itself.
		if (unicodeCodes && code > 0 && code <= 0xFFFF)
			return String.valueOf((char) code);
		return null;
	}

	/** Whether this CMap maps any code to text. */
	public boolean hasUnicode() {
		return unicodeCodes || !bfChars.isEmpty() || !bfRanges.isEmpty();
	}

	/** The code whose text is s, or -1. */
	public synchronized int codeFor(String s) {
		// Built once under the lock; later calls only read it.
		if (reverse == null) {
			reverse = new HashMap<String, Integer>();
			for (int i = 0; i < bfRanges.size(); ++i) {
				BfRange r = bfRanges.get(i);
				// The first code for a repeated text is kept, and each range adds at most 0x10000
				// codes.
				for (int c = r.lo; c <= r.hi && c - r.lo < 0x10000; ++c) {
					String t = r.get(c);
					if (t != null && !reverse.containsKey(t))
						reverse.put(t, Integer.valueOf(c));
				}
			}
			// bfchar entries go in last and overwrite, so they win over ranges for the same text.
			for (Integer c : bfChars.keySet())
				reverse.put(bfChars.get(c), c);
		}
		Integer c = reverse.get(s);
		if (c != null)
			return c.intValue();
		if (unicodeCodes && s.length() == 1)
			return s.charAt(0);
		return -1;
	}

	// ---- parsing

	private void parse(byte[] data) {
		Tokenizer t = new Tokenizer(data);
		ArrayList<Object> operands = new ArrayList<Object>();
		Object tok;
		// Non-keyword tokens gather as operands and are dropped at each keyword, so a def sees the
		// two tokens just before it.
		while ((tok = t.next()) != null) {
			if (!(tok instanceof Keyword)) {
				operands.add(tok);
				continue;
			}
			String op = ((Keyword) tok).word;
			if (op.equals("begincodespacerange")) {
				// Each reader consumes tokens up to the first of the wrong kind, normally the
				// matching end keyword, which it swallows.
				readCodeSpace(t);
			} else if (op.equals("begincidrange")) {
				readCidRanges(t);
			} else if (op.equals("begincidchar")) {
				readCidChars(t);
			} else if (op.equals("beginbfchar")) {
				readBfChars(t);
			} else if (op.equals("beginbfrange")) {
				readBfRanges(t);
			} else if (op.equals("usecmap")) {
				Object n = last(operands);
				if (n instanceof Name)
					inherit(predefined(((Name) n).name));
			} else if (op.equals("def") && operands.size() >= 2) {
				Object key = operands.get(operands.size() - 2);
				Object val = operands.get(operands.size() - 1);
				if (key instanceof Name) {
					String k = ((Name) key).name;
					// Only /CMapName with a name and /WMode with an integer are kept; other defs
					// are ignored.
					if (k.equals("CMapName") && val instanceof Name)
						name = ((Name) val).name;
					else if (k.equals("WMode") && val instanceof Integer)
						wMode = ((Integer) val).intValue();
				}
			}
			operands.clear();
		}
	}

	private static Object last(ArrayList<Object> list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	private void readCodeSpace(Tokenizer t) {
		Object a;
		while ((a = t.next()) instanceof byte[]) {
			Object b = t.next();
			// A pair whose second token isn't a string is dropped.
			if (b instanceof byte[])
				codeSpace.add(new CodeRange((byte[]) a, (byte[]) b));
		}
	}

	private void readCidRanges(Tokenizer t) {
		Object a;
		while ((a = t.next()) instanceof byte[]) {
			Object b = t.next();
			Object c = t.next();
			// Triples of low code, high code and start CID; malformed triples are skipped.
			if (b instanceof byte[] && c instanceof Integer)
				cidRanges.add(new CidRange(toInt((byte[]) a), toInt((byte[]) b), ((Integer) c).intValue()));
		}
	}

	private void readCidChars(Tokenizer t) {
		Object a;
		while ((a = t.next()) instanceof byte[]) {
			Object c = t.next();
			if (c instanceof Integer)
				cidChars.put(Integer.valueOf(toInt((byte[]) a)), (Integer) c);
		}
	}

	private void readBfChars(Tokenizer t) {
		Object a;
		while ((a = t.next()) instanceof byte[]) {
			String s = text(t.next());
			// A destination that yields no text leaves the code unmapped.
			if (s != null)
				bfChars.put(Integer.valueOf(toInt((byte[]) a)), s);
		}
	}

	private void readBfRanges(Tokenizer t) {
		Object a;
		while ((a = t.next()) instanceof byte[]) {
			Object b = t.next();
			Object c = t.next();
			if (!(b instanceof byte[]))
				continue;
			int lo = toInt((byte[]) a), hi = toInt((byte[]) b);
			if (hi < lo)
				continue;
			// An array gives one string per code; anything else is a start string counted on by
			// BfRange.get.
			if (c instanceof ArrayList) {
				ArrayList<?> list = (ArrayList<?>) c;
				String[] dsts = new String[list.size()];
				for (int k = 0; k < dsts.length; ++k)
					dsts[k] = text(list.get(k));
				bfRanges.add(new BfRange(lo, hi, null, dsts));
			} else {
				String s = text(c);
				if (s != null)
					bfRanges.add(new BfRange(lo, hi, s, null));
			}
		}
	}

	/** A bfchar destination: UTF-16BE bytes or a glyph name. */
	private static String text(Object o) {
		if (o instanceof byte[]) {
			byte[] b = (byte[]) o;
			// A single byte becomes the char of that value; longer strings are read as big-endian
			// UTF-16 pairs, so <00410042> gives "AB" and an odd last byte is dropped.
			if (b.length == 1)
				return String.valueOf((char) (b[0] & 0xFF));
			StringBuilder sb = new StringBuilder(b.length / 2);
			for (int k = 0; k + 1 < b.length; k += 2)
				sb.append((char) (((b[k] & 0xFF) << 8) | (b[k + 1] & 0xFF)));
			return sb.toString();
		}
		if (o instanceof Name) {
			// toChars also handles code points above 0xFFFF.
			Integer u = com.solvalio.android.pdfViewer.fonts.encoding.GlyphList.codeFor(((Name) o).name);
			return u != null ? new String(Character.toChars(u.intValue())) : null;
		}
		return null;
	}

	private static int toInt(byte[] b) {
		int v = 0;
		// Big-endian, first four bytes only: <0102> gives 258.
		for (int k = 0; k < b.length && k < 4; ++k)
			v = (v << 8) | (b[k] & 0xFF);
		return v;
	}

	private static final class Name {
		final String name;

		Name(String name) {
			this.name = name;
		}
	}

	private static final class Keyword {
		final String word;

		Keyword(String word) {
			this.word = word;
		}
	}

	/**
	 * The PostScript tokens of a CMap: <hex> and (literal) strings as byte[], integers, reals
	 * as Double, /names, [arrays] as ArrayList, and keywords; dictionaries' << >> as keywords.
	 */
	private static final class Tokenizer {
		private final byte[] d;
		private int pos;

		Tokenizer(byte[] d) {
			this.d = d;
		}

		private static boolean isWhite(int c) {
			// NUL counts as white space, as in PostScript.
			return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0;
		}

		private static boolean isDelim(int c) {
			return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}'
					|| c == '/' || c == '%';
		}

		Object next() {
			while (pos < d.length) {
				int c = d[pos] & 0xFF;
				if (isWhite(c)) {
					pos++;
				} else if (c == '%') {
					while (pos < d.length && d[pos] != '\n' && d[pos] != '\r')
						pos++;
				} else {
					break;
				}
			}
			if (pos >= d.length)
				return null;
			int c = d[pos] & 0xFF;
			if (c == '<') {
				if (pos + 1 < d.length && d[pos + 1] == '<') {
					pos += 2;
					return new Keyword("<<");
				}
				pos++;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int hi = -1;
				while (pos < d.length && d[pos] != '>') {
					// Non-hex characters, such as spaces, are skipped.
					int v = Character.digit(d[pos++], 16);
					if (v < 0)
						continue;
					if (hi < 0) {
						hi = v;
					} else {
						out.write((hi << 4) | v);
						hi = -1;
					}
				}
				// An odd final digit is padded with zero: <ABC> gives bytes AB C0.
				if (hi >= 0)
					out.write(hi << 4);
				pos++;
				return out.toByteArray();
			}
			if (c == '>') {
				// A lone '>' is also reported as the >> keyword.
				pos += pos + 1 < d.length && d[pos + 1] == '>' ? 2 : 1;
				return new Keyword(">>");
			}
			if (c == '(') {
				return literal();
			}
			if (c == '[') {
				pos++;
				ArrayList<Object> list = new ArrayList<Object>();
				Object o;
				// Elements are read recursively until ] or the end of data.
				while ((o = next()) != null && !(o instanceof Keyword && ((Keyword) o).word.equals("]")))
					list.add(o);
				return list;
			}
			if (c == ']' || c == '{' || c == '}') {
				pos++;
				return new Keyword(String.valueOf((char) c));
			}
			if (c == '/') {
				pos++;
				return new Name(word());
			}
			String w = word();
			// Only a delimiter with no branch above, such as ')', yields an empty word; that byte
			// is skipped.
			if (w.length() == 0) {
				pos++;
				return next();
			}
			char f = w.charAt(0);
			// Text starting like a number becomes an Integer, or a Double if it has a dot; text
			// that fails to parse, such as 1-2 or an int overflow, stays a keyword.
			if (f >= '0' && f <= '9' || f == '-' || f == '+' || f == '.') {
				try {
					if (w.indexOf('.') < 0)
						return Integer.valueOf(Integer.parseInt(w));
					return Double.valueOf(Double.parseDouble(w));
				} catch (NumberFormatException ex) {
					// a keyword then
				}
			}
			return new Keyword(w);
		}

		private String word() {
			int start = pos;
			while (pos < d.length && !isWhite(d[pos] & 0xFF) && !isDelim(d[pos] & 0xFF))
				pos++;
			StringBuilder sb = new StringBuilder(pos - start);
			for (int k = start; k < pos; ++k)
				sb.append((char) (d[k] & 0xFF));
			return sb.toString();
		}

		private byte[] literal() {
			pos++;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Balanced inner parentheses are kept as bytes; only the one closing the string ends
			// it.
			int depth = 1;
			while (pos < d.length) {
				int c = d[pos++] & 0xFF;
				if (c == '(') {
					depth++;
				} else if (c == ')') {
					if (--depth == 0)
						break;
				} else if (c == '\\' && pos < d.length) {
					c = d[pos++] & 0xFF;
					switch (c) {
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					// A backslash before a line end drops that line-end byte.
					case '\r':
					case '\n':
						continue;
					default:
						// Up to three octal digits, e.g. \101 gives 0x41; other escaped bytes,
						// such as \( or \\, are written as themselves.
						if (c >= '0' && c <= '7') {
							int v = c - '0';
							for (int k = 0; k < 2 && pos < d.length && d[pos] >= '0' && d[pos] <= '7'; ++k)
								v = v * 8 + d[pos++] - '0';
							c = v & 0xFF;
						}
					}
				}
				out.write(c);
			}
			return out.toByteArray();
		}
	}
}
