package com.solvalio.android.pdf.encryption;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * The name XRefReader uses for the standard security handler; all the work is in the crypto package.
 */
public class PdfEncryption extends com.solvalio.android.pdf.crypto.PdfEncryption {

	public PdfEncryption(PdfDictionary encryptDict, IPassword passwordPrompt, byte[] fileId) throws PDFException {
		super(encryptDict, passwordPrompt, fileId);
	}
}
