package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.raster.RasterImage;

/**
 * Explicit masking (/Mask stream): where the mask sample (after its Decode) is 1 the image is not painted.
 */
public class StencilMaskApplier implements SoftMaskApplier {

	private final RasterImage mask;
	private int[] maskRow;

	public StencilMaskApplier(RasterImage mask) {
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
			if (maskRow[i] >= 128) {
				pixels[rowOffset + i] &= 0x00FFFFFF;
			}
		}
	}

	@Override
	public void applyColorKey(int row, int[][] components, int[] pixels) {
		fillRow(components.length, row, pixels.length, mask.getHeight(), 0, pixels);
	}
}
