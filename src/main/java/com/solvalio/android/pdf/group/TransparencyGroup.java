package com.solvalio.android.pdf.group;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.solvalio.android.pdf.PDFException;

/**
 * A transparency group (PDF 32000 11.4): its content is drawn into an offscreen layer, which
 * is then composited as a whole with the group's constant alpha. render() is called on the layer
 * before it is drawn onto the backdrop; it applies the alpha to the layer's pixels.
 */
public class TransparencyGroup {
	private final float alpha;
	private final boolean isolated;
	private final boolean knockout;
	/** A soft mask in device pixels (only its alpha counts), or null. */
	private final Bitmap softMask;

	public TransparencyGroup(float alpha, boolean isolated, boolean knockout) {
		this(alpha, isolated, knockout, null);
	}

	public TransparencyGroup(float alpha, boolean isolated, boolean knockout, Bitmap softMask) {
		this.alpha = alpha;
		this.isolated = isolated;
		this.knockout = knockout;
		this.softMask = softMask;
	}

	public float getAlpha() {
		return alpha;
	}

	public boolean isIsolated() {
		return isolated;
	}

	public boolean isKnockout() {
		return knockout;
	}

	public Bitmap getSoftMask() {
		return softMask;
	}

	/**
	 * Applies the group alpha and the soft mask to the layer drawn on canvas (the matrix is the
	 * page's base matrix). The soft mask is released.
	 */
	public void render(Canvas canvas, Matrix baseMatrix) throws PDFException {
		canvas.save();
		// An identity matrix makes the fill and the mask cover the layer in device pixels.
		canvas.setMatrix(new Matrix());
		if (alpha < 1) {
			// DST_IN scales every pixel's alpha by the source alpha: 0.5 gives 128, about half. An
			// alpha of 1 or more leaves the layer as it is.
			int a = Math.max(0, Math.min(255, Math.round(alpha * 255)));
			canvas.drawColor(a << 24, PorterDuff.Mode.DST_IN);
		}
		if (softMask != null && !softMask.isRecycled()) {
			Paint p = new Paint();
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			// Drawn at 0,0 in device pixels, so the layer keeps alpha only where the mask has it.
			canvas.drawBitmap(softMask, 0, 0, p);
			// The mask is recycled after one use; the isRecycled check makes a later render skip
			// it.
			softMask.recycle();
		}
		canvas.restore();
	}
}
