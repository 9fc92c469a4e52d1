package com.solvalio.android.pdf.annotations.actions;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * An icon that an annotation shows in place of an appearance: the note of a Text annotation or the caret (^) of a Caret annotation.
 */
public final class AnnotationIcon {

	/** The note: a page with a folded lower right corner and three lines of text. */
	public static final AnnotationIcon NOTE = new AnnotationIcon(false, 16, 19);

	/**
	 * True for the caret shape, false for the note. The note's text lines sit at fixed offsets
	 * whatever the size.
	 */
	private final boolean caret;
	private final int width;
	private final int height;

	private AnnotationIcon(boolean caret, int width, int height) {
		this.caret = caret;
		this.width = width;
		this.height = height;
	}

	/** Returns the caret as wide and as high as the passed width (at least 2). */
	public static AnnotationIcon forWidth(int width) {
		// Widths below 2 are raised to 2, so forWidth(0) gives a 2 by 2 caret.
		int size = Math.max(2, width);
		return new AnnotationIcon(true, size, size);
	}

	/** Returns the width of the icon's outline; the icon's box is 2 wider. */
	public int getWidth() {
		return width;
	}

	/** Returns the height of the icon's outline; the icon's box is 2 higher. */
	public int getHeight() {
		return height;
	}

	/** Draws the icon as draw(Canvas, float, float, int, int, boolean, Paint) does, with a paint of its own. */
	public void draw(Canvas canvas, float x, float y, int fillColor, int strokeColor, boolean selected) {
		draw(canvas, x, y, fillColor, strokeColor, selected, new Paint());
	}

	/**
	 * Draws the icon in the box at (x, y) that is getWidth() + 2 by getHeight() + 2: the outline, one unit inside the box, filled
	 * with fillColor, then the outline and the note's lines stroked with strokeColor, 1 wide or 2 when selected. Changes the paint.
	 */
	public void draw(Canvas canvas, float x, float y, int fillColor, int strokeColor, boolean selected, Paint paint) {
		// The outline is one unit in from the box on each side. A stroke up to 2 wide, centred on
		// the outline, therefore stays inside the box.
		float left = x + 1;
		float top = y + 1;
		float right = left + width;
		float bottom = top + height;
		Path outline = new Path();
		Path lines = new Path();
		if (caret) {
			float cx = left + width / 2f;
			// The arms are a quarter of the width thick, at least 1; for width 16 they are 4.
			float thickness = Math.max(1f, width / 4f);
			outline.moveTo(left, bottom);
			outline.lineTo(cx, top);
			outline.lineTo(right, bottom);
			outline.lineTo(right - thickness, bottom);
			// The inner apex drops twice the thickness, scaled by height/width. For a 16 by 16
			// caret that is 2 * 4 * 16 / 16 = 8 below the top.
			outline.lineTo(cx, top + thickness * 2 * height / width);
			outline.lineTo(left + thickness, bottom);
			outline.close();
		} else {
			outline.moveTo(left, top);
			outline.lineTo(right, top);
			// The lower right corner is cut 5 units each way for the fold, which the lines path
			// draws again.
			outline.lineTo(right, bottom - 5);
			outline.lineTo(right - 5, bottom);
			outline.lineTo(left, bottom);
			outline.close();
			// These offsets suit the 16 by 19 note and do not scale with width or height.
			lines.moveTo(left + 3, top + 4);
			lines.lineTo(left + 12, top + 4);
			lines.moveTo(left + 3, top + 8);
			lines.lineTo(left + 12, top + 8);
			lines.moveTo(left + 3, top + 12);
			lines.lineTo(left + 9, top + 12);
			lines.moveTo(right, bottom - 5);
			lines.lineTo(right - 5, bottom - 5);
			lines.lineTo(right - 5, bottom);
		}
		// Fill comes first and stroke second with the same paint, so the stroke lies on top of the
		// fill.
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		canvas.drawPath(outline, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(strokeColor);
		paint.setStrokeWidth(selected ? 2 : 1);
		canvas.drawPath(outline, paint);
		canvas.drawPath(lines, paint);
	}
}
