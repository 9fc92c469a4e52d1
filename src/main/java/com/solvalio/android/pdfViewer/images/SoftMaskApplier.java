package com.solvalio.android.pdfViewer.images;

/**
 * Sets the alpha of image pixels from a mask.
 */
public interface SoftMaskApplier {

	/** Mask pixels[rowOffset .. rowOffset + width) of the given row (used by the native painters). */
	void fillRow(int numComponents, int row, int width, int height, int rowOffset, int[] pixels);

	/** Mask a converted row; components are the row's 0..255 samples. */
	void applyColorKey(int row, int[][] components, int[] pixels);

	/** Same as applyColorKey. */
	default void apply(int row, int[][] components, int[] pixels) {
		// Delegates, so an implementation that overrides only applyColorKey serves both entry
		// points the same way.
		applyColorKey(row, components, pixels);
	}
}
