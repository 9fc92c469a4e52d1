package com.solvalio.android.pdfProcess;

/**
 * The paint attributes PageContentWriter turns into PDF graphics state operators:
 * ARGB fill and stroke colours (alpha goes to an ExtGState), line width, dash, blend mode and paint style.
 */
public class PDFPaint {

	public enum Composite {
		MULTIPLY
	}

	public enum Style {
		STROKE, FILL, FILLANDSTROKE
	}

	/**
	 * Both colours default to opaque black (alpha 0xff).
	 */
	private int fillColor = 0xff000000;
	private int strokeColor = 0xff000000;
	private float strokeWidth = 1;
	private float[] dashPattern;
	private float dashPhase;
	/**
	 * Null until a composite is set.
	 */
	private Composite composite;
	/**
	 * New paints fill by default; set STROKE or FILLANDSTROKE to stroke.
	 */
	private Style style = Style.FILL;

	public PDFPaint() {
	}

	/**
	 * The dash array is shared, not copied, so changing its elements affects both paints.
	 */
	public PDFPaint(PDFPaint other) {
		fillColor = other.fillColor;
		strokeColor = other.strokeColor;
		strokeWidth = other.strokeWidth;
		dashPattern = other.dashPattern;
		dashPhase = other.dashPhase;
		composite = other.composite;
		style = other.style;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}

	public float[] getDashPattern() {
		return dashPattern;
	}

	public float getDashPhase() {
		return dashPhase;
	}

	/**
	 * Sets the dash array (null for a solid line) and its phase.
	 */
	public void setDashPattern(float[] pattern, float phase) {
		dashPattern = pattern;
		dashPhase = phase;
	}

	public Composite getComposite() {
		return composite;
	}

	public void setComposite(Composite composite) {
		this.composite = composite;
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}
}
