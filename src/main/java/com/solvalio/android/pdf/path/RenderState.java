package com.solvalio.android.pdf.path;

import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;

import com.solvalio.android.pdf.group.TransparencyGroup;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.pattern.Shading;

/**
 * The graphics state of the renderer (the type of BaseRenderer.state): GraphicsState plus the
 * colour values, the constant alphas, the pattern painters, a pending text clip and the open
 * transparency group. The CTM (transform) is relative to the renderer's starting space; the
 * canvas carries the full matrix, so paths are painted in user space and line widths and dashes
 * are user-space values.
 */
public class RenderState extends GraphicsState {
	/** "W" or "W*" after a clipping operator until the path is painted, else null. */
	public String pendingClipRule;

	private float[] fillValues = { 0 };
	private float[] strokeValues = { 0 };
	private float fillAlpha = 1;
	private float strokeAlpha = 1;
	private String blendMode;
	private Shading fillPattern;
	private Shading strokePattern;
	private TransparencyGroup pendingGroup;
	/** True in the state where an ExtGState set the soft mask (not in the copies q makes). */
	private boolean softMaskOwner;
	private Path clipPath;

	/**
	 * Cached paints. Every setter that changes colour, alpha, blend mode or line style nulls the
	 * matching one, so the next get rebuilds it.
	 */
	private Paint fillPaint;
	private Paint strokePaint;

	/** Paints a path with the paint's solid colour, or clips to it. */
	public static final Shading SOLID = new Shading() {
		@Override
		public void draw(Path path, Canvas canvas, Matrix drawMatrix, Paint paint) {
			canvas.drawPath(path, paint);
		}

		@Override
		public void clip(Path path, Canvas canvas, Matrix drawMatrix, Paint paint) {
			canvas.clipPath(path);
		}
	};

	public RenderState() {
	}

	@Override
	public Object clone() {
		// the paints and paths are replaced, never changed, so the copy may share them
		RenderState copy = (RenderState) super.clone();
		// Copies made by q never own the soft mask. Only the state the ExtGState set owns it.
		copy.softMaskOwner = false;
		return copy;
	}

	// ---- colour

	public void setFillColor(ColorSpace cs, float[] values) {
		setFillColor(cs);
		// Null values keep the previous components.
		if (values != null)
			fillValues = values;
		// A new colour ends any pattern.
		fillPattern = null;
		fillPaint = null;
	}

	public void setStrokeColor(ColorSpace cs, float[] values) {
		setStrokeColor(cs);
		if (values != null)
			strokeValues = values;
		strokePattern = null;
		strokePaint = null;
	}

	public void setFillPattern(Shading pattern) {
		fillPattern = pattern;
	}

	public void setStrokePattern(Shading pattern) {
		strokePattern = pattern;
	}

	public float[] getFillValues() {
		return fillValues;
	}

	public float[] getStrokeValues() {
		return strokeValues;
	}

	public float getFillAlpha() {
		return fillAlpha;
	}

	public float getStrokeAlpha() {
		return strokeAlpha;
	}

	public void setFillAlpha(float alpha) {
		fillAlpha = clamp(alpha);
		fillPaint = null;
	}

	public void setStrokeAlpha(float alpha) {
		strokeAlpha = clamp(alpha);
		strokePaint = null;
	}

	public String getBlendMode() {
		return blendMode;
	}

	public void setBlendMode(String blendMode) {
		this.blendMode = blendMode;
		fillPaint = null;
		strokePaint = null;
	}

	/** The separable and non-separable PDF blend modes map one to one onto android.graphics.BlendMode (API 29). */
	private void applyBlendMode(Paint p) {
		if (blendMode == null || Build.VERSION.SDK_INT < 29)
			return;
		// Camel case becomes the enum name: ColorDodge gives COLOR_DODGE, HardLight gives
		// HARD_LIGHT. Below API 29 the blend mode is not applied.
		String name = blendMode.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(java.util.Locale.ROOT);
		try {
			p.setBlendMode(BlendMode.valueOf(name));
		} catch (IllegalArgumentException e) {
			// not a PDF blend mode: Normal
		}
	}

	private static float clamp(float a) {
		return a < 0 ? 0 : (a > 1 ? 1 : a);
	}

	private static int argb(ColorSpace cs, float[] values, float alpha) {
		int rgb = 0;
		try {
			if (cs != null)
				rgb = cs.toRgb(values);
		} catch (RuntimeException e) {
			rgb = 0;
		}
		// Alpha goes in the top byte. For example, 0.5 rounds 127.5 to 128 (0x80).
		return (rgb & 0xffffff) | (Math.round(alpha * 255) << 24);
	}

