/*
 * Reads a simple font dictionary once, in a fixed order: descriptor flags and weight, standard
 * metrics, the embedded program, ascent and descent, the encoding, /Widths and /ToUnicode. The
 * program has to be read before the encoding, because builtInEncoding asks type1 and cff for their
 * own tables and the symbolic TrueType case looks at trueType. The two 256-entry tables names and
 * chars then drive every code lookup: getCodeWidth, loadGlyphPath and encodingUnicode index them
 * by code, and codeForChar inverts chars lazily. Widths come from /Widths, then the standard
 * metrics, then the program, then the system font; outlines come from the program, else from the
 * system font.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Path;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.fonts.encoding.GlyphList;
import com.solvalio.android.pdfViewer.fonts.program.Type1Program;

import java.util.HashMap;

/**
 * A simple font (Type1, MMType1, TrueType, and Type3's encoding part): one byte a code, a glyph
 * name and a character for each code from the encoding and /Differences, widths from /Widths or
 * the standard 14 metrics. Outlines come from the embedded program (FontFile Type1, FontFile2
 * TrueType, FontFile3 CFF or OpenType), else from an Android Typeface.
 */
class SimpleFont extends PdfFont {
	/**
	 * Bit masks of the descriptor's /Flags: FixedPitch, Serif, Symbolic and Nonsymbolic.
	 */
	static final int FLAG_FIXED_PITCH = 1;
	static final int FLAG_SERIF = 2;
	static final int FLAG_SYMBOLIC = 4;
	static final int FLAG_NONSYMBOLIC = 32;

	protected String baseFont;
	protected int flags;
	protected float weight;
	/**
	 * The standard metrics for the base name or an alias of it, or null.
	 */
	protected StandardFonts.Metrics std;
	/** The glyph name of each code (null: none). */
	protected final String[] names = new String[256];
	/** The character of each code from the encoding (null: unknown). */
	protected final String[] chars = new String[256];
	/** The codes /Differences names. */
	protected final boolean[] differences = new boolean[256];
	/**
	 * Indexed by code - firstChar; null when the dictionary has no /Widths array.
	 */
	protected float[] widths;
	protected int firstChar;
	/**
	 * Already divided by 1000, like every width this class returns.
	 */
	protected float missingWidth;
	protected boolean symbolic;
	protected boolean explicitEncoding;

	private Type1Program type1;
	private SystemFont system;
	private HashMap<String, Integer> codesByChar;

	SimpleFont(PdfDictionary dict) throws PDFException {
		this(dict, true);
	}

	/**
	 * With loadProgram false, which fallback uses, no embedded program is read, so every width and
	 * outline comes from the standard metrics or the system font.
	 */
	SimpleFont(PdfDictionary dict, boolean loadProgram) throws PDFException {
		super(dict);
		baseFont = stripSubset(name(dict, "BaseFont"));
		PdfDictionary fd = dictionary(dict, "FontDescriptor");
		flags = (int) number(fd, "Flags", 0);
		weight = number(fd, "FontWeight", 0);
		std = baseFont != null ? StandardFonts.get(baseFont) : null;
		// A non-Type3 font with neither a descriptor nor a known name is measured as Helvetica.
		if (fd == null && std == null && dict != null && !"Type3".equals(name(dict, "Subtype")))
			std = StandardFonts.get("Helvetica");
		if (loadProgram && fd != null)
			loadProgram(fd);
		readMetrics(fd);
		readEncoding();
		readWidths();
		toUnicodeMap = readToUnicode(dict);
	}

	/** The font for a dictionary that can't be read: Helvetica, with the dictionary's widths when they read. */
	static PdfFont fallback(PdfDictionary dict) {
		try {
			// Tries the same dictionary again without its program; if that also fails, a font with
			// no dictionary gets StandardEncoding and no std, so its widths come from the system
			// font.
			return new SimpleFont(dict, false);
		} catch (Exception ex) {
			try {
				return new SimpleFont(null, false);
			} catch (PDFException ex2) {
				throw new IllegalStateException(ex2);
			}
		}
	}

	static String stripSubset(String name) {
		// A subset tag is six capital letters and '+': "ABCDEF+Arial" becomes "Arial", while
		// "abcdef+Arial" and "ABCDEF+" stay as given.
		if (name != null && name.length() > 7 && name.charAt(6) == '+') {
			for (int k = 0; k < 6; ++k)
				if (name.charAt(k) < 'A' || name.charAt(k) > 'Z')
					return name;
			return name.substring(7);
		}
		return name;
	}

	static CMap readToUnicode(PdfDictionary dict) {
		try {
			PdfValue tu = dict != null ? dict.getEntry("ToUnicode") : null;
			if (tu instanceof PdfStream)
				return CMap.load(tu);
		} catch (Exception ex) {
			// text extraction only: draw without it
		}
		return null;
	}

