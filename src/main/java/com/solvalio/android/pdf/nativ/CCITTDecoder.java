package com.solvalio.android.pdf.nativ;

import com.solvalio.android.pdfViewer.images.painters.PixelPainter;

import java.io.InputStream;

/**
 * Native CCITT fax decoder. There is no native library: it reports itself unavailable, so CCITTImage decodes
 * through the CCITTFaxDecode filter. decodeAndPaint returns non-zero (failure).
 */
public class CCITTDecoder {

	private CCITTDecoder() {
	}

	/**
	 * Always false: callers check this before decoding here.
	 */
	public static boolean isNativeAvailable() {
		return false;
	}

	public static int decodeAndPaint(InputStream in, PixelPainter painter, CCITTParams params, int left, int top, int right,
			int bottom) {
		// Always -1; the painter is never called.
		return -1;
	}
}
