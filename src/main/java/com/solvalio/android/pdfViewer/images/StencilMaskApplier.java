package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.raster.RasterImage;

/**
 * Explicit masking (/Mask stream): where the mask sample (after its Decode) is 1 the image is not painted.
 */
public class StencilMaskApplier extends MaskRowApplier {

	public StencilMaskApplier(RasterImage mask) {
		super(mask);
	}

	@Override
	int maskPixel(int p, int maskValue) {
		// A sample of 128 or more counts as 1 and clears the alpha; the RGB bits are kept.
		return maskValue >= 128 ? p & 0x00FFFFFF : p;
	}
}
