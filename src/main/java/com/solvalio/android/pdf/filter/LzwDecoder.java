package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;

import java.io.ByteArrayInputStream;

/**
 * Decodes whole arrays of LZWDecode data (see {@link LzwInputStream}).
 */
public class LzwDecoder {

	/**
	 * Decode an array of LZW data.
	 * @param data The encoded data.
	 * @param parms The decode parameters (EarlyChange, Predictor...), may be null.
	 * @return The decoded data.
	 * @throws PDFException If the data is not valid LZW data.
	 */
	public byte[] decode(byte[] data, PdfDictionary parms) throws PDFException {
		// A new stream per call, so no table state carries over between arrays; EarlyChange and
		// the predictor come from parms.
		return DecodeStream.decodeAll(LzwInputStream.wrap(new ByteArrayInputStream(data), parms), "LZW"); //$NON-NLS-1$
	}
}
