package com.solvalio.android.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.images.SoftMaskApplier;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for the image code.
 */
public class BitmapUtil {

	private BitmapUtil() {
	}

	/**
	 * Decodes the JPEG data of an image stream (the filters before the DCT filter applied) through BitmapFactory.
	 * @return the bitmap, or null when BitmapFactory cannot decode it (e.g. CMYK JPEGs)
	 */
	public static Bitmap decodeJpeg(int width, int height, String filterName, PdfStream stream) throws PDFException {
		// A blank filter name means the DCT filter alone.
		String filter = PdfUtil.isBlank(filterName) ? PdfStream.DCT_DECODE : filterName;
		InputStream in = stream.openDecodedStream(filter, null);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return BitmapFactory.decodeStream(in, null, options);
		} catch (OutOfMemoryError e) {
			throw new PDFException("Not enough memory for a " + width + "x" + height + " image."); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Applies an image's /Decode array (one range for all channels of a gray image, else one per channel) and mask
	 * to a decoded bitmap.
	 * @return src when there is nothing to apply, else a new bitmap (src is then released)
	 */
	public static Bitmap applyDecodeAndMask(Bitmap src, double[] decode, SoftMaskApplier mask) {
		if (src == null || (decode == null && mask == null)) {
			return src;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int[][] lookup = null;
		if (decode != null) {
			lookup = new int[3][256];
			for (int c = 0; c < 3; c++) {
				// With fewer than six numbers (a gray image's single pair), every channel uses
				// pair 0. Otherwise channel c uses decode[2c] and decode[2c + 1].
				int pair = decode.length >= 6 ? c * 2 : 0;
				double min = decode[pair];
				double max = decode[pair + 1];
				for (int v = 0; v < 256; v++) {
					// Maps 0..255 onto min..max, scales by 255 and clamps. [1 0] inverts, 0
					// becoming 255. [0 0.5] maps 255 to 128 (127.5 rounded).
					lookup[c][v] = Math.max(0, Math.min(255, (int) Math.round(255 * (min + v / 255.0 * (max - min)))));
				}
			}
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// One row at a time, so the only extra memory besides the output is w ints.
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			src.getPixels(row, 0, w, 0, y, w, 1);
			if (lookup != null) {
				for (int x = 0; x < w; x++) {
					int p = row[x];
					// Alpha is kept, and each colour channel goes through its own table.
					row[x] = (p & 0xFF000000) | lookup[0][(p >> 16) & 0xFF] << 16 | lookup[1][(p >> 8) & 0xFF] << 8
							| lookup[2][p & 0xFF];
				}
			}
			if (mask != null) {
				mask.fillRow(3, y, w, h, 0, row);
			}
			out.setPixels(row, 0, w, 0, y, w, 1);
		}
		release(src);
		return out;
	}

	/**
	 * Null and already recycled bitmaps are ignored, so releasing twice does nothing.
	 */
	public static void release(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
