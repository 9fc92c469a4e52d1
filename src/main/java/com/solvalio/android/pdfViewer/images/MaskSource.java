package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.raster.RasterImage;

/**
 * An image that can serve as the mask of another image (/Mask stream or /SMask).
 */
public interface MaskSource {

	/** The mask's samples as 0..255 gray values (the mask's /Decode applied), or null. */
	RasterImage getBitmap();

	/**
	 * The mask's size in samples, which need not match the image it masks.
	 */
	int getWidth();

	int getHeight();
}
