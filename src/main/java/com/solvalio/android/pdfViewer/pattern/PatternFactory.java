/*
 * Turns a pattern dictionary into a drawable Shading and caches the result for each factory
 * instance, keyed by the dictionary object. PatternType 1 must be a stream, whose content becomes
 * a TilingPattern; type 2 goes to ShadingPatternFactory, and any other type throws PDFException.
 */
package com.solvalio.android.pdfViewer.pattern;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Hashtable;

public class PatternFactory {
	protected static final String KEY_PATTERN_TYPE = "PatternType";
	protected static final String KEY_MATRIX = "Matrix";
	protected static final String KEY_BBOX = "BBox";
	protected static final String KEY_TILING_TYPE = "TilingType";
	protected static final String KEY_X_STEP = "XStep";
	protected static final String KEY_Y_STEP = "YStep";
	protected static final String KEY_PAINT_TYPE = "PaintType";
	protected static final String KEY_RESOURCES = "Resources";

	/**
	 * PaintType values: 1 means the cell carries its own colors, 2 means the color comes from the
	 * fill paint.
	 */
	protected static final int PAINT_COLORED = 1;
	protected static final int PAINT_UNCOLORED = 2;

	protected static final int TILING_CONSTANT_SPACING = 1;
	protected static final int TILING_NO_DISTORTION = 2;

	protected static final int TYPE_AXIAL = 2;


	/**
	 * Holds every non-null pattern this factory has built.
	 */
	private Hashtable patternCache = new Hashtable();

	private Shading createPattern(PdfDictionary patternDict, PageContext context, PageResources resources) throws PDFException {
		Shading pattern;
		int type = PdfUtil.toInt(patternDict.get(KEY_PATTERN_TYPE));
		if (type == 1) {
			if (!(patternDict instanceof PdfStream)) {
				throw new PDFException("Invalid pattern object.");
			}
			pattern = new TilingPattern((PdfStream) patternDict, resources);
		} else if (type == 2) {
			pattern = ShadingPatternFactory.create(patternDict, context, resources);
		} else {
			throw new PDFException("Unknown pattern type: "+type);
		}
		return pattern;
	}

	public Shading getPattern(PdfDictionary patternDict, PageContext context, PageResources resources) throws PDFException {
		// A cache hit ignores the context and resources passed in, so a dictionary keeps the
		// pattern built with its first caller's values.
		Shading pattern = (Shading) patternCache.get(patternDict);
		if (pattern == null) {
			pattern = createPattern(patternDict, context, resources);
			// Null results are not cached, so the next call tries again.
			if (pattern != null)
				patternCache.put(patternDict, pattern);
		}
		return pattern;
	}
}
