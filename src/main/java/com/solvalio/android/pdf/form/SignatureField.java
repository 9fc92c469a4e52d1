package com.solvalio.android.pdf.form;

/**
 * A signature form field; so far a type the document host names.
 */
public interface SignatureField {
}
