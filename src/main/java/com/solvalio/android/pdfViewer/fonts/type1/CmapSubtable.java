package com.solvalio.android.pdfViewer.fonts.type1;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One subtable of a TrueType cmap: maps character codes of one platform and encoding to glyph indexes.
 */
public abstract class CmapSubtable {
	private final int platformId;
	private final int encodingId;

	/**
	 * Ids as in the cmap's encoding record, e.g. platform 3, encoding 1 for Windows Unicode.
	 */
	public CmapSubtable(int platform, int encoding) {
		this.platformId = platform;
		this.encodingId = encoding;
	}

	public int getPlatformId() {
		return platformId;
	}

	public int getEncodingId() {
		return encodingId;
	}

	/** The glyph index of a code, 0 when the code has none. */
	public abstract int lookup(int code) throws IOException;

	/** Puts name → Character(code) for each glyph whose name is in customNs (indexed by glyph). */
	public abstract void fillMap(Hashtable nameToCode, Vector customNs);
}