	private void loadProgram(PdfDictionary fd) {
		try {
			PdfValue ff = fd.getEntry("FontFile");
			if (ff instanceof PdfStream) {
				PdfStream s = (PdfStream) ff;
				// Length1 and Length2 are -1 when the stream doesn't give them.
				type1 = new Type1Program(s.getDecodedBytes(), (int) number(s, "Length1", -1), (int) number(s, "Length2", -1));
				return;
			}
			loadTrueTypeOrCff(fd);
		} catch (Exception ex) {
			// a program that doesn't read: draw with a Typeface
			trueType = null;
			cff = null;
			type1 = null;
		}
	}

	boolean isEmbedded() {
		return trueType != null || cff != null || type1 != null;
	}

	private void readMetrics(PdfDictionary fd) throws PDFException {
		float a = number(fd, "Ascent", 0), d = number(fd, "Descent", 0);
		// When the descriptor gives neither value, the standard font's are used; when both are
		// still zero, the PdfFont defaults 0.75 and -0.25 stay.
		if (a == 0 && d == 0 && std != null) {
			a = std.ascent;
			d = std.descent;
		}
		if (a != 0 || d != 0) {
			ascent = a / 1000;
			// A descent written as positive is negated: Descent 212 becomes -0.212.
			descent = (d > 0 ? -d : d) / 1000;
		}
		missingWidth = number(fd, "MissingWidth", 0) / 1000;
	}

	/** The names and characters of the codes: the base encoding, then /Differences (PDF 9.6.5). */
	private void readEncoding() throws PDFException {
		PdfValue enc = dict != null ? dict.getEntry("Encoding") : null;
		String baseName = null;
		PdfArray diffs = null;
		if (enc instanceof PdfName) {
			baseName = enc.getText();
		} else if (enc instanceof PdfDictionary) {
			baseName = name((PdfDictionary) enc, "BaseEncoding");
			PdfValue d = ((PdfDictionary) enc).getEntry("Differences");
			if (d instanceof PdfArray)
				diffs = (PdfArray) d;
		}
		explicitEncoding = enc != null;
		// Symbolic when the descriptor's Symbolic bit is set without Nonsymbolic, or when the
		// standard font is Symbol or ZapfDingbats and Nonsymbolic isn't set.
		symbolic = (flags & FLAG_SYMBOLIC) != 0 && (flags & FLAG_NONSYMBOLIC) == 0
				|| std != null && std.isSymbolic() && (flags & FLAG_NONSYMBOLIC) == 0;
		FontEncoding base = baseName != null ? FontEncoding.forName(baseName) : null;
		if (base != null) {
			setFromEncoding(base);
		} else {
			String[] builtIn = builtInEncoding();
			if (builtIn != null) {
				for (int k = 0; k < 256 && k < builtIn.length; ++k)
					setName(k, builtIn[k]);
			} else if (!(symbolic && trueType != null) || enc != null) {
				setFromEncoding(FontEncoding.forName("StandardEncoding"));
			}
		}
		if (diffs != null) {
			// A number sets the next code and each name takes it and moves on: [39 /quotesingle /a
			// 96 /grave] gives 39, 40 and 96. Names outside 0–255 are skipped but still advance
			// the code.
			int code = 0;
			for (int k = 0; k < diffs.size(); ++k) {
				PdfValue o = diffs.get(k);
				if (o instanceof PdfNumber) {
					code = o.intValue();
				} else if (o instanceof PdfName) {
					if (code >= 0 && code < 256) {
						setName(code, o.getText());
						differences[code] = true;
					}
					code++;
				}
			}
		}
	}

	/** The program's or standard font's own encoding, when the font uses it. */
	private String[] builtInEncoding() {
		try {
			// The program's table is used only for a symbolic font or one without /Encoding; a
			// program that fails here leaves readEncoding to choose StandardEncoding.
			if (type1 != null && (symbolic || !explicitEncoding))
				return type1.getEncoding();
			if (cff != null && (symbolic || !explicitEncoding))
				return cff.getEncoding();
		} catch (RuntimeException ex) {
			return null;
		}
		// An unembedded Symbol or ZapfDingbats uses the table read from standard14.txt.
		if (std != null && std.isSymbolic() && !isEmbedded())
			return std.encoding;
		return null;
	}

	private void setFromEncoding(FontEncoding e) {
		if (e == null)
			return;
		char[] table = e.getChars();
		for (int k = 0; k < 256 && k < table.length; ++k) {
			char c = table[k];
			// U+FFFD, and U+0000 at any code but 0, mean the code has no glyph name and no
			// character.
			if (c == 0xFFFD || c == 0 && k != 0) {
				names[k] = null;
				chars[k] = null;
			} else {
				names[k] = StandardFonts.glyphName(c);
				chars[k] = String.valueOf(c);
			}
		}
	}

