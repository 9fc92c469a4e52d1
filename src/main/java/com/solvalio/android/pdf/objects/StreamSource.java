package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The raw (still filtered) data of a stream: in memory (ByteSource) or in the file (the parser's source).
 * Errors are reported as PDFException.
 */
public abstract class StreamSource {

	/**
	 * A stream over the raw data; length is the stream's /Length.
	 */
	public abstract InputStream openStream(int length) throws PDFException;

	/**
	 * The raw data; length is the stream's /Length. The default reads openStream to the end.
	 */
	public byte[] readBytes(int length) throws PDFException {
		InputStream in = openStream(length);
		try {
			// length is only a size hint. A zero or negative /Length still gets a 16-byte buffer,
			// and data past /Length is kept if the stream returns it.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(length, 16));
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toByteArray();
		} catch (IOException e) {
			throw new PDFException("Error reading stream data: " + e.getMessage(), e); //$NON-NLS-1$
		} finally {
			try {
				// A failed close is ignored, so the data already read is still returned.
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Encrypt the data in place for object objNum/genNum (used before writing an encrypted file).
	 */
	public abstract void encryptInPlace(PdfCipher cipher, int objNum, int genNum) throws PDFException;
}
