package com.solvalio.android.jbig2.decoder;

import com.solvalio.android.jbig2.error.Jbig2Exception;
import com.solvalio.android.jbig2.image.Jbig2Bitmap;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Decodes JBIG2 data through Apache PDFBox's JBIG2 decoder (org.apache.pdfbox:jbig2-imageio).
 */
public class Jbig2Decoder {

	private Jbig2Decoder() {
	}

	/**
	 * Reads the global segments of a /JBIG2Globals stream.
	 * @param embedded true for PDF's embedded form (no file header); the decoder also recognises a file header
	 */
	public static Jbig2Globals readGlobals(byte[] data, boolean embedded) throws Jbig2Exception {
		// Decoder failures, runtime ones included, leave as Jbig2Exception with the cause kept.
		try {
			JBIG2ImageReader reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
			ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
			return new Jbig2Globals(reader.processGlobals(in));
		} catch (IOException | RuntimeException e) {
			throw new Jbig2Exception("Cannot read JBIG2 globals: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Decodes the first page of JBIG2 data.
	 * @param globals the globals of the image, or null
	 * @param embedded true for PDF's embedded form (no file header)
	 * @return the page, or null when the data has no page
	 */
	public static Jbig2Bitmap decodePage(Jbig2Globals globals, InputStream data, boolean embedded) throws Jbig2Exception {
		try {
			JBIG2ImageReader reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
			reader.setInput(new MemoryCacheImageInputStream(data));
			if (globals != null) {
				// Globals must be set before reading, so that page segments referring to global
				// segments can be resolved.
				reader.setGlobals(globals.globals);
			}
			// true allows the reader to scan the stream to count images. No image gives null
			// rather than an exception.
			if (reader.getNumImages(true) < 1) {
				return null;
			}
			// Only image 0 is read, and later pages are ignored.
			Raster raster = reader.readRaster(0, reader.getDefaultReadParam());
			return pack(raster);
		} catch (IOException | RuntimeException e) {
			throw new Jbig2Exception("Cannot decode JBIG2 data: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/** The raster's samples (0 = black) packed one bit per pixel with 1 = black. */
	private static Jbig2Bitmap pack(Raster raster) {
		int w = raster.getWidth();
		int h = raster.getHeight();
		// Rows are padded to whole bytes: width 10 gives 2 bytes, with the last 6 bits left 0.
		int stride = (w + 7) / 8;
		byte[] out = new byte[stride * h];
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			// Positions are relative to the raster's minimum x and y, which need not be 0.
			raster.getSamples(raster.getMinX(), raster.getMinY() + y, w, 1, 0, row);
			for (int x = 0; x < w; x++) {
				if (row[x] == 0) {
					// x >> 3 picks the byte and 0x80 >> (x & 7) the bit, most significant first. x
					// = 10 sets mask 0x20 in byte 1.
					out[y * stride + (x >> 3)] |= (byte) (0x80 >> (x & 7));
				}
			}
		}
		return new Jbig2Bitmap(w, h, out);
	}
}