	/** Marks the line style changed (w J j M d), so the stroke paint is made again. */
	public void lineStyleChanged() {
		strokePaint = null;
	}

	@Override
	public void setLineWidth(float lineWidth) {
		super.setLineWidth(lineWidth);
		strokePaint = null;
	}

	@Override
	public void setLineCap(Paint.Cap lineCap) {
		super.setLineCap(lineCap);
		strokePaint = null;
	}

	@Override
	public void setLineJoin(Paint.Join lineJoin) {
		super.setLineJoin(lineJoin);
		strokePaint = null;
	}

	@Override
	public void setMiterLimit(float miterLimit) {
		super.setMiterLimit(miterLimit);
		strokePaint = null;
	}

	@Override
	public void setDashArray(float[] dashArray) {
		super.setDashArray(dashArray);
		strokePaint = null;
	}

	@Override
	public void setDashPhase(float dashPhase) {
		super.setDashPhase(dashPhase);
		strokePaint = null;
	}

	public Paint getFillPaint() {
		if (fillPaint == null) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			p.setStyle(Paint.Style.FILL);
			p.setColor(argb(getFillColor(), fillValues, fillAlpha));
			applyBlendMode(p);
			fillPaint = p;
		}
		return fillPaint;
	}

	public Paint getStrokePaint() {
		if (strokePaint == null) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setStyle(Paint.Style.STROKE);
			p.setColor(argb(getStrokeColor(), strokeValues, strokeAlpha));
			applyBlendMode(p);
			// A negative width is clamped to 0, which Android strokes as a hairline.
			p.setStrokeWidth(Math.max(0, getLineWidth()));
			p.setStrokeCap(getLineCap());
			p.setStrokeJoin(getLineJoin());
			// A miter limit below 1 is raised to 1.
			p.setStrokeMiter(Math.max(1, getMiterLimit()));
			float[] dashes = getDashArray();
			if (dashes != null && dashes.length > 0) {
				float sum = 0;
				for (float d : dashes)
					sum += Math.max(0, d);
				// If every dash is zero or negative, no path effect is set and the line is solid.
				if (sum > 0) {
					// DashPathEffect needs an even count, so an odd array is repeated: [3] gives
					// [3, 3], and [2, 1, 4] gives [2, 1, 4, 2, 1, 4].
					float[] intervals = dashes.length % 2 == 0 ? dashes.clone() : new float[dashes.length * 2];
					if (dashes.length % 2 != 0)
						for (int k = 0; k < intervals.length; ++k)
							intervals[k] = dashes[k % dashes.length];
					for (int k = 0; k < intervals.length; ++k)
						intervals[k] = Math.max(intervals[k], 0.0001f); // zero-length dashes draw caps
					p.setPathEffect(new DashPathEffect(intervals, getDashPhase()));
				}
			}
			strokePaint = p;
		}
		return strokePaint;
	}

	/** The painter of fill operations: the fill pattern or the solid colour. */
	public Shading getFiller() {
		return fillPattern != null ? fillPattern : SOLID;
	}

	/** The painter of stroke operations: the stroke pattern or the solid colour. */
	public Shading getStroker() {
		return strokePattern != null ? strokePattern : SOLID;
	}

	// ---- clip and group

	/** A clip waiting to be applied (the glyphs of clipping text render modes), or null. */
	public Path getClipPath() {
		return clipPath;
	}

	public void setClipPath(Path clipPath) {
		this.clipPath = clipPath;
	}

	public void clearClip() {
		clipPath = null;
	}

	public TransparencyGroup getPendingGroup() {
		return pendingGroup;
	}

	public void setPendingGroup(TransparencyGroup group) {
		pendingGroup = group;
	}

	public boolean ownsSoftMask() {
		return softMaskOwner;
	}

	public void setOwnsSoftMask(boolean owner) {
		softMaskOwner = owner;
	}

	/** The state a form, glyph or annotation starts from: this one at the identity CTM, with no group or clip. */
	public RenderState copyForChild() {
		// clone() already cleared soft mask ownership. The child's CTM restarts at identity,
		// relative to where it is drawn.
		RenderState child = (RenderState) clone();
		child.transform = new Matrix();
		child.pendingGroup = null;
		child.clipPath = null;
		// The parent's pending clip must not apply inside the child.
		child.pendingClipRule = null;
		return child;
	}
}
