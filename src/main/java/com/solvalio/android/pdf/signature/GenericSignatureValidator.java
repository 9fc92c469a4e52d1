package com.solvalio.android.pdf.signature;

/**
 * A signature of a filter and subfilter this code does not check: its validity is unknown.
 */
public class GenericSignatureValidator extends SignatureValidator {

	public GenericSignatureValidator(String filter, String subFilter) {
		// The exception is set at once. verify and finish do nothing, so the validity stays
		// unknown.
		exception = new Exception("Signature format not supported: " + filter + " / " + subFilter); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void verify() {
	}

	@Override
	public void finish() {
	}
}
