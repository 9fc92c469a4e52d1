/*
 * Defines a line annotation that is saved as a free-text callout. When it is written out, it adds
 * an IT entry naming FreeTextCallout and then lets the line annotation save the rest.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Callout;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;

public class CalloutAnnotation extends LineAnnotation implements Callout {

	private int leaderStyle;

	private int cornerRadius = 4;

	private RectF textBox;

	private float[] dashArray = new float[0];

	private float kneeHeight = 10;

	private float kneeWidth = 10;

	public CalloutAnnotation(float pageHeight) {
		super(pageHeight);
	}

	public CalloutAnnotation(String name) {
		super(name);
	}

	@Override
	public void saveToDictionary(PdfDictionary dict) throws PDFException {
		// The intent entry is put into the dictionary before the inherited save fills in the line
		// annotation's own entries.
		dict.put("IT", new PdfName("FreeTextCallout")); //$NON-NLS-1$ //$NON-NLS-2$
		super.saveToDictionary(dict);
	}

}
