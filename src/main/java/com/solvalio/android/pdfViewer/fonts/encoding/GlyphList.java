package com.solvalio.android.pdfViewer.fonts.encoding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The Unicode values of glyph names: the Adobe Glyph List, the ZapfDingbats names (a1..a191)
 * and the "uniXXXX" and "uXXXX[XX]" forms. The list is read on first use from glyphlist.txt
 * beside this class ("name;HEX" lines).
 */
public class GlyphList {
	private static final String RESOURCE = "glyphlist.txt";

	private static HashMap<String, Integer> codes;

	private GlyphList() {
	}

	/**
	 * The Unicode value of a glyph name, or null when it is unknown.
	 */
	public static Integer codeFor(String glyphName) {
		if (glyphName == null || glyphName.length() == 0)
			return null;
		Integer code = getCodes().get(glyphName);
		if (code != null)
			return code;
		code = parseUnicodeName(glyphName);
		if (code != null)
			return code;
		// "A.sc", "one.oldstyle": the part before the first period names the character
		int dot = glyphName.indexOf('.');
		if (dot > 0)
			return codeFor(glyphName.substring(0, dot));
		return null;
	}

	/**
	 * "uniXXXX" (the first of its values, uppercase hex) or "uXXXX" to "uXXXXXX".
	 */
	private static Integer parseUnicodeName(String name) {
		int start, end;
		if (name.startsWith("uni") && name.length() >= 7 && (name.length() - 3) % 4 == 0) {
			start = 3;
			end = 7;
		} else if (name.startsWith("u") && name.length() >= 5 && name.length() <= 7) {
			start = 1;
			end = name.length();
		} else {
			return null;
		}
		int value = 0;
		for (int k = start; k < end; ++k) {
			int digit = Character.digit(name.charAt(k), 16);
			if (digit < 0)
				return null;
			value = (value << 4) | digit;
		}
		if (value > 0x10FFFF || (value >= 0xD800 && value <= 0xDFFF))
			return null;
		return Integer.valueOf(value);
	}

	private static synchronized HashMap<String, Integer> getCodes() {
		if (codes == null) {
			HashMap<String, Integer> map = new HashMap<String, Integer>(6000);
			InputStream in = GlyphList.class.getResourceAsStream(RESOURCE);
			if (in != null) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
					String line;
					while ((line = reader.readLine()) != null) {
						int semi = line.indexOf(';');
						if (semi <= 0 || line.charAt(0) == '#')
							continue;
						map.put(line.substring(0, semi), Integer.valueOf(line.substring(semi + 1).trim(), 16));
					}
				} catch (IOException ex) {
					// keep what was read
				} finally {
					try {
						in.close();
					} catch (IOException ex) {
					}
				}
			}
			codes = map;
		}
		return codes;
	}
}
