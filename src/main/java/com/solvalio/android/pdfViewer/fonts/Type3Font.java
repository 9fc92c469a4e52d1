package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Matrix;
import android.graphics.Path;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.content.PageResources;

/**
 * A Type3 font: each glyph is a content stream (/CharProcs by the code's name in /Encoding),
 * drawn by the renderer through /FontMatrix. Widths are in glyph space, scaled by the FontMatrix.
 */
class Type3Font extends SimpleFont {
	private final float[] fontMatrix = { 0.001f, 0, 0, 0.001f, 0, 0 };
	private final PdfDictionary charProcs;
	private final PdfDictionary resources;
	private PageResources resolved;
	private PageResources resolvedParent;

	Type3Font(PdfDictionary dict) throws PDFException {
		super(dict, false);
		PdfValue fm = dict.getEntry("FontMatrix");
		if (fm instanceof PdfArray && ((PdfArray) fm).size() >= 6)
			for (int k = 0; k < 6; ++k)
				fontMatrix[k] = ((PdfArray) fm).get(k).floatValue();
		charProcs = dictionary(dict, "CharProcs");
		resources = dictionary(dict, "Resources");
		// /FontBBox in glyph space gives the height
		PdfValue bbox = dict.getEntry("FontBBox");
		if (bbox instanceof PdfArray && ((PdfArray) bbox).size() >= 4) {
			float top = ((PdfArray) bbox).get(3).floatValue() * fontMatrix[3];
			float bottom = ((PdfArray) bbox).get(1).floatValue() * fontMatrix[3];
			if (top > bottom) {
				ascent = top;
				descent = Math.min(0, bottom);
			}
		}
	}

	@Override
	public boolean isType3() {
		return true;
	}

	@Override
	public PdfStream getCharProc(int code) {
		String name = getGlyphName(code);
		if (name == null || charProcs == null)
			return null;
		try {
			PdfValue proc = charProcs.getEntry(name);
			return proc instanceof PdfStream ? (PdfStream) proc : null;
		} catch (PDFException ex) {
			return null;
		}
	}

	@Override
	public Matrix getFontMatrix() {
		Matrix m = new Matrix();
		m.setValues(new float[] { fontMatrix[0], fontMatrix[2], fontMatrix[4], fontMatrix[1], fontMatrix[3], fontMatrix[5], 0, 0, 1 });
		return m;
	}

	@Override
	public synchronized PageResources getType3Resources(PageResources parent) {
		if (resources == null)
			return parent;
		if (resolved == null || resolvedParent != parent) {
			try {
				resolved = new PageResources(parent, resources);
				resolvedParent = parent;
			} catch (PDFException ex) {
				return parent;
			}
		}
		return resolved;
	}

	@Override
	public float getCodeWidth(int code) {
		float w = explicitWidth(code);
		// explicitWidth is /Widths / 1000: back to glyph space, then through the FontMatrix
		return Float.isNaN(w) ? 0 : w * 1000 * fontMatrix[0];
	}

	@Override
	protected Path loadGlyphPath(int code) {
		return null;
	}
}
