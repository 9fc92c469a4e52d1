package com.solvalio.android.pdfViewer.images.painters;

/**
 * Receives decoded pixels from a native decoder.
 */
public interface PixelPainter {

	/** Paints a block of pixels in image space: values are ARGB for RGB painters, raw components for CSPainter. */
	void paint(int x, int y, int width, int height, int[] pixels);
}
