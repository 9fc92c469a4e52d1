package com.solvalio.android.pdf.signature;

/**
 * A signature that cannot be checked here, as when the crypto library is missing: its validity is unknown.
 */
public class UnknownSignatureValidator extends SignatureValidator {

	public UnknownSignatureValidator() {
		exception = new Exception("Signatures cannot be checked: the crypto library is missing."); //$NON-NLS-1$
	}

	/**
	 * Nothing can be checked, so both steps do nothing; the exception set in the constructor is
	 * the only result.
	 */
	@Override
	public void verify() {
	}

	@Override
	public void finish() {
	}
}
