/*
 * Turns an annotation dictionary of a page into an object by its /Subtype, and wraps a bitmap as a
 * new rubber stamp. create reads the subtype (and for FreeText the /IT intent, for polygons the
 * /BE border effect) to pick a class, builds it with the page's flip height, and then calls
 * load(dict, page) on it. Widgets are not built here: findWidget looks for the widget the
 * document's AcroForm already made for the same dictionary object. A widget with no /AP entry gets
 * refresh() after loading. Subtypes outside the list, and widgets the form does not hold, give
 * null.
 */
package com.solvalio.android.pdf.annotations;

import android.graphics.Bitmap;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.FormWidget;
import com.solvalio.android.pdf.form.fields.AcroFormImpl;
import com.solvalio.android.pdf.form.fields.BaseFormField;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.android.pdf.annotations.markup.CaretAnnotation;
import com.solvalio.android.pdf.annotations.markup.CalloutAnnotation;
import com.solvalio.android.pdf.annotations.markup.CircleAnnotation;
import com.solvalio.android.pdf.annotations.markup.InkAnnotation;
import com.solvalio.android.pdf.annotations.markup.LineAnnot;
import com.solvalio.android.pdf.annotations.markup.LineAnnotation;
import com.solvalio.android.pdf.annotations.markup.LinkAnnotation;
import com.solvalio.android.pdf.annotations.markup.PolygonAnnotation;
import com.solvalio.android.pdf.annotations.markup.PolygonCloudAnnotation;
import com.solvalio.android.pdf.annotations.markup.PopupAnnotation;
import com.solvalio.android.pdf.annotations.markup.RubberStampAnnotation;
import com.solvalio.android.pdf.annotations.markup.SquareAnnotation;
import com.solvalio.android.pdf.annotations.markup.TextAnnotation;
import com.solvalio.android.pdf.annotations.markup.TextMarkupAnnotation;
import com.solvalio.android.pdf.annotations.markup.TypewriterAnnotation;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Makes annotations: the kind of each /Subtype, loaded from its dictionary, and a stamp from a bitmap.
 */
public final class AnnotationFactory {
	/**
	 * Only static methods; the class is never instantiated.
	 */
	private AnnotationFactory() {
	}

	public static RubberStamp createRubberStamp(Bitmap bitmap) {
		return new RubberStampAnnotation(bitmap);
	}

	/**
	 * The widget the form made for this dictionary (FormWidget.create, as the form loads its fields), or null.
	 */
	private static FormWidget findWidget(PdfDictionary dict, AcroFormImpl form) {
		// Without a form no widget can be found, so create returns null for a Widget dictionary.
		if (form == null) {
			return null;
		}
		for (BaseFormField field : form.getAllFields()) {
			// Each element of getWidgets is cast to FormWidget, so any other kind of object there
			// would throw ClassCastException.
			for (Object widget : field.getWidgets()) {
				// Compares identity, not contents: a widget matches only when the form loaded its
				// field from this very dictionary object.
				if (((FormWidget) widget).getDictionary() == dict) {
					return (FormWidget) widget;
				}
			}
		}
		return null;
	}

	/**
	 * The annotation of this dictionary on the page, or null for a subtype the toolkit does not know.
	 */
	public static AnnotationImpl create(PdfDictionary dict, PDFPage page) throws PDFException {
		PdfValue subtypeName = dict.getEntry("Subtype"); //$NON-NLS-1$
		// A missing /Subtype becomes the empty string, which matches no branch below and so ends
		// in the final return null.
		String subtype = subtypeName != null ? subtypeName.asString() : ""; //$NON-NLS-1$
		// Every annotation gets this height in its constructor; as in
		// TextPosition.getSelectionPath, h - y maps PDF y-up coordinates to display coordinates.
		float h = page.flipHeight();
		AnnotationImpl annot;
		if (subtype.equals("Text")) { //$NON-NLS-1$
			annot = new TextAnnotation(h);
		} else if (subtype.equals("FreeText")) { //$NON-NLS-1$
			PdfValue intent = dict.getEntry("IT"); //$NON-NLS-1$
			String it = intent != null ? intent.asString() : ""; //$NON-NLS-1$
			// FreeTextCallout gives a callout and FreeTextTypeWriter a typewriter; any other
			// intent, or none, gives a LineAnnotation.
			annot = it.equals("FreeTextCallout") ? new CalloutAnnotation(h) : it.equals("FreeTextTypeWriter") ? new TypewriterAnnotation(h) : new LineAnnotation(h); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (subtype.equals("Line")) { //$NON-NLS-1$
			annot = new LineAnnot(h);
		} else if (subtype.equals("Square")) { //$NON-NLS-1$
			annot = new SquareAnnotation(h);
		} else if (subtype.equals("Circle")) { //$NON-NLS-1$
			annot = new CircleAnnotation(h);
		} else if (subtype.equals("Polygon") || subtype.equals("PolyLine")) { //$NON-NLS-1$ //$NON-NLS-2$
			// PolyLine shares this branch with Polygon, so both come out as polygon objects.
			PdfValue be = dict.getEntry("BE"); //$NON-NLS-1$
			// Cloudy only when /BE is a dictionary whose /S is the name C, e.g. << /S /C /I 2 >>;
			// a missing /BE or /S /S gives a plain polygon.
			boolean cloudy = be instanceof PdfDictionary && ((PdfDictionary) be).getEntry("S") != null && ((PdfDictionary) be).getEntry("S").isName("C"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			annot = cloudy ? new PolygonCloudAnnotation(h) : new PolygonAnnotation(h, null);
		} else if (subtype.equals("Ink")) { //$NON-NLS-1$
			annot = new InkAnnotation(h);
		} else if (subtype.equals("Highlight") || subtype.equals("Underline") || subtype.equals("StrikeOut") || subtype.equals("Squiggly")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			annot = new TextMarkupAnnotation(h, null);
		} else if (subtype.equals("Caret")) { //$NON-NLS-1$
			annot = new CaretAnnotation(h, null, 0);
		} else if (subtype.equals("Stamp")) { //$NON-NLS-1$
			annot = new RubberStampAnnotation(h);
		} else if (subtype.equals("Popup")) { //$NON-NLS-1$
			annot = new PopupAnnotation(h);
		} else if (subtype.equals("Link")) { //$NON-NLS-1$
			annot = new LinkAnnotation(h);
		} else if (subtype.equals("Widget")) { //$NON-NLS-1$
			// The widget is reused rather than created, so the field and the page share one
			// object.
			annot = findWidget(dict, page.getDocument().getAcroForm());
			if (annot == null) {
				return null;
			}
		} else {
			return null;
		}
		// load runs for every object returned, including a widget the form already holds.
		annot.load(dict, page);
		// Only widgets lacking a stored appearance are refreshed; the check runs after load.
		if (annot instanceof FormWidget && dict.getEntry("AP") == null) { //$NON-NLS-1$
			((FormWidget) annot).refresh();
		}
		return annot;
	}
}
