/*
 * Maps one-byte character codes to Unicode chars through a table for each instance, and back again
 * through a reverse index built on first use. A static, synchronized registry keyed by name holds
 * the standard encodings and is filled on the first lookup or registration. Instances built from
 * glyph-name vectors get generated names. decode and mapUnsigned mask each code to its low eight
 * bits, so tables used with them need at least 256 entries.
 */
package com.solvalio.android.pdfViewer.fonts.encoding;

import java.util.Hashtable;
import java.util.Vector;

public class FontEncoding implements Cloneable {
	/**
	 * Unsynchronized counter that gives the names custom0, custom1 and so on.
	 */
	private static int customCount = 0;

	private String name;
	private char[] chars;

	private Hashtable codeIndex;

	private static Hashtable standardEncodings;

	protected FontEncoding(char[] chars, String name) {
		this.chars = chars;
		this.name = name;
	}

	public FontEncoding(Vector chars) {
		name = "custom"+customCount++;
		this.chars = new char[chars.size()];
		// A null name becomes U+FFFD; a name that GlyphList does not resolve leaves the slot at
		// its default value 0.
		for (int k=this.chars.length-1; k>=0; k--) {
			if (chars.elementAt(k) != null) {
				Integer i = GlyphList.codeFor((String) chars.elementAt(k));
				if (i != null) {
					this.chars[k] = (char) i.intValue();
				}
			} else {
				this.chars[k] = '\uFFFD';
			}
		}
	}

	public static synchronized void register(FontEncoding fe) {
		if (standardEncodings == null) {
			initStandardEncodings();
		}
		standardEncodings.put(fe.name, fe);
	}

	public static synchronized FontEncoding forName(String name) {
		if (standardEncodings == null) {
			initStandardEncodings();
		}
		return (FontEncoding) standardEncodings.get(name);
	}

	private static void initStandardEncodings() {
		// The table is assigned before the register calls below, so each of them finds it non-null
		// instead of re-entering this method; the caller already holds the class lock, and Java
		// monitors are reentrant.
		standardEncodings = new Hashtable();

		register(FontEncoder.create());
		register(GlyphNameMapper.create());
		register(MacRomanEncoding.create());
		register(new SymbolEncoding());
		register(ZapfDingbatsEncoding.create());
		register(PdfDocEncoding.create());
		register(new MacExpertEncoding());
		register(new WinAnsiEncoding());
		register(new StandardEncoding());
		register(new ImplicitEncoding());
	}

	public char getChar(int code) {
		return chars[code];
	}

	public int getCode(char unicode) {
		Integer code = (Integer) getCodeIndex().get(new Integer(unicode));
		if (code == null) {
			return -1;
		} else {
			return code.intValue();
		}
	}

	public void setChar(int code, char unicode, String glyphName) {
		// Codes outside 0..255 are ignored without error, and the glyph name is not stored.
		if (code <= 255 && code >= 0)
			chars[code] = unicode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] encode(String string, boolean strict) {
		byte[] encoded = new byte[string.length()];

		Hashtable index = getCodeIndex();
		for (int k=0; k<encoded.length; k++) {
			Integer code = (Integer) index.get(new Integer(string.charAt(k)));
			if (code != null) {
				// The cast keeps the low eight bits, so code 200 is stored as -56 and decode reads
				// it back as 200 through its 0xFF mask.
				encoded[k] = (byte) code.intValue();
			} else {
				// Strict mode gives up on the first unmappable char and returns null; otherwise it
				// writes byte 32, the ASCII space.
				if (strict) {
					return null;
				} else {
					encoded[k] = 32;
				}
			}
		}
		return encoded;
	}

	public char[] getChars() {
		return chars;
	}

	public char[] decode(byte[] code) {
		char[] decoded = new char[code.length];
		for (int k=0; k<code.length; k++) {
			decoded[k] = chars[code[k]&0xFF];
		}
		return decoded;
	}

	public char[] mapChars(char[] code) {
		char[] mapped = new char[code.length];
		for (int k=0; k<code.length; k++) {
			if (code[k] < 0 || code[k] >= chars.length) {
				mapped[k] = '\uFFFD';
			} else {
				mapped[k] = chars[code[k]];
			}
		}
		return mapped;
	}
	
	public char[] mapUnsigned(char[] code) {
		char[] mapped = new char[code.length];
		for (int k=0; k<code.length; k++) {
			mapped[k] = chars[code[k]&0xFF];
		}
		return mapped;
	}

	@Override
	public Object clone() {
		try {
			FontEncoding clone = (FontEncoding) super.clone();
			if (chars != null) {
				clone.chars = new char[chars.length];
				System.arraycopy(chars, 0, clone.chars, 0, chars.length);
			}
			return clone;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError();
		}
	}

	protected Hashtable getCodeIndex() {
		if (codeIndex == null) {
			codeIndex = new Hashtable();
			for (int k=0; k<chars.length; k++) {
				// Only the first code seen for a char is kept, so reverse lookups return the
				// lowest code that maps to it.
				if (codeIndex.get(new Integer(chars[k])) == null) {
					codeIndex.put(new Integer(chars[k]), new Integer(k));
				}
			}
		}
		return codeIndex;
	}

	public String getName() {
		return name;
	}
}
