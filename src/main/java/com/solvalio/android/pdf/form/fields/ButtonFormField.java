/*
 * Abstract base for button fields: construction is passed unchanged to BaseFormField, and the
 * field type is reported as "Btn". The three public constants are bit masks for testing the field
 * flags word.
 */
package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Stack;

public abstract class ButtonFormField extends BaseFormField {
	public static final String BUTTON_TYPE = "Btn"; //$NON-NLS-1$

	/**
	 * Each mask is a single bit, so a flag is tested with (flags & MASK) != 0, and all three can
	 * be set at once.
	 */
	public static final int NO_TOGGLE_TO_OFF_FLAG = 0x4000;
	public static final int RADIO_FLAG = 0x8000;
	public static final int PUSHBUTTON_FLAG = 0x10000;

	protected ButtonFormField(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary fieldDict, PageResources pageResources,
			PageContext pageContext, int objNum, int gen, Destinations destinations, boolean topLevelField,
			Stack<BaseFormField> fieldStack) throws PDFException {
		super(acroForm, parent, fieldDict, pageResources, pageContext, objNum, gen, destinations, topLevelField, fieldStack);
	}

	@Override
	public String getFieldType() {
		return BUTTON_TYPE;
	}
}
