package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

import java.util.Vector;

/**
 * A field whose value is chosen among options: a combo box or a list box.
 */
public interface ChoiceField extends FormField {

	Vector getDisplayOptions();

	Vector getExportOptions();

	Vector getValues();

	/**
	 * In ChoiceFormField null display options take the export values as display texts.
	 */
	void setOptions(Vector exportOptions, Vector displayOptions) throws PDFException;
}
