/*
 * Models a free text box, subtype FreeText. It reads the font name, size, text colour and border
 * colour from the /DA operator string, and whether /C gives a fill, and writes them back as a new
 * /DA. getLines wraps the contents with a Paint from getTextPaint; the picture, renderContent and
 * growToFit all use it, so they agree on the line count. The picture draws the fill, then the
 * border, then text downward from the top, while renderContent places the same lines in PDF space
 * with y going up.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Typeface;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Locale;
import java.util.Vector;

/**
 * The free text annotation: its contents written in a box, in a font, size and text colour (/DA), with a border
 * (its colour the RG of /DA) and an optional fill in the annotation colour (/C).
 */
public class LineAnnotation extends BaseAnnotation {
	/**
	 * Gap in points between the border and the text.
	 */
	protected static final float PADDING = 2;
	private String font = "Helvetica"; //$NON-NLS-1$
	private float fontSize = 12;
	/**
	 * textColor and borderColor are Android colour ints; /DA holds them as RGB components from 0
	 * to 1.
	 */
	private int textColor = Color.BLACK;
	private int borderColor = Color.BLACK;

	public LineAnnotation(float pageHeight) {
		super(pageHeight);
		// A new box starts without a fill until loading finds a /C.
		hasColor = false;
	}

	public LineAnnotation(String name) {
		super(name);
		hasColor = false;
	}

	@Override
	public String getSubtype() {
		return "FreeText"; //$NON-NLS-1$
	}

