package com.solvalio.android.pdf.path;

import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.objects.PdfObject2;
import com.solvalio.android.pdf.objects.PdfReference;

/**
 * An object held in memory: added or created after the file was read.
 */
public class ValueEntry extends XRefEntry {

	private final PdfObject2 value;

	public ValueEntry(PdfObject2 value) {
		this.value = value;
	}

	@Override
	public PdfObject2 load(XRefReader reader, PdfReference ref) {
		return value;
	}

	@Override
	public PdfObject2 load(XRefReader reader, PdfEncryption decrypter, PdfReference ref) {
		return value;
	}
}
