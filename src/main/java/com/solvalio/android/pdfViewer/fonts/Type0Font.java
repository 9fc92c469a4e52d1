package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Matrix;
import android.graphics.Path;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Type0 (composite) font: its /Encoding CMap (Identity-H/V, another predefined name, or an
 * embedded CMap stream) splits strings into codes and maps them to CIDs; the descendant CIDFont
 * (CIDFontType0: CFF, CIDFontType2: TrueType through /CIDToGIDMap) gives widths (/W, /DW; /W2,
 * /DW2 when vertical) and outlines. A CIDFont that isn't embedded draws its text (/ToUnicode)
 * with an Android Typeface.
 */
class Type0Font extends PdfFont {
	private final CMap cmap;
	private final String baseFont;
	private final PdfDictionary cidFont;
	private int flags;
	private float weight;
	private float defaultWidth = 1;
	private final HashMap<Integer, Float> widths = new HashMap<Integer, Float>();
	/** The /W ranges {first, last, width / 1000}, looked at after the single widths. */
	private final ArrayList<float[]> widthRanges = new ArrayList<float[]>();
	/** Vertical metrics: the default w1y and vy, and per CID {w1y, vx, vy}, all / 1000. */
	private float defaultW1y = -1, defaultVy = 0.88f;
	private final HashMap<Integer, float[]> verticalMetrics = new HashMap<Integer, float[]>();
	/** CID → glyph index of a CIDFontType2; null for Identity. */
	private int[] cidToGid;
	private SystemFont system;

	Type0Font(PdfDictionary dict) throws PDFException {
		super(dict);
		baseFont = SimpleFont.stripSubset(name(dict, "BaseFont"));
		CMap m;
		try {
			m = CMap.load(dict.getEntry("Encoding"));
		} catch (RuntimeException ex) {
			m = null;
		}
		cmap = m != null ? m : CMap.predefined("Identity-H");
		PdfValue desc = dict.getEntry("DescendantFonts");
		PdfValue first = desc instanceof PdfArray && ((PdfArray) desc).size() > 0 ? ((PdfArray) desc).get(0) : desc;
		cidFont = first instanceof PdfDictionary ? (PdfDictionary) first : null;
		toUnicodeMap = SimpleFont.readToUnicode(dict);
		if (cidFont != null) {
			readWidths();
			readVerticalMetrics();
			PdfDictionary fd = dictionary(cidFont, "FontDescriptor");
			flags = (int) number(fd, "Flags", 0);
			weight = number(fd, "FontWeight", 0);
			float a = number(fd, "Ascent", 0), d = number(fd, "Descent", 0);
			if (a != 0 || d != 0) {
				ascent = a / 1000;
				descent = (d > 0 ? -d : d) / 1000;
			}
			if (fd != null)
				loadProgram(fd);
			readCidToGid();
		}
	}

	private void readWidths() throws PDFException {
		defaultWidth = number(cidFont, "DW", 1000) / 1000;
		PdfValue w = cidFont.getEntry("W");
		if (!(w instanceof PdfArray))
			return;
		readCidMetrics((PdfArray) w, 1);
	}

	private void readVerticalMetrics() throws PDFException {
		PdfValue dw2 = cidFont.getEntry("DW2");
		if (dw2 instanceof PdfArray && ((PdfArray) dw2).size() >= 2) {
			defaultVy = ((PdfArray) dw2).get(0).floatValue() / 1000;
			defaultW1y = ((PdfArray) dw2).get(1).floatValue() / 1000;
		}
		PdfValue w2 = cidFont.getEntry("W2");
		if (!(w2 instanceof PdfArray))
			return;
		readCidMetrics((PdfArray) w2, 3);
	}

	/**
	 * Reads a /W array (n = 1 value a CID: the width) or a /W2 array (n = 3: w1y, vx, vy), of
	 * "c [v ...]" lists and "c_first c_last v" ranges, in glyph space / 1000.
	 */
	private void readCidMetrics(PdfArray a, int n) throws PDFException {
		int k = 0;
		while (k + 1 < a.size()) {
			int first = a.get(k).intValue();
			PdfValue next = a.get(k + 1);
			if (next instanceof PdfArray) {
				PdfArray list = (PdfArray) next;
				for (int i = 0; i + n <= list.size(); i += n) {
					float[] v = thousandths(list, i, n);
					if (n == 1)
						widths.put(Integer.valueOf(first + i), Float.valueOf(v[0]));
					else
						verticalMetrics.put(Integer.valueOf(first + i / n), v);
				}
				k += 2;
			} else if (k + 1 + n < a.size()) {
				int last = next.intValue();
				float[] v = thousandths(a, k + 2, n);
				if (n == 1) {
					widthRanges.add(new float[] { first, last, v[0] });
				} else {
					for (int c = first; c <= last && c - first < 0x10000; ++c)
						verticalMetrics.put(Integer.valueOf(c), v);
				}
				k += 2 + n;
			} else {
				break;
			}
		}
	}

