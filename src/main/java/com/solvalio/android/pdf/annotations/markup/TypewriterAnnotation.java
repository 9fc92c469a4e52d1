package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;

/**
 * Free text typed on the page: no border, no fill, its box as large as its text (/IT /FreeTextTypeWriter).
 */
public class TypewriterAnnotation extends LineAnnotation {

	public TypewriterAnnotation(float pageHeight) {
		super(pageHeight);
		setBorderWidth(0);
	}

	@Override
	public void saveToDictionary(PdfDictionary dict) throws PDFException {
		dict.put("IT", new PdfName("FreeTextTypeWriter")); //$NON-NLS-1$ //$NON-NLS-2$
		super.saveToDictionary(dict);
	}

	/**
	 * Sizes the box to its text.
	 */
	public void resizeToText() {
		Paint paint = getTextPaint();
		float width = 0;
		String text = getContents() != null ? getContents() : ""; //$NON-NLS-1$
		// Limit -1 keeps trailing empty strings, so a text ending in a newline still gets a row
		// for it.
		String[] lines = text.split("\n", -1); //$NON-NLS-1$
		for (String line : lines) {
			width = Math.max(width, paint.measureText(line));
		}
		// Height is one font size per line plus padding and a quarter size; e.g. 2 lines at 12
		// with PADDING 2 give 24 + 4 + 3 = 31.
		setRectangle(getRectangle().left, getRectangle().top, width + 2 * PADDING + 1, lines.length * getFontSize() + 2 * PADDING + getFontSize() / 4);
	}
}
