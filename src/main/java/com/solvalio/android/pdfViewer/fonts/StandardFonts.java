package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdfViewer.fonts.encoding.GlyphList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The metrics of the standard 14 fonts (widths by glyph name, built-in encoding, ascent and
 * descent), read on first use from standard14.txt beside this class, and the names fonts are
 * commonly given instead (Arial for Helvetica, TimesNewRoman for Times-Roman, ...).
 */
final class StandardFonts {
	private static final String RESOURCE = "standard14.txt";

	/** The metrics of one standard font; widths and heights in glyph space (1000 units). */
	static final class Metrics {
		final String name;
		final int ascent, descent, capHeight;
		final HashMap<String, Integer> widths;
		/** The glyph name of each code in the font's built-in encoding (null entries: none). */
		final String[] encoding;

		Metrics(String name, int ascent, int descent, int capHeight, HashMap<String, Integer> widths, String[] encoding) {
			this.name = name;
			this.ascent = ascent;
			this.descent = descent;
			this.capHeight = capHeight;
			this.widths = widths;
			this.encoding = encoding;
		}

		/** The width of a glyph name, or -1 when the font has no such glyph. */
		int getWidth(String glyphName) {
			Integer w = glyphName != null ? widths.get(glyphName) : null;
			return w != null ? w.intValue() : -1;
		}

		boolean isSymbolic() {
			return name.equals("Symbol") || name.equals("ZapfDingbats");
		}

		boolean isFixedPitch() {
			return name.startsWith("Courier");
		}

		boolean isSerif() {
			return name.startsWith("Times");
		}

		boolean isBold() {
			return name.indexOf("Bold") >= 0;
		}

		boolean isItalic() {
			return name.endsWith("Italic") || name.endsWith("Oblique");
		}
	}

	private static HashMap<String, Metrics> fonts;
	/** A glyph name for each character of the standard fonts' glyphs. */
	private static HashMap<Integer, String> namesByChar;

	private StandardFonts() {
	}

	/** The metrics of a standard font, or of the standard font an alias stands for; null otherwise. */
	static Metrics get(String baseFont) {
		if (baseFont == null)
			return null;
		HashMap<String, Metrics> all = load();
		// An exact standard name first, then the alias it stands for.
		Metrics m = all.get(baseFont);
		if (m != null)
			return m;
		String name = standardName(baseFont);
		return name != null ? all.get(name) : null;
	}

	/** The standard 14 name a font name stands for (Arial,Bold → Helvetica-Bold), or null. */
	static String standardName(String baseFont) {
		// Spaces, hyphens and commas are dropped: "Arial,BoldItalic" becomes "arialbolditalic",
		// then Helvetica-BoldOblique.
		String n = baseFont.replace(" ", "").replace("-", "").replace(",", "");
		String lower = n.toLowerCase();
		String family;
		if (lower.startsWith("helvetica") || lower.startsWith("arial"))
			family = "Helvetica";
		else if (lower.startsWith("courier"))
			family = "Courier";
		else if (lower.startsWith("times"))
			family = "Times";
		else if (lower.startsWith("symbol"))
			return "Symbol";
		else if (lower.startsWith("zapfdingbats") || lower.startsWith("dingbats"))
			return "ZapfDingbats";
		else
			return null;
		boolean bold = lower.indexOf("bold") >= 0 || lower.indexOf("black") >= 0;
		boolean italic = lower.indexOf("italic") >= 0 || lower.indexOf("oblique") >= 0;
		// Only Times has Roman and Italic names; the other families use Oblique and the bare
		// family name.
		if (family.equals("Times")) {
			if (bold && italic)
				return "Times-BoldItalic";
			return bold ? "Times-Bold" : italic ? "Times-Italic" : "Times-Roman";
		}
		if (bold && italic)
			return family + "-BoldOblique";
		return bold ? family + "-Bold" : italic ? family + "-Oblique" : family;
	}

	/** A glyph name for a character: a standard font's name for it, else an AGL name or "uniXXXX". */
	static String glyphName(int unicode) {
		// load fills namesByChar as well.
		load();
		String name = namesByChar.get(Integer.valueOf(unicode));
		if (name != null)
			return name;
		if (unicode < 0 || unicode == 0xFFFD)
			return null;
		// the encodings' no-break space and soft hyphen are the fonts' space and hyphen
		if (unicode == 0xA0)
			return "space";
		if (unicode == 0xAD)
			return "hyphen";
		// 0x20AC gives "uni20AC"; 0x1F600 gives "u01F600".
		return unicode <= 0xFFFF ? String.format("uni%04X", unicode) : String.format("u%06X", unicode);
	}

	/**
	 * Read once under the class lock; namesByChar is set before fonts, so a non-null fonts means
	 * both tables are ready.
	 */
	private static synchronized HashMap<String, Metrics> load() {
		if (fonts != null)
			return fonts;
		HashMap<String, Metrics> all = new HashMap<String, Metrics>();
		HashMap<Integer, String> names = new HashMap<Integer, String>();
		InputStream in = StandardFonts.class.getResourceAsStream(RESOURCE);
		if (in != null) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
				String line;
				String fontName = null;
				int asc = 0, desc = 0, cap = 0;
				HashMap<String, Integer> widths = null;
				String[] encoding = null;
				while ((line = reader.readLine()) != null) {
					// Lines: "F name ascent descent capHeight [xOther]" starts a font, "code glyph
					// width" adds a glyph, '#' starts a comment.
					if (line.length() == 0 || line.charAt(0) == '#')
						continue;
					String[] p = line.split(" ");
					if (p[0].equals("F")) {
						// A font is stored when the next "F" line starts; the last one after the
						// loop.
						if (fontName != null)
							all.put(fontName, new Metrics(fontName, asc, desc, cap, widths, encoding));
						fontName = p[1];
						asc = Integer.parseInt(p[2]);
						desc = Integer.parseInt(p[3]);
						cap = Integer.parseInt(p[4]);
						// The sixth field, minus its first character, names a font read earlier
						// whose width map and encoding array are shared, not copied; later glyph
						// lines add to both fonts.
						Metrics same = p.length > 5 ? all.get(p[5].substring(1)) : null;
						widths = same != null ? same.widths : new HashMap<String, Integer>();
						encoding = same != null ? same.encoding : new String[256];
					} else if (p.length == 3 && widths != null) {
						int code = Integer.parseInt(p[0]);
						widths.put(p[1], Integer.valueOf(p[2]));
						// A code outside 0..255, such as -1, gives a width but no slot in the
						// encoding.
						if (code >= 0 && code < 256)
							encoding[code] = p[1];
						Integer u = GlyphList.codeFor(p[1]);
						// The first font to name a character keeps its glyph name.
						if (u != null && !names.containsKey(u))
							names.put(u, p[1]);
					}
				}
				if (fontName != null)
					all.put(fontName, new Metrics(fontName, asc, desc, cap, widths, encoding));
			} catch (IOException ex) {
				// keep what was read
			} finally {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
		namesByChar = names;
		fonts = all;
		return all;
	}
}
