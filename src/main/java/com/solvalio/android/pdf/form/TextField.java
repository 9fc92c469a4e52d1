package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

import java.text.SimpleDateFormat;

/**
 * A text field.
 */
public interface TextField extends FormField {

	/**
	 * How the field's value reads: plain text, a number, a date, a time or both.
	 */
	enum FormatType {
		NORMAL, NUMERIC, DATE, TIME, DATETIME
	}

	String getValue();

	void setValue(String value) throws PDFException;

	void clearValue() throws PDFException;

	boolean isMultiLine();

	int getMaxLength();

	void setMaxLen(int max);

	String getDefaultValue();

	void setDefaultValue(String value);

	/**
	 * SimpleDateFormat is not thread safe; a shared instance needs outside synchronization.
	 */
	SimpleDateFormat getDateFormat();

	FormatType getFormatType();
}
