/*
 * Reads the normal appearance (/N) of an annotation into an AppearanceHolder: one CustomRenderer
 * for a single stream, or a table of renderers keyed by appearance state for a dictionary of
 * streams. parseColor turns a PDF colour array into an Android colour int, and createBorderEffect
 * builds a /BE dictionary such as the one AnnotationFactory checks for cloudy polygons.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Color;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.actions.AppearanceHolder;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.content.CustomRenderer;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads an annotation's appearance (/AP /N) into an AppearanceHolder, and the colours and border effects of annotations.
 */
public final class AppearanceBuilder {
	private AppearanceBuilder() {
	}

	/**
	 * @param ap the /AP dictionary, or the annotation's dictionary that holds it
	 */
	public static AppearanceHolder buildAppearance(PdfDictionary ap, PageContext context, PageResources resources, RectF rect) throws PDFException {
		// Accepts either dictionary: given the annotation's own dictionary, descend into its /AP;
		// given /AP itself, there is no nested /AP and ap stays as passed.
		PdfValue inner = ap.getEntry("AP"); //$NON-NLS-1$
		if (inner instanceof PdfDictionary) {
			ap = (PdfDictionary) inner;
		}
		PdfValue normal = ap.getEntry("N"); //$NON-NLS-1$
		if (normal instanceof PdfStream) {
			return new AppearanceHolder(new CustomRenderer((PdfStream) normal, resources, context), null);
		}
		if (normal instanceof PdfDictionary) {
			Hashtable<String, Object> states = new Hashtable<String, Object>();
			// Only stream entries become states; other values are skipped, so a state dictionary
			// without streams yields a holder with an empty table rather than null.
			for (Enumeration keys = ((PdfDictionary) normal).keys(); keys.hasMoreElements();) {
				String state = (String) keys.nextElement();
				PdfValue form = ((PdfDictionary) normal).getEntry(state);
				if (form instanceof PdfStream) {
					states.put(state, new CustomRenderer((PdfStream) form, resources, context));
				}
			}
			return new AppearanceHolder(null, states);
		}
		// No /N, or an /N that is neither stream nor dictionary, gives null.
		return null;
	}

	/**
	 * A colour array of 1 (gray), 3 (RGB) or 4 (CMYK) numbers.
	 */
	public static int parseColor(PdfArray array) throws ColorParseException {
		if (array == null) {
			throw new ColorParseException("no colour"); //$NON-NLS-1$
		}
		try {
			float[] c = new float[array.size()];
			for (int i = 0; i < c.length; i++) {
				// floatValue may throw PDFException; it is caught below and turned into a
				// ColorParseException.
				c[i] = array.get(i).floatValue();
			}
			switch (c.length) {
			case 1:
				// Gray repeats one value on all channels, e.g. [0.5] gives round(127.5) = 128 for
				// red, green and blue.
				return Color.rgb(Math.round(c[0] * 255), Math.round(c[0] * 255), Math.round(c[0] * 255));
			case 3:
				return Color.rgb(Math.round(c[0] * 255), Math.round(c[1] * 255), Math.round(c[2] * 255));
			case 4:
				// CMYK is converted as (1 - c)(1 - k), e.g. [0 1 1 0] gives red 255, green 0, blue
				// 0.
				return Color.rgb(Math.round((1 - c[0]) * (1 - c[3]) * 255), Math.round((1 - c[1]) * (1 - c[3]) * 255), Math.round((1 - c[2]) * (1 - c[3]) * 255));
			}
		} catch (PDFException e) {
		}
		// Reached for any other length (0, 2, 5 or more) and for entries that are not numbers.
		throw new ColorParseException("Not a colour: " + array); //$NON-NLS-1$
	}

	/**
	 * A border effect dictionary, e.g. << /S /C /I 2 >> for a cloudy border of intensity 2.
	 */
	public static PdfDictionary createBorderEffect(String style, int intensity) {
		PdfDictionary effect = new PdfDictionary();
		effect.put("S", new PdfName(style)); //$NON-NLS-1$
		effect.put("I", new PdfNumber(intensity)); //$NON-NLS-1$
		return effect;
	}
}
