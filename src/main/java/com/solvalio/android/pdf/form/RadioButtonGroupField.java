package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

import java.util.Vector;

/**
 * A group of radio buttons: its value is the on state of the chosen one.
 */
public interface RadioButtonGroupField extends FormField {

	String getValue();

	void setValue(String value) throws PDFException;

	String getDefaultValue();

	/**
	 * Unlike setValue, this declares no PDFException.
	 */
	void setDefaultValue(String value);

	Vector getOptions();
}
