package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfCipher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stream data held in memory. The array is the whole data: /Length is not needed to read it.
 */
public class ByteSource extends StreamSource {

	private byte[] data;

	public ByteSource(byte[] data) {
		// Null becomes an empty array, so reading gives no bytes instead of failing.
		this.data = data != null ? data : new byte[0];
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public InputStream openStream(int length) {
		// The length is ignored: the stream covers the whole array.
		return new ByteArrayInputStream(data);
	}

	/** The data (not a copy), whatever the length says. */
	@Override
	public byte[] readBytes(int length) {
		return data;
	}

	@Override
	public void encryptInPlace(PdfCipher cipher, int objNum, int genNum) throws PDFException {
		if (cipher != null)
			data = cipher.encrypt(objNum, genNum, data);
	}
}