	private void setName(int code, String name) {
		names[code] = name;
		Integer u = name != null ? GlyphList.codeFor(name) : null;
		// A glyph name that GlyphList doesn't know leaves the code without a character; toChars
		// also handles code points above U+FFFF.
		chars[code] = u != null ? new String(Character.toChars(u.intValue())) : null;
	}

	private void readWidths() throws PDFException {
		PdfValue w = dict != null ? dict.getEntry("Widths") : null;
		if (w instanceof PdfArray) {
			PdfArray a = (PdfArray) w;
			firstChar = (int) number(dict, "FirstChar", 0);
			widths = new float[a.size()];
			for (int k = 0; k < widths.length; ++k) {
				PdfValue o = a.get(k);
				widths[k] = o != null ? o.floatValue() : 0;
			}
		}
	}

	/** The width /Widths gives a code (glyph space / 1000), or NaN when it gives none. */
	protected float explicitWidth(int code) {
		// With FirstChar 32 and 95 widths, codes 32 to 126 are covered, and code 65 reads
		// widths[33] / 1000.
		if (widths != null && code >= firstChar && code - firstChar < widths.length)
			return widths[code - firstChar] / 1000;
		return Float.NaN;
	}

	@Override
	public float getCodeWidth(int code) {
		if (code < 0 || code > 255)
			return missingWidth;
		float w = explicitWidth(code);
		if (!Float.isNaN(w))
			return w;
		// A /Widths array that doesn't cover the code gives MissingWidth when that is nonzero.
		if (widths != null && missingWidth != 0)
			return missingWidth;
		if (std != null && !isEmbedded()) {
			int sw = std.getWidth(names[code]);
			// When the code's glyph name isn't in the standard font, the name of its character is
			// tried, as for a /Differences name the font lacks.
			if (sw < 0 && chars[code] != null)
				sw = std.getWidth(StandardFonts.glyphName(chars[code].codePointAt(0)));
			if (sw >= 0)
				return sw / 1000f;
		}
		try {
			if (trueType != null)
				return trueType.getAdvance(trueType.getGlyphId(code, names[code], symbolic));
			if (type1 != null && names[code] != null)
				return type1.getAdvance(names[code]);
		} catch (RuntimeException ex) {
			// fall through
		}
		// With standard metrics or a MissingWidth, that width, which may be 0, is returned instead
		// of measuring the system font.
		if (missingWidth != 0 || std != null)
			return missingWidth;
		String t = chars[code];
		return t != null ? getSystemFont().getAdvance(t) : 0;
	}

	@Override
	protected Path loadGlyphPath(int code) {
		if (code < 0 || code > 255)
			return null;
		String name = names[code];
		if (isEmbedded()) {
			try {
				if (trueType != null) {
					int gid = trueType.getGlyphId(code, name, symbolic);
					// Glyph 0 draws nothing; an embedded font that fails also draws nothing rather
					// than falling back to the Typeface.
					return gid > 0 ? trueType.getGlyphPath(gid) : null;
				}
				if (type1 != null)
					return name != null ? type1.getGlyphPath(name) : null;
				if (cff != null)
					return name != null ? cff.getGlyphPathByName(name) : null;
			} catch (RuntimeException ex) {
				return null;
			}
		}
		String t = chars[code];
		// A code without a character, or a space, draws nothing.
		if (t == null || t.equals(" "))
			return null;
		// the Typeface's glyph is fitted to the width of the font it stands for
		return getSystemFont().getPath(t, getCodeWidth(code));
	}

	protected synchronized SystemFont getSystemFont() {
		if (system == null)
			system = SystemFont.forName(std != null ? std.name : baseFont, std != null ? stdFlags() : flags, weight);
		return system;
	}

	private int stdFlags() {
		return (std.isFixedPitch() ? FLAG_FIXED_PITCH : 0) | (std.isSerif() ? FLAG_SERIF : 0);
	}

	@Override
	protected String encodingUnicode(int code) {
		return code >= 0 && code < 256 ? chars[code] : null;
	}

	@Override
	protected int codeForChar(char c) {
		if (toUnicodeMap != null) {
			int code = toUnicodeMap.codeFor(String.valueOf(c));
			if (code >= 0)
				return code;
		}
		synchronized (this) {
			if (codesByChar == null) {
				codesByChar = new HashMap<String, Integer>();
				// Built once under the lock, counting down so that the lowest code wins for a
				// character several codes share.
				for (int k = 255; k >= 0; --k)
					if (chars[k] != null)
						codesByChar.put(chars[k], Integer.valueOf(k));
			}
		}
		Integer code = codesByChar.get(String.valueOf(c));
		if (code != null)
			return code.intValue();
		// A character not in the encoding counts as its own code below 256; above that it is -1,
		// which getWidth skips.
		return c < 256 ? c : -1;
	}

	/** The glyph name of a code, or null. */
	String getGlyphName(int code) {
		return code >= 0 && code < 256 ? names[code] : null;
	}
}
