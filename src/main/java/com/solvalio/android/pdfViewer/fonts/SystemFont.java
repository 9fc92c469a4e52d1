package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

/**
 * A font that is not embedded, drawn with an Android Typeface: Helvetica and other sans fonts with
 * sans-serif, Times and serif fonts with serif, Courier and fixed-pitch fonts with monospace,
 * Symbol and ZapfDingbats with the default face. Outlines come from Paint.getTextPath, scaled to em = 1, y up.
 */
final class SystemFont {
	/** The text size outlines are made at; large enough that hinting doesn't matter. */
	private static final float TEXT_SIZE = 1000;

	private final Paint paint;

	private SystemFont(Typeface typeface) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setTextSize(TEXT_SIZE);
	}

	/**
	 * The face for a font name (subset prefix already removed) and its descriptor flags
	 * (1 fixed pitch, 2 serif, 64 italic, 1 << 18 force bold; 0 when unknown).
	 */
	static SystemFont forName(String baseFont, int flags, float weight) {
		String lower = baseFont != null ? baseFont.toLowerCase() : "";
		Typeface family;
		// Order matters: symbol and dingbat names first, then fixed pitch, then serif; "sans"
		// keeps names like "SansSerif" out of the serif branch.
		if (lower.startsWith("symbol") || lower.indexOf("dingbat") >= 0)
			family = Typeface.DEFAULT;
		else if (lower.indexOf("courier") >= 0 || lower.indexOf("mono") >= 0 || (flags & SimpleFont.FLAG_FIXED_PITCH) != 0)
			family = Typeface.MONOSPACE;
		else if (lower.indexOf("times") >= 0 || lower.indexOf("serif") >= 0 && lower.indexOf("sans") < 0
				|| lower.indexOf("georgia") >= 0 || lower.indexOf("garamond") >= 0 || lower.indexOf("roman") >= 0
				|| lower.indexOf("cambria") >= 0 || lower.indexOf("minion") >= 0 || lower.indexOf("palatino") >= 0
				|| lower.indexOf("book") >= 0 || (flags & SimpleFont.FLAG_SERIF) != 0 && lower.indexOf("sans") < 0)
			family = Typeface.SERIF;
		else
			family = Typeface.SANS_SERIF;
		boolean bold = lower.indexOf("bold") >= 0 || lower.indexOf("black") >= 0 || lower.indexOf("heavy") >= 0
				|| weight >= 600 || (flags & (1 << 18)) != 0;
		boolean italic = lower.indexOf("italic") >= 0 || lower.indexOf("oblique") >= 0 || (flags & 64) != 0;
		int style = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
		Typeface face;
		try {
			face = Typeface.create(family, style);
		} catch (RuntimeException ex) {
			// When the style can't be created, the unstyled family is used.
			face = family;
		}
		return new SystemFont(face != null ? face : Typeface.DEFAULT);
	}

	/**
	 * The outline of a text (usually one character) with em = 1 and y up, or null when the face
	 * draws nothing for it. A width > 0 squeezes or stretches the glyph to that advance (em units).
	 */
	synchronized Path getPath(String text, float width) {
		if (text == null || text.length() == 0)
			return null;
		Path path = new Path();
		// getTextPath works in y-down pixels at TEXT_SIZE, with the baseline at 0.
		paint.getTextPath(text, 0, text.length(), 0, 0, path);
		if (path.isEmpty())
			return null;
		float sx = 1 / TEXT_SIZE;
		if (width > 0) {
			float advance = paint.measureText(text) / TEXT_SIZE;
			if (advance > 0) {
				float r = width / advance;
				// Fitting applies only between half and double the natural advance: width 0.5 over
				// advance 0.6 squeezes x by 0.83, but width 1.5 over 0.6 leaves the glyph as is.
				if (r > 0.5f && r < 2f)
					sx *= r;
			}
		}
		Matrix m = new Matrix();
		// The negative y scale turns y-down pixels into em units with y up.
		m.setScale(sx, -1 / TEXT_SIZE);
		path.transform(m);
		return path;
	}

	/** The advance of a text in em units. */
	synchronized float getAdvance(String text) {
		return text != null ? paint.measureText(text) / TEXT_SIZE : 0;
	}
}
