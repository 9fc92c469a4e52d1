package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.raster.RasterImage;

/**
 * Soft masking (/SMask): the mask's gray value is the pixel's alpha.
 */
public class AlphaMaskApplier extends MaskRowApplier {

	public AlphaMaskApplier(RasterImage mask) {
		super(mask);
	}

	@Override
	int maskPixel(int p, int maskValue) {
		// Scales alpha by maskValue/255, rounded to nearest: alpha 255 with mask 128 gives 128.
		int alpha = ((p >>> 24) * maskValue + 127) / 255;
		return (alpha << 24) | (p & 0x00FFFFFF);
	}
}
