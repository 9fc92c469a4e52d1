package com.solvalio.android.pdf.nativ;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.images.painters.ARGBPainter;
import com.solvalio.android.pdfViewer.images.painters.CSPainter;
import com.solvalio.android.pdfViewer.images.painters.RGBPainter;

import java.io.InputStream;

/**
 * Native JPEG decoder. There is no native library: it reports itself unavailable, so JpegImage decodes through
 * BitmapFactory. The decode methods return non-zero (failure).
 */
public class JPEGDecoder {

	/**
	 * No instances: only the static methods are used.
	 */
	private JPEGDecoder() {
	}

	/**
	 * Always false, so the decode methods below are never reached when callers check first.
	 */
	public static boolean isNativeAvailable() {
		return false;
	}

	public static int decodeAndPaintRGB(InputStream in, RGBPainter painter, int left, int top, int right, int bottom) {
		// Always -1 whatever the region; no pixels are painted.
		return -1;
	}

	public static int decodeAndPaintRaster(InputStream in, CSPainter painter, int left, int top, int right, int bottom) {
		return -1;
	}

	public static int decodeAndPaintAlpha(InputStream in, ARGBPainter painter, int left, int top, int right, int bottom) {
		return -1;
	}

	public static int decodeAndPaintDecode(InputStream in, double[] decode, Canvas canvas, int left, int top, int right,
			int bottom, Paint paint) {
		return -1;
	}
}
