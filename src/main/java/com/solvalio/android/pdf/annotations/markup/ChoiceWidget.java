package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.fields.BaseFormField;
import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * The widget of a choice field, which writes its own appearance stream from the field's value.
 */
public abstract class ChoiceWidget extends FormWidget {

	public ChoiceWidget(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}

	/**
	 * The default appearance (font, size, colour) for the text, with the size fitted when the field's is 0.
	 */
	public String getDefaultAppearance() {
		return getAppearanceText();
	}

	/**
	 * Writes the appearance stream from the field's value, once the widget has its rectangle.
	 */
	public void createAppearance(PDFDocument doc, boolean force) {
		// A widget with no area gets no appearance.
		if (getRectangle().isEmpty()) {
			return;
		}
		try {
			// A PDFException here is dropped and does not reach the caller.
			renderContent(null, null);
		} catch (PDFException e) {
		}
	}

	/**
	 * The drawing no longer matches the appearance stream.
	 */
	public void invalidate() {
		clearCache();
	}

	/**
	 * Dropping all three cached forms makes the next draw rebuild them.
	 */
	public void clearCache() {
		drawingPicture = null;
		cachedAppearance = null;
		appearanceHolder = null;
	}

	public boolean isToggleable() {
		return true;
	}
}
