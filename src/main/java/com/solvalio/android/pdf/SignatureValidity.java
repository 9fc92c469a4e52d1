package com.solvalio.android.pdf;

/**
 * What checking a signature found: valid (the signed bytes are unchanged and the signature matches the signer's
 * certificate), not valid, or unknown (the signature could not be checked), with the text that tells it, and whether
 * the signer's certificate chain leads to a trusted certificate.
 */
public class SignatureValidity {

	public static final int VALID = 0;
	public static final int NOT_VALID = 1;
	public static final int UNKNOWN = 2;

	private final int state;
	private final String validityText;
	private final boolean trustedChain;

	/**
	 * State is VALID, NOT_VALID or UNKNOWN. Any other value answers false to both isAllValid and
	 * isNotValid, like UNKNOWN.
	 */
	public SignatureValidity(int state, String validityText, boolean trustedChain) {
		this.state = state;
		this.validityText = validityText;
		this.trustedChain = trustedChain;
	}

	/**
	 * UNKNOWN is neither valid nor not valid, so a caller must check both methods.
	 */
	public boolean isAllValid() {
		return state == VALID;
	}

	public boolean isNotValid() {
		return state == NOT_VALID;
	}

	public String getValidityText() {
		return validityText;
	}

	/**
	 * Separate from the state: a valid signature can still have an untrusted chain.
	 */
	public boolean isTrustedChain() {
		return trustedChain;
	}
}
