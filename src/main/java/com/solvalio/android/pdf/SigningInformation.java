package com.solvalio.android.pdf;

/**
 * What signing a document needs; so far a type the document host names.
 */
public class SigningInformation {
}
