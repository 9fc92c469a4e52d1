package com.solvalio.android.pdf;

/**
 * Supplies passwords for encrypted documents.  The empty user password is tried first, without asking.
 * If it does not open the document, getPassword() is called; after a wrong password it is called again,
 * up to PdfEncryption.MAX_PASSWORD_ATTEMPTS times in all.  Returning null cancels the opening.
 */
public interface IPassword {

	/**
	 * Asks for a password (user or owner).
	 * @return The password, or null to cancel.
	 */
	String getPassword();
}
