/*
 * Builds the painter for a shading pattern dictionary. It turns the pattern's Matrix into an
 * Android matrix and resolves the shading's colour space. For an axial shading it hands both to
 * AxialShadingPattern; any other shading type throws PDFException.
 */
package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

/**
 * Makes the painter of a shading pattern (PatternType 2).
 */
public class ShadingPatternFactory {

	public static Shading create(PdfDictionary patternDict, PageContext context, PageResources resources)
			throws PDFException {
		Matrix matrix = new Matrix();
		PdfArray m = (PdfArray) patternDict.get(PatternFactory.KEY_MATRIX);
		// A missing Matrix, or one with fewer than six numbers, leaves the identity.
		if (m != null && m.size() >= 6) {
			float[] v = PdfUtil.toFloatArray(m);
			// PDF [a b c d e f] becomes the rows a c e / b d f / 0 0 1, so [1 0 0 1 10 20]
			// translates by 10, 20.
			matrix.setValues(new float[] { v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1 });
		}
		PdfDictionary shadingDict = (PdfDictionary) patternDict.get("Shading");
		if (shadingDict == null)
			throw new PDFException("Missing shading.");
		ColorSpace cs = context.getColorSpaces().convert(shadingDict.get("ColorSpace"), resources, context);
		int type = PdfUtil.toInt(shadingDict.get("ShadingType"));
		if (type == PatternFactory.TYPE_AXIAL)
			return new AxialShadingPattern(shadingDict, context, cs, matrix);
		throw new PDFException("Unsupported shading type: " + type);
	}
}
