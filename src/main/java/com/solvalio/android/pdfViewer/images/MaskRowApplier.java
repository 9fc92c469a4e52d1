package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.raster.RasterImage;

/**
 * Masks image rows with the matching rows of a mask image, a pixel at a time.
 */
abstract class MaskRowApplier implements SoftMaskApplier {

	private final RasterImage mask;
	private int[] maskRow;

	MaskRowApplier(RasterImage mask) {
		this.mask = mask;
	}

	/** The pixel (ARGB) masked by the mask's 0..255 sample. */
	abstract int maskPixel(int pixel, int maskValue);

	@Override
	public synchronized void fillRow(int numComponents, int row, int width, int height, int rowOffset, int[] pixels) {
		// Rows outside the mask's height are left as they are, with no masking.
		if (row < 0 || row >= mask.getHeight()) {
			return;
		}
		// Only the columns both the row and the mask have are masked; the mask is not scaled to
		// the image width.
		int n = Math.min(width, mask.getWidth());
		// The row buffer is kept between calls and grown only for a wider mask, which is why
		// fillRow is synchronized.
		if (maskRow == null || maskRow.length < mask.getWidth()) {
			maskRow = new int[mask.getWidth()];
		}
		mask.getRow(row, maskRow);
		for (int i = 0; i < n; i++) {
			pixels[rowOffset + i] = maskPixel(pixels[rowOffset + i], maskRow[i]);
		}
	}

	@Override
	public void applyColorKey(int row, int[][] components, int[] pixels) {
		fillRow(components.length, row, pixels.length, mask.getHeight(), 0, pixels);
	}
}
