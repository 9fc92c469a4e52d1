package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Matrix;
import android.graphics.Path;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.content.TextState;
import com.solvalio.android.pdfViewer.fonts.program.CffProgram;
import com.solvalio.android.pdfViewer.fonts.program.TrueTypeProgram;

import java.io.IOException;
import java.util.HashMap;

/**
 * A font of a PDF page at a size, like java.awt.Font. The kinds (simple, Type3, Type0) read
 * their dictionary once; deriveFont shares that with a copy at another size.
 * Widths are in glyph space / 1000 (text space at size 1); outlines are for size 1, em = 1, y up.
 */
public abstract class PdfFont implements Cloneable {
	protected PdfDictionary dict;
	protected float size = 1;
	/** The /ToUnicode CMap, or null. */
	protected CMap toUnicodeMap;
	/** Outlines by code, shared by the sizes of one font. */
	protected HashMap<Integer, Path> glyphCache = new HashMap<Integer, Path>();
	/** Font-wide metrics in glyph space / 1000. */
	protected float ascent = 0.75f, descent = -0.25f;
	/** The embedded TrueType or CFF program read by loadTrueTypeOrCff, or null. */
	protected TrueTypeProgram trueType;
	protected CffProgram cff;

	protected PdfFont(PdfDictionary dict) {
		this.dict = dict;
	}

	/**
	 * The font of a font dictionary at a size; the dictionary is read once per document through
	 * the context's FontCache (ctx may be null).
	 */
	public static PdfFont create(PdfDictionary fontDict, float size, PageContext ctx) {
		FontCache cache = ctx != null ? ctx.getFontCache() : null;
		// Without a cache every call reads the dictionary again.
		PdfFont font = cache != null ? cache.get(fontDict, ctx) : load(fontDict);
		// The font from the cache stays at size 1; each caller gets its own copy at the asked
		// size.
		return font.deriveFont(size);
	}

	/** Reads a font dictionary; a font that can't be read becomes Helvetica with its widths. */
	static PdfFont load(PdfDictionary fontDict) {
		try {
			String subtype = name(fontDict, "Subtype");
			if ("Type0".equals(subtype))
				return new Type0Font(fontDict);
			if ("Type3".equals(subtype))
				return new Type3Font(fontDict);
			return new SimpleFont(fontDict);
		} catch (Exception ex) {
			// Any failure, including a missing or odd /Subtype, ends here, so load never throws
			// for a bad font.
			return SimpleFont.fallback(fontDict);
		}
	}

	public PdfFont deriveFont(float size) {
		try {
			// Object.clone is shallow: dict, glyphCache, toUnicodeMap and the programs stay shared
			// between sizes, and only size differs.
			PdfFont font = (PdfFont) clone();
			font.size = size;
			return font;
		} catch (CloneNotSupportedException ex) {
			// Unreachable while PdfFont implements Cloneable.
			throw new InternalError();
		}
	}

	public float getFontSize() {
		return size;
	}

	public PdfDictionary getDictionary() {
		return dict;
	}

	/** The string's bytes split into character codes. */
	public int[] decodeCodes(byte[] bytes) {
		int[] codes = new int[bytes.length];
		for (int k = 0; k < bytes.length; ++k)
			codes[k] = bytes[k] & 0xFF;
		return codes;
	}

	/** True when word spacing applies to the code (a single-byte code 32). */
	public boolean isSingleByteSpace(int code) {
		return code == 32;
	}

	/** The advance of a code in glyph space / 1000. */
	public abstract float getCodeWidth(int code);

	/** The outline of a code for size 1 (em = 1, y up), or null to draw nothing. */
	public Path getGlyphPath(int code) {
		Integer key = Integer.valueOf(code);
		// Lookup and store take the lock separately, so two threads may both build one outline;
		// the later put wins. containsKey keeps a cached null from being rebuilt.
		synchronized (glyphCache) {
			if (glyphCache.containsKey(key))
				return glyphCache.get(key);
		}
		Path path;
		try {
			path = loadGlyphPath(code);
		} catch (RuntimeException ex) {
			// A failing outline is stored as null and is not tried again.
			path = null;
		}
		synchronized (glyphCache) {
			glyphCache.put(key, path);
		}
		return path;
	}

	/** Builds the outline of a code; getGlyphPath caches it. */
	protected abstract Path loadGlyphPath(int code);

	public boolean isType3() {
		return false;
	}

	/** The glyph procedure of a Type3 code, or null. */
	public PdfStream getCharProc(int code) {
		return null;
	}

	/** Glyph space to text space: 0.001 except for Type3 fonts. */
	public Matrix getFontMatrix() {
		Matrix m = new Matrix();
		m.setScale(0.001f, 0.001f);
		return m;
	}

