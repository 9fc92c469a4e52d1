/*
 * Contract for a form field whose value can be set from a picker: getType tells which kind of
 * value (plain, numeric, time or a date layout), setPickedValue stores the choice, and getValue
 * reads the current value.
 */
package com.solvalio.notes.script;

import com.solvalio.android.pdf.PDFException;

import java.util.Calendar;

public interface FormattedField {
	
	public enum FormatType {
		NORMAL,
		NUMERIC,
		TIME,
		DATETIME,
		DATE_MDY,
		DATE_DMY,
		DATE_YMD,
		DATE_MY,
		DATE_DM,
		DATE_MD};
		
	public FormatType getType();
	
	public void setPickedValue (String s, Calendar c) throws PDFException;
		
	public String getValue();

}
