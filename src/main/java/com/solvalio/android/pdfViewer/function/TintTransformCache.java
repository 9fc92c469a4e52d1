/*
 * Keeps one TintTransform per function object, compared by identity, so the same object is parsed
 * once. References are resolved before the lookup so that the key is the function object itself.
 * getTransform is synchronized, so concurrent callers never build two entries for one object.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Tint transforms of a document, one per function object.
 */
public class TintTransformCache {
	private final Map<PdfValue, TintTransform> cache = new IdentityHashMap<PdfValue, TintTransform>();

	public synchronized TintTransform getTransform(PdfValue function) throws PDFException {
		if (function instanceof PdfReference)
			function = ((PdfReference) function).getObject();
		TintTransform t = cache.get(function);
		if (t == null) {
			t = new TintTransform(ColorFunction.create(function));
			cache.put(function, t);
		}
		return t;
	}
}
