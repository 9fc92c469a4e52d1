package com.solvalio.android.pdfProcess;

import java.util.Locale;

/**
 * Builds PDF path operators (m, l, h) from points given with y pointing down.
 * With a page height the y values are flipped (pageHeight - y); without one they are written as given.
 */
public class PDFPath {
	private final float pageHeight;
	private final boolean flip;
	private final StringBuilder ops = new StringBuilder();

	public PDFPath() {
		pageHeight = 0;
		flip = false;
	}

	public PDFPath(float pageHeight) {
		this.pageHeight = pageHeight;
		flip = true;
	}

	public void moveTo(float x, float y) {
		point(x, y, "m");
	}

	public void lineTo(float x, float y) {
		point(x, y, "l");
	}

	public void close() {
		ops.append("h\n");
	}

	public byte[] getBytes() {
		return ops.toString().getBytes();
	}

	private void point(float x, float y, String op) {
		// Flipping with page height 792 writes y = 100 as 692.
		ops.append(format(x)).append(' ').append(format(flip ? pageHeight - y : y)).append(' ').append(op).append('\n');
	}

	/**
	 * Two decimals at most, without trailing zeros.
	 */
	static String format(float v) {
		// Locale.ROOT keeps the decimal separator a '.', as PDF content requires. For example,
		// 1.50 is written as "1.5" and 2.00 as "2".
		String s = String.format(Locale.ROOT, "%.2f", v);
		if (s.indexOf('.') >= 0) {
			// Only runs with a dot present, so the zeros of a value like "100" are never stripped.
			s = s.replaceAll("0+$", "");
			if (s.endsWith("."))
				s = s.substring(0, s.length() - 1);
		}
		// A small negative value such as -0.001 rounds to "-0.00", which is trimmed to "-0" and
		// written as "0".
		return s.equals("-0") ? "0" : s;
	}
}