	/** The resources a Type3 glyph procedure runs with. */
	public PageResources getType3Resources(PageResources parent) {
		return parent;
	}

	/** The text of a code, from /ToUnicode or the encoding; null when unknown. */
	public String toUnicode(int code) {
		if (toUnicodeMap != null) {
			String s = toUnicodeMap.toUnicode(code);
			if (s != null)
				return s;
		}
		return encodingUnicode(code);
	}

	/** The text of a code from the font's encoding, when there is no /ToUnicode entry. */
	protected String encodingUnicode(int code) {
		return null;
	}

	/** The code of a character, for measuring text given as characters (forms); -1 when none. */
	protected int codeForChar(char c) {
		if (toUnicodeMap != null) {
			int code = toUnicodeMap.codeFor(String.valueOf(c));
			if (code >= 0)
				return code;
		}
		// Without a /ToUnicode mapping the character is used as its own code.
		return c;
	}

	/** The width of text at this size, with the character spacing, word spacing and scaling of ts. */
	public double getWidth(char[] text, TextState ts) {
		double cs = ts != null ? ts.getCharSpacing() : 0;
		double ws = ts != null ? ts.getWordSpacing() : 0;
		double th = ts != null ? horizontalScale(ts) : 1;
		double w = 0;
		for (int k = 0; k < text.length; ++k) {
			int code = codeForChar(text[k]);
			if (code < 0)
				continue;
			// Each code adds its width at this size plus character spacing; word spacing only for
			// code 32. Width 0.5 at size 12 with Tc 1 gives 7.
			w += getCodeWidth(code) * size + cs;
			if (isSingleByteSpace(code))
				w += ws;
		}
		// Tz scales the whole sum: 7 at Tz 50 gives 3.5.
		return w * th;
	}

	/** Tz as a factor (the text state keeps the percentage). */
	static double horizontalScale(TextState ts) {
		// Tz 100 gives 1, Tz 50 gives 0.5.
		return ts.getHorizontalScale() / 100;
	}

	/** The ascent at this size (positive). */
	public float getAscent() {
		return ascent * size;
	}

	/** The descent at this size (negative, below the baseline). */
	public float getDescent() {
		return descent * size;
	}

	/** The distance between lines at this size. */
	public double getLineHeight() {
		// With the defaults, (0.75 + 0.25) * 12 gives 12 at size 12.
		return (ascent - descent) * size;
	}

	/** Whether the font writes vertically (Identity-V and vertical CMaps). */
	public boolean isVertical() {
		return false;
	}

	/**
	 * The vertical advance of a code when isVertical(), in glyph space / 1000 (negative: down; text space
	 * = advance * size). Vertical glyph outlines already hang from the pen at their position vector.
	 */
	public float getVerticalAdvance(int code) {
		return -1;
	}

	/**
	 * Reads a font descriptor's /FontFile2 (TrueType) or /FontFile3 (CFF, or OpenType with a CFF table or
	 * TrueType outlines) into trueType or cff; neither is set when the descriptor has none.
	 */
	protected void loadTrueTypeOrCff(PdfDictionary fd) throws PDFException, IOException {
		PdfValue ff = fd.getEntry("FontFile2");
		if (ff instanceof PdfStream) {
			trueType = new TrueTypeProgram(((PdfStream) ff).getDecodedBytes());
			// FontFile2 takes precedence; FontFile3 is not read when both are present.
			return;
		}
		ff = fd.getEntry("FontFile3");
		if (ff instanceof PdfStream) {
			byte[] data = ((PdfStream) ff).getDecodedBytes();
			if ("OpenType".equals(name((PdfStream) ff, "Subtype"))) {
				// An OpenType FontFile3 holds either a CFF table or TrueType outlines; the CFF
				// table is preferred.
				byte[] cffTable = TrueTypeProgram.getTable(data, "CFF ");
				if (cffTable != null)
					cff = new CffProgram(cffTable);
				else
					trueType = new TrueTypeProgram(data);
			} else {
				cff = new CffProgram(data);
			}
		}
	}

	// ---- dictionary helpers

	static String name(PdfDictionary d, String key) throws PDFException {
		// A null dictionary gives null or the default, so callers chain lookups without checks.
		PdfValue o = d != null ? d.getEntry(key) : null;
		return o != null ? o.getText() : null;
	}

	static PdfDictionary dictionary(PdfDictionary d, String key) throws PDFException {
		PdfValue o = d != null ? d.getEntry(key) : null;
		return o instanceof PdfDictionary ? (PdfDictionary) o : null;
	}

	static float number(PdfDictionary d, String key, float dflt) throws PDFException {
		PdfValue o = d != null ? d.getEntry(key) : null;
		return o instanceof com.solvalio.android.pdf.objects.PdfNumber ? o.floatValue() : dflt;
	}
}
