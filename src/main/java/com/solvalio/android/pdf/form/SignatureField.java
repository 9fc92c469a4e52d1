package com.solvalio.android.pdf.form;

/**
 * A signature form field.
 */
public interface SignatureField extends FormField {

	boolean hasBeenSigned();
}
