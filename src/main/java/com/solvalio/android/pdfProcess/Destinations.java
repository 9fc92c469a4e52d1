package com.solvalio.android.pdfProcess;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.NameTreeUtils;
import com.solvalio.android.pdfViewer.content.Destination;

/**
 * Resolves destinations of a document: explicit ones ([page /XYZ left top zoom], ...) and named
 * ones, looked up in the catalog /Dests dictionary (names) and the /Names /Dests name tree (strings).
 */
public class Destinations {
	private final PDFDocument document;

	public Destinations(PDFDocument document) {
		this.document = document;
	}

	/**
	 * @param dest A name, a string, a destination array, or a dictionary with /D.
	 * @return The destination, or null if it cannot be resolved.
	 */
	public Destination resolveDest(PdfValue dest) throws PDFException {
		// A name can lead to a dictionary or to another name. The limit of 8 steps ends cycles,
		// such as a name that maps to itself.
		for (int depth = 0; dest != null && depth < 8; ++depth) {
			dest = dest.resolve();
			if (dest instanceof PdfArray)
				return explicitDest((PdfArray) dest);
			if (dest instanceof PdfDictionary)
				dest = ((PdfDictionary) dest).get("D");
			else if (dest instanceof PdfName || dest instanceof PdfString)
				dest = findNamed(dest);
			else
				return null;
		}
		return null;
	}

	private PdfValue findNamed(PdfValue name) throws PDFException {
		PdfDictionary catalog = document.getCatalog();
		String text = name instanceof PdfName ? ((PdfName) name).getName() : name.getStringValue();

		PdfValue dests = catalog.get("Dests");
		// The catalog /Dests dictionary is tried first, for names and strings alike.
		if (dests instanceof PdfDictionary && text != null) {
			PdfValue found = ((PdfDictionary) dests).get(text);
			if (found != null)
				return found;
		}

		PdfValue names = catalog.get("Names");
		if (names instanceof PdfDictionary) {
			PdfValue tree = ((PdfDictionary) names).get("Dests");
			if (tree instanceof PdfDictionary) {
				// The name tree is keyed by strings, so a name is looked up as a string of its
				// text.
				PdfString key = name instanceof PdfString ? (PdfString) name : new PdfString(text);
				return NameTreeUtils.findName((PdfDictionary) tree, key);
			}
		}
		return null;
	}

	private Destination explicitDest(PdfArray array) throws PDFException {
		if (array.size() == 0)
			return null;
		PdfValue target = array.get(0);
		int index = -1;
		if (target instanceof PdfDictionary)
			index = document.indexOfPage((PdfDictionary) target);
		else if (target instanceof PdfNumber)
			index = target.intValue(); // a page number (remote-style destination)
		// A page that is not found, or an index outside the document, gives null rather than an
		// exception.
		if (index < 0 || index >= document.getPageCount())
			return null;
		PDFPage page = document.getPage(index);

		PdfValue mode = array.size() > 1 ? array.get(1) : null;
		// A missing or non-name fit type is taken as /XYZ.
		String fit = mode instanceof PdfName ? ((PdfName) mode).getName() : "XYZ";
		if (fit.equalsIgnoreCase("XYZ")) {
			float left = number(array, 2, page.getCropBox().left);
			// A missing or null top stays NaN, which displayY turns into 0.
			float top = number(array, 3, Float.NaN);
			float zoom = number(array, 4, 0);
			// left is truncated toward zero.
			return new Destination(page, Destination.FIT_XYZ, (int) left, displayY(page, top), zoom);
		}
		if (fit.equalsIgnoreCase("FitH") || fit.equalsIgnoreCase("FitBH"))
			return new Destination(page, Destination.FIT_H, 0, displayY(page, number(array, 2, Float.NaN)), 0);
		if (fit.equalsIgnoreCase("FitV") || fit.equalsIgnoreCase("FitBV"))
			return new Destination(page, Destination.FIT_V, (int) number(array, 2, page.getCropBox().left), 0, 0);
		return new Destination(page, Destination.FIT_PAGE, 0, 0, 0); // Fit, FitB, FitR
	}

	private static float number(PdfArray array, int k, float dflt) throws PDFException {
		PdfValue obj = array.size() > k ? array.get(k) : null;
		// Anything but a number, such as null, gives the default.
		return obj instanceof PdfNumber ? (float) obj.doubleValue() : dflt;
	}

	/**
	 * The y of a destination as GotoPageAction holds it: the inverse of ActionDictionaryUtil.addYCoordinate.
	 * A missing top gives 0 (the top of the page).
	 */
	private static int displayY(PDFPage page, float top) {
		if (Float.isNaN(top))
			return 0;
		RectF crop = page.getCropBox();
		// Each rotation measures from a different crop box edge. Unrotated, crop.bottom 792 and
		// top 700 give 92.
		switch (page.getPageRotation()) {
		case 90:
			return (int) (top - crop.left);
		case 180:
			return (int) (top - crop.top);
		case 270:
			return (int) (crop.right - top);
		default:
			return (int) (crop.bottom - top);
		}
	}
}
