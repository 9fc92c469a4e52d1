package com.solvalio.android.pdf.form;

/**
 * A check box: its value is the on state of its widget or Off.
 */
public interface CheckBoxField extends FormField {

	/**
	 * In CheckBoxBase a missing /V or a null value reads as Off.
	 */
	String getValue();
}