	@Override
	protected void loadFromDictionary(PdfDictionary dict, PageContext context, PageResources resources, Destinations destinations, float pageHeight) throws PDFException {
		super.loadFromDictionary(dict, context, resources, destinations, pageHeight);
		PdfValue c = dict.getEntry("C"); //$NON-NLS-1$
		// A /C with at least one component turns the fill on; an empty array, or no /C, turns it
		// off.
		hasColor = c instanceof PdfArray && ((PdfArray) c).size() > 0;
		PdfValue da = dict.getEntry("DA"); //$NON-NLS-1$
		if (da != null) {
			// e.g. "/Helv 12 Tf 0 0 1 rg"
			String[] ops = da.asString().trim().split("\\s+"); //$NON-NLS-1$
			// Operands come before their operator, so each operator reads back from its own index;
			// the i >= checks keep those reads in range. Later operators win, so for /Helv 12 Tf 0
			// 0 1 rg the font is Helv, the size 12 and the text blue.
			for (int i = 0; i < ops.length; i++) {
				// A token that isn't a number skips only that operator, and values already read
				// stay.
				try {
					if (ops[i].equals("Tf") && i >= 2) { //$NON-NLS-1$
						// substring(1) drops the slash in front of the name.
						font = ops[i - 2].substring(1);
						fontSize = Float.parseFloat(ops[i - 1]);
					} else if (ops[i].equals("rg") && i >= 3) { //$NON-NLS-1$
						// Components from 0 to 1 are scaled to 0 to 255 and rounded; e.g. 0.5
						// gives 128.
						textColor = Color.rgb(Math.round(Float.parseFloat(ops[i - 3]) * 255), Math.round(Float.parseFloat(ops[i - 2]) * 255),
								Math.round(Float.parseFloat(ops[i - 1]) * 255));
					} else if (ops[i].equals("RG") && i >= 3) { //$NON-NLS-1$
						borderColor = Color.rgb(Math.round(Float.parseFloat(ops[i - 3]) * 255), Math.round(Float.parseFloat(ops[i - 2]) * 255),
								Math.round(Float.parseFloat(ops[i - 1]) * 255));
					} else if (ops[i].equals("g") && i >= 1) { //$NON-NLS-1$
						int g = Math.round(Float.parseFloat(ops[i - 1]) * 255);
						textColor = Color.rgb(g, g, g);
					}
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	@Override
	public void saveToDictionary(PdfDictionary dict) throws PDFException {
		// /DA is rebuilt from the fields rather than copied, so other operators in the loaded
		// string are dropped and a g grey comes back as rg.
		dict.put("DA", new PdfString(getDefaultAppearance())); //$NON-NLS-1$
		super.saveToDictionary(dict);
	}

	private String getDefaultAppearance() {
		// Locale.US keeps a dot as the decimal point; e.g. size 12, black text and a blue border
		// give /Helvetica 12.0 Tf 0.000 0.000 0.000 rg 0.000 0.000 1.000 RG.
		return String.format(Locale.US, "/%s %.1f Tf %.3f %.3f %.3f rg %.3f %.3f %.3f RG", font, fontSize, Color.red(textColor) / 255f, //$NON-NLS-1$
				Color.green(textColor) / 255f, Color.blue(textColor) / 255f, Color.red(borderColor) / 255f, Color.green(borderColor) / 255f,
				Color.blue(borderColor) / 255f);
	}

	/**
	 * The contents broken into lines that fit the box.
	 */
	protected Vector<String> getLines(Paint paint) {
		Vector<String> lines = new Vector<String>();
		String text = getContents() != null ? getContents() : ""; //$NON-NLS-1$
		// The usable width is the box width less twice the padding and one border width.
		float width = getRectangle().width() - 2 * PADDING - getBorderWidth();
		// The -1 limit keeps trailing empty strings, so a trailing newline still adds an empty
		// line.
		for (String paragraph : text.split("\n", -1)) { //$NON-NLS-1$
			String line = ""; //$NON-NLS-1$
			for (String word : paragraph.split(" ")) { //$NON-NLS-1$
				String longer = line.length() == 0 ? word : line + " " + word; //$NON-NLS-1$
				// A word starts a new line only when the current line already holds something, so
				// a single word wider than the box stays whole on its own line. E.g. if "aa bb" is
				// wider than the box, this gives "aa" and "bb".
				if (line.length() > 0 && paint.measureText(longer) > width) {
					lines.add(line);
					line = word;
				} else {
					line = longer;
				}
			}
			lines.add(line);
		}
		return lines;
	}

	protected Paint getTextPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Names starting with cour (in any case) map to monospace and names starting with times to
		// serif; any other name, Helvetica included, maps to sans serif.
		paint.setTypeface(font.toLowerCase(Locale.ROOT).startsWith("cour") ? Typeface.MONOSPACE //$NON-NLS-1$
				: font.toLowerCase(Locale.ROOT).startsWith("times") ? Typeface.SERIF : Typeface.SANS_SERIF); //$NON-NLS-1$
		paint.setTextSize(fontSize);
		paint.setColor(textColor);
		return paint;
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			float w = getRectangle().width(), h = getRectangle().height();
			Canvas canvas = drawingPicture.beginRecording((int) Math.ceil(w), (int) Math.ceil(h));
			Paint paint = getPaint();
			paint.setAntiAlias(true);
			// A stroke is centred on its path, so insetting by half the border width keeps the
			// border inside the picture.
			float inset = getBorderWidth() / 2f;
			if (hasFillColor()) {
				paint.setColor(getColor());
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(inset, inset, w - inset, h - inset, paint);
			}
			if (getBorderWidth() > 0) {
				paint.setColor(borderColor);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(inset, inset, w - inset, h - inset, paint);
			}
			Paint text = getTextPaint();
			// Each baseline is fontSize below the one before; e.g. border 1 and size 12 give
			// baselines at 15, 27 and 39 from the top.
			float y = getBorderWidth() + PADDING;
			for (String line : getLines(text)) {
				y += fontSize;
				canvas.drawText(line, getBorderWidth() + PADDING, y, text);
			}
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	protected void renderContent(PageContentWriter writer, ContentPainter painter) throws PDFException {
		float w = getRectangle().width(), h = getRectangle().height();
		float inset = getBorderWidth() / 2f;
		PDFPaint paint = new PDFPaint();
		paint.setStrokeColor(borderColor);
		paint.setStrokeWidth(getBorderWidth());
		paint.setFillColor(getColor());
		// The style is fill and stroke, fill only, or stroke only. With no fill and no border it
		// is STROKE, but nothing is written.
		paint.setStyle(hasFillColor() ? getBorderWidth() > 0 ? PDFPaint.Style.FILLANDSTROKE : PDFPaint.Style.FILL : PDFPaint.Style.STROKE);
		if (hasFillColor() || getBorderWidth() > 0) {
			// Starting at half the border width, with one border width taken off each dimension,
			// this matches the picture's inset rectangle.
			writer.fillRect(paint, inset, inset, w - getBorderWidth(), h - getBorderWidth());
		}
		// A Type1 font dictionary is stored in the resources under the font's own name, which
		// drawText is also given.
		PdfDictionary fontDict = new PdfDictionary();
		fontDict.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		fontDict.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
		fontDict.put("BaseFont", new PdfName(font)); //$NON-NLS-1$
		PdfDictionary fonts = new PdfDictionary();
		fonts.put(font, fontDict);
		PdfDictionary resources = new PdfDictionary();
		resources.put("Font", fonts); //$NON-NLS-1$
		writer.put("Resources", resources); //$NON-NLS-1$
		// With y going up, lines start from h less border and padding and step down by fontSize,
		// so the first baseline matches the picture's.
		float y = h - getBorderWidth() - PADDING;
		for (String line : getLines(getTextPaint())) {
			y -= fontSize;
			Matrix m = new Matrix();
			m.setTranslate(getBorderWidth() + PADDING, y - h);
			writer.drawText(line, textColor, m, font, fontSize);
		}
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		// Each setter calls invalidateAppearance so the look is rebuilt.
		invalidateAppearance();
	}

	public String getFontName() {
		return font;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
		invalidateAppearance();
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		invalidateAppearance();
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int color) {
		borderColor = color;
		invalidateAppearance();
	}

	/**
	 * Whether the box is filled with the annotation colour.
	 */
	@Override
	public boolean hasFillColor() {
		// hasColor comes from /C on load and is false for new boxes.
		return hasColor;
	}

	/**
	 * Makes the box high enough for its lines.
	 */
	public void growToFit() {
		// The height is line count times fontSize, plus border and padding on both sides, plus a
		// quarter of fontSize; e.g. 3 lines at size 12 with border 1 give 36 + 6 + 3 = 45.
		float height = getLines(getTextPaint()).size() * fontSize + 2 * (getBorderWidth() + PADDING) + fontSize / 4;
		// The box only grows; a box that is already taller keeps its height.
		if (height > getRectangle().height()) {
			setRectangle(getRectangle().left, getRectangle().top, getRectangle().width(), height);
		}
	}
}
