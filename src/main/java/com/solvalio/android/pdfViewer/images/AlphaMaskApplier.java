package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.raster.RasterImage;

/**
 * Soft masking (/SMask): the mask's gray value is the pixel's alpha.
 */
public class AlphaMaskApplier implements SoftMaskApplier {

	private final RasterImage mask;
	private int[] maskRow;

	public AlphaMaskApplier(RasterImage mask) {
		this.mask = mask;
	}

	@Override
	public synchronized void fillRow(int numComponents, int row, int width, int height, int rowOffset, int[] pixels) {
		if (row < 0 || row >= mask.getHeight()) {
			return;
		}
		int n = Math.min(width, mask.getWidth());
		if (maskRow == null || maskRow.length < mask.getWidth()) {
			maskRow = new int[mask.getWidth()];
		}
		mask.getRow(row, maskRow);
		for (int i = 0; i < n; i++) {
			int p = pixels[rowOffset + i];
			int alpha = ((p >>> 24) * maskRow[i] + 127) / 255;
			pixels[rowOffset + i] = (alpha << 24) | (p & 0x00FFFFFF);
		}
	}

	@Override
	public void applyColorKey(int row, int[][] components, int[] pixels) {
		fillRow(components.length, row, pixels.length, mask.getHeight(), 0, pixels);
	}
}
