package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;

import com.solvalio.android.pdf.raster.RasterImage;

/**
 * The pixels of a Bitmap as bytes, for RasterImage.
 */
public class BitmapBytes {

	/** The format of toBytes: three bytes (R, G, B) per pixel. */
	public static final int PIXEL_FORMAT = RasterImage.FORMAT_RGB;

	private BitmapBytes() {
	}

	public static byte[] toBytes(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] row = new int[w];
		// Rows run top to bottom with 3 bytes per pixel; alpha is dropped.
		byte[] out = new byte[w * h * 3];
		int pos = 0;
		for (int y = 0; y < h; y++) {
			// Reads one row at a time, so only a single int row buffer is needed.
			bitmap.getPixels(row, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				int p = row[x];
				// The byte casts keep the low 8 bits of each shift, which gives R, G and B in
				// turn.
				out[pos++] = (byte) (p >> 16);
				out[pos++] = (byte) (p >> 8);
				out[pos++] = (byte) p;
			}
		}
		return out;
	}
}
