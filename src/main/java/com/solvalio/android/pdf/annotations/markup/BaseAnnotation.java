/*
 * Adds a fill colour (/IC) and a stroke on-off flag (empty /C) to the annotation shapes.
 * loadFromDictionary reads both after the superclass has loaded, and saveToDictionary writes them
 * before handing over to the superclass. The setters invalidate the appearance so it is rebuilt.
 * getPdfPaint and drawShape turn the same two flags and the border width into a paint for the
 * appearance stream or drawing on the canvas.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Locale;

/**
 * The shapes (square, circle, line, polygon, ink, free text): a stroke in the annotation colour and an optional
 * fill, the interior colour (/IC).
 */
public abstract class BaseAnnotation extends ContentsAnnotation {
	protected float area;
	protected float scale = 1;
	private int internalColor;
	private boolean hasInternalColor = false;
	/**
	 * True unless /C is an empty array; a missing /C also counts as having a colour.
	 */
	protected boolean hasColor = true;

	public BaseAnnotation(float pageHeight) {
		super(pageHeight);
	}

	public BaseAnnotation(String name) {
		// Built without a page, so the page height is 0.
		super(0);
		if (name != null) {
			dictionary.put("NM", new PdfString(name)); //$NON-NLS-1$
		}
	}

	@Override
	protected void loadFromDictionary(PdfDictionary dict, PageContext context, PageResources resources, Destinations destinations, float pageHeight) throws PDFException {
		super.loadFromDictionary(dict, context, resources, destinations, pageHeight);
		PdfValue ic = dict.getEntry("IC"); //$NON-NLS-1$
		// An empty or unparseable /IC is ignored and the shape keeps no parsed fill colour.
		if (ic instanceof PdfArray && ((PdfArray) ic).size() > 0) {
			try {
				internalColor = AppearanceBuilder.parseColor((PdfArray) ic);
				hasInternalColor = true;
			} catch (ColorParseException e) {
			}
		}
		PdfValue c = dict.getEntry("C"); //$NON-NLS-1$
		// E.g. /C [] gives false, /C [1 0 0] or no /C gives true.
		hasColor = !(c instanceof PdfArray) || ((PdfArray) c).size() > 0;
	}

	@Override
	public void saveToDictionary(PdfDictionary dict) throws PDFException {
		if (hasInternalColor) {
			// Written as RGB from the int's bits whatever form /IC was read in, e.g. 0xFF8000
			// gives [1, 0.502, 0]; alpha is dropped.
			dict.put("IC", numbers(((internalColor >> 16) & 0xff) / 255f, ((internalColor >> 8) & 0xff) / 255f, (internalColor & 0xff) / 255f)); //$NON-NLS-1$
		} else {
			dict.remove("IC"); //$NON-NLS-1$
		}
		if (!hasColor) {
			// An empty /C records the absence of a stroke colour so it survives saving and
			// reloading.
			dict.put("C", new PdfArray()); //$NON-NLS-1$
		}
		super.saveToDictionary(dict);
	}

	public int getInternalColor() {
		return internalColor;
	}

	public boolean hasInternalColor() {
		return hasInternalColor;
	}

	public boolean hasFillColor() {
		return hasInternalColor;
	}

	/**
	 * null only turns the fill off; the last colour stays in internalColor.
	 */
	public void setInternalColor(Integer color) {
		hasInternalColor = color != null;
		if (color != null) {
			internalColor = color;
		}
		invalidateAppearance();
	}

	public void setHasInternalColor(boolean has) {
		hasInternalColor = has;
		invalidateAppearance();
	}

	@Override
	public void setColor(int color) {
		// Setting any colour turns the stroke back on.
		hasColor = true;
		super.setColor(color);
	}

	public void setColor(Integer color) {
		if (color != null) {
			setColor(color.intValue());
		} else {
			setHasColor(false);
		}
	}

	public void setHasColor(boolean has) {
		hasColor = has;
		invalidateAppearance();
	}

	public boolean isFilled() {
		return hasInternalColor;
	}

	public boolean isStroked() {
		// Needs both a colour and a positive border width, e.g. width 0 leaves a fill-only shape.
		return hasColor && getBorderWidth() > 0;
	}

	/**
	 * The paint of the appearance stream: stroke in the colour, fill in the interior colour.
	 */
	public PDFPaint getPdfPaint() {
		PDFPaint paint = createStrokePaint();
		// Unfilled shapes keep the stroke-only paint even when isStroked is false.
		if (isFilled()) {
			paint.setFillColor(internalColor);
			paint.setStyle(isStroked() ? PDFPaint.Style.FILLANDSTROKE : PDFPaint.Style.FILL);
		}
		return paint;
	}

	public PDFPaint createStrokePaint() {
		PDFPaint paint = new PDFPaint();
		paint.setStrokeColor(getColor());
		paint.setStrokeWidth(getBorderWidth());
		paint.setStyle(PDFPaint.Style.STROKE);
		return paint;
	}

	/**
	 * The paint of the drawing on screen, at the border width.
	 */
	public Paint getPaint() {
		Paint paint = new Paint();
		paint.setStrokeWidth(getBorderWidth());
		return paint;
	}

	public Paint buildPaint() {
		return getPaint();
	}

	/**
	 * Draws a shape's path on screen: filled in the interior colour when it may be and has one, then stroked.
	 */
	protected void drawShape(Canvas canvas, Path path, boolean fillable) {
		Paint paint = getPaint();
		paint.setAntiAlias(true);
		// Fill is drawn first so the stroke lies on top; callers pass fillable false to skip the
		// fill.
		if (fillable && isFilled()) {
			paint.setColor(getInternalColor());
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, paint);
		}
		if (isStroked()) {
			paint.setColor(getColor());
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
		}
	}

	public String getMeasureUnit() {
		return "pt"; //$NON-NLS-1$
	}

	public String formatMeasurement(float value, String unit) {
		// Locale.US keeps a dot as decimal separator, e.g. 3.5 and "pt" give "3.50 pt".
		return String.format(Locale.US, "%.2f %s", value, unit); //$NON-NLS-1$
	}

	public void setBorderEffect(String style, int intensity) {
		// Writes /BE straight into the dictionary, e.g. ("C", 2) gives << /S /C /I 2 >>, which
		// AnnotationFactory loads as a cloudy polygon.
		dictionary.put("BE", AppearanceBuilder.createBorderEffect(style, intensity)); //$NON-NLS-1$
	}
}
