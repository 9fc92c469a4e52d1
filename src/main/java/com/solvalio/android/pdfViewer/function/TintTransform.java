package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;

/**
 * The tint transform of a Separation or DeviceN color space: tints to components of the alternate space.
 */
public class TintTransform {
	private final ColorFunction function;

	public TintTransform(ColorFunction function) {
		this.function = function;
	}

	/** The alternate space's components for the tints; zeros when the function fails */
	public float[] eval(float[] tints) {
		// Only PDFException is caught; other exceptions reach the caller.
		try {
			return function.evaluate(tints, null);
		} catch (PDFException e) {
			return new float[function.getOutputCount()];
		}
	}
}