	/** n numbers of an array from an index, each / 1000. */
	private static float[] thousandths(PdfArray a, int from, int n) throws PDFException {
		float[] v = new float[n];
		for (int i = 0; i < n; ++i)
			v[i] = a.get(from + i).floatValue() / 1000;
		return v;
	}

	private void loadProgram(PdfDictionary fd) {
		try {
			loadTrueTypeOrCff(fd);
		} catch (Exception ex) {
			// draw with a Typeface
			trueType = null;
			cff = null;
		}
	}

	private void readCidToGid() throws PDFException {
		PdfValue map = cidFont.getEntry("CIDToGIDMap");
		if (map instanceof PdfStream) {
			byte[] b = ((PdfStream) map).getDecodedBytes();
			if (b != null) {
				cidToGid = new int[b.length / 2];
				for (int k = 0; k < cidToGid.length; ++k)
					cidToGid[k] = ((b[2 * k] & 0xFF) << 8) | (b[2 * k + 1] & 0xFF);
			}
		}
	}

	boolean isEmbedded() {
		return trueType != null || cff != null;
	}

	/** The CID of a code through the encoding CMap. */
	int toCID(int code) {
		return cmap.toCID(code);
	}

	@Override
	public int[] decodeCodes(byte[] bytes) {
		return cmap.decode(bytes);
	}

	@Override
	public boolean isSingleByteSpace(int code) {
		return code == 32 && cmap.isSingleByte(code);
	}

	@Override
	public boolean isVertical() {
		return cmap.isVertical();
	}

	@Override
	public float getCodeWidth(int code) {
		int cid = toCID(code);
		Float w = widths.get(Integer.valueOf(cid));
		if (w != null)
			return w.floatValue();
		for (int i = widthRanges.size() - 1; i >= 0; --i) {
			float[] r = widthRanges.get(i);
			if (cid >= r[0] && cid <= r[1])
				return r[2];
		}
		return defaultWidth;
	}

	@Override
	public float getVerticalAdvance(int code) {
		float[] v = verticalMetrics.get(Integer.valueOf(toCID(code)));
		return v != null ? v[0] : defaultW1y;
	}

	@Override
	protected Path loadGlyphPath(int code) {
		int cid = toCID(code);
		Path path = null;
		if (isEmbedded()) {
			try {
				if (trueType != null) {
					int gid = cidToGid == null ? cid : cid < cidToGid.length ? cidToGid[cid] : 0;
					path = gid > 0 ? trueType.getGlyphPath(gid) : null;
				} else if (cff.isCIDFont()) {
					path = cff.getGlyphPathByCid(cid);
				} else {
					path = cff.getGlyphPathByGid(cid);
				}
			} catch (RuntimeException ex) {
				path = null;
			}
		} else {
			String text = toUnicode(code);
			if (text != null && !text.trim().isEmpty())
				path = getSystemFont().getPath(text, getCodeWidth(code));
		}
		if (path != null && isVertical()) {
			// vertical glyphs hang from the pen at their position vector (w0 / 2, vy)
			float[] v = verticalMetrics.get(Integer.valueOf(cid));
			float vx = v != null ? v[1] : getCodeWidth(code) / 2;
			float vy = v != null ? v[2] : defaultVy;
			Matrix m = new Matrix();
			m.setTranslate(-vx, -vy);
			path.transform(m);
		}
		return path;
	}

	private synchronized SystemFont getSystemFont() {
		if (system == null)
			system = SystemFont.forName(baseFont, flags, weight);
		return system;
	}

	@Override
	protected String encodingUnicode(int code) {
		return cmap.toUnicode(code);
	}

	@Override
	protected int codeForChar(char c) {
		if (toUnicodeMap != null) {
			int code = toUnicodeMap.codeFor(String.valueOf(c));
			if (code >= 0)
				return code;
		}
		int code = cmap.codeFor(String.valueOf(c));
		return code >= 0 ? code : c;
	}
}
