package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.form.fields.BaseFormField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;

import java.util.Enumeration;

/**
 * The widget of a button (check box, radio button, push button): its appearance states, the on state among them.
 */
public abstract class WidgetAnnotation extends FormWidget {

	public WidgetAnnotation(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}

	/**
	 * The name of the on state: the state of /AP /N that is not Off.
	 */
	public String getOnValue() {
		try {
			PdfValue ap = dictionary != null ? dictionary.get("AP") : null; //$NON-NLS-1$
			PdfValue n = ap instanceof PdfDictionary ? ((PdfDictionary) ap).get("N") : null; //$NON-NLS-1$
			if (n instanceof PdfDictionary) {
				// The first key other than Off is returned; with several on states, whichever the
				// enumeration yields first wins.
				for (Enumeration keys = ((PdfDictionary) n).keys(); keys.hasMoreElements();) {
					String key = (String) keys.nextElement();
					if (!key.equals("Off")) { //$NON-NLS-1$
						return key;
					}
				}
			}
		} catch (PDFException e) {
		}
		// With no /AP /N dictionary, only an Off state, or a read failure, the on state is taken
		// to be Yes.
		return "Yes"; //$NON-NLS-1$
	}

	public boolean isSelected() {
		return getOnValue().equals(getAppearanceState());
	}

	@Override
	void loadFromDictionary(PdfDictionary dict, com.solvalio.android.pdfViewer.content.PageContext context,
			com.solvalio.android.pdfViewer.content.PageResources resources, com.solvalio.android.pdfProcess.Destinations dests, float pageHeight) throws PDFException {
		super.loadFromDictionary(dict, context, resources, dests, pageHeight);
		PdfValue as = dict.get("AS"); //$NON-NLS-1$
		// A widget without /AS starts Off.
		appearanceState = as != null ? as.asString() : "Off"; //$NON-NLS-1$
	}

	@Override
	protected void renderContent(PageContentWriter writer, ContentPainter painter) throws PDFException {
		renderAppearance(writer, painter);
	}

	/**
	 * The appearance of the current state: on when the field's value is the on state, else Off; the drawing is made
	 * again from /AP and /AS.
	 */
	protected void renderAppearance(PageContentWriter writer, ContentPainter painter) throws PDFException {
		String value = getField() instanceof CheckBoxField ? ((CheckBoxField) getField()).getValue()
				: getField() instanceof RadioButtonGroupField ? ((RadioButtonGroupField) getField()).getValue() : null;
		if (getField() instanceof CheckBoxField || getField() instanceof RadioButtonGroupField) {
			// Any value other than this widget's on state shows Off; other field types keep their
			// state.
			setAppearanceState(getOnValue().equals(value) ? value : "Off"); //$NON-NLS-1$
		}
		// The cached drawings are dropped so the next draw follows the new /AS.
		drawingPicture = null;
		cachedAppearance = null;
	}

	public void updateAppearance() throws PDFException {
		// WidgetAnnotation's own renderContent uses neither argument, so null is passed for both.
		renderContent(null, null);
	}

	/**
	 * Tells the document's listeners that the widget looks different.
	 */
	public void notifyAppearanceChanged() {
		fireModifiedEvent();
	}

	protected boolean hasImageFile() {
		return false;
	}
}
