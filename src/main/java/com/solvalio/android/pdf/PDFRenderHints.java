package com.solvalio.android.pdf;

/**
 * How form fields draw: highlighted or not, combo boxes with their arrow or not.
 */
public final class PDFRenderHints {
	private static boolean highlightFields;
	private static boolean renderDropdown = true;

	private PDFRenderHints() {
	}

	public static boolean isHighlightFields() {
		return highlightFields;
	}

	public static boolean isRenderDropdown() {
		return renderDropdown;
	}
}
