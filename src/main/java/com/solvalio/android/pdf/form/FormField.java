package com.solvalio.android.pdf.form;

/**
 * A field of the document's form; so far what the actions call.
 */
public interface FormField {

	/**
	 * @return the field's name qualified by its parents' names, dot separated
	 */
	String getFullFieldName();
}
