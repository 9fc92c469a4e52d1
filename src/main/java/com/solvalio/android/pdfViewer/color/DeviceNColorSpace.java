package com.solvalio.android.pdfViewer.color;

import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdfViewer.function.TintTransform;

/**
 * DeviceN: n tints mapped by the tint transform into the alternate space.
 */
public class DeviceNColorSpace extends SeparationColorSpace {

	public DeviceNColorSpace(PdfArray colorants, ColorSpace alt, TintTransform tt) {
		// The tint count is the number of colorants; the colorant names are not looked at, and
		// /None is never set here.
		super(colorants.size(), alt, tt, false);
	}
}
