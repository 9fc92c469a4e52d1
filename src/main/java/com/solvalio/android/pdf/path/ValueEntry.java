package com.solvalio.android.pdf.path;

import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;

/**
 * An object held in memory: added or created after the file was read.
 */
public class ValueEntry extends XRefEntry {

	private final PdfValue value;

	public ValueEntry(PdfValue value) {
		this.value = value;
	}

	@Override
	public PdfValue load(XRefReader reader, PdfReference ref) {
		// Both loads return the value as it was added: not decrypted, parsed again or adopted.
		return value;
	}

	@Override
	public PdfValue load(XRefReader reader, PdfEncryption decrypter, PdfReference ref) {
		return value;
	}
}
