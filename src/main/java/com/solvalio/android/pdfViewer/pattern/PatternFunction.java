package com.solvalio.android.pdfViewer.pattern;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.function.ColorFunction;

/**
 * The /Function of a shading: one function, or an array of 1-in, 1-out functions (one per color component).
 */
public class PatternFunction {
	private final ColorFunction function;

	private PatternFunction(ColorFunction function) {
		this.function = function;
	}

	/**
	 * Throws when the shading has no /Function. An array is passed unchanged to
	 * ColorFunction.create.
	 */
	public static PatternFunction create(PdfValue fnOrArray, PageContext context) throws PDFException {
		if (fnOrArray == null)
			throw new PDFException("Missing shading function.");
		return new PatternFunction(ColorFunction.create(fnOrArray));
	}

	public ColorFunction getColorFunction() {
		return function;
	}
}
