/*
 * Draws a rectangle annotation inset by half its border width. The inset rectangle is written as
 * filled PDF content and recorded into a cached Android Picture. Copying passes on the borderOnly
 * flag together with the inherited state. The subtype and display type are always "Square".
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Square;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

public class SquareAnnotation extends BaseAnnotation implements Square {

	private boolean borderOnly = false;

	/**
	 * Constructor
	 * 
	 * @param pageHeight
	 *            Height of page
	 */
	public SquareAnnotation(float pageHeight) {
		super(pageHeight);
	}

	public SquareAnnotation(String name) {
		super(name);
	}

	@Override
	public void copyInto(AnnotationImpl a) {
		// The target must be a SquareAnnotation, or the cast after the inherited copy fails.
		super.copyInto(a);
		((SquareAnnotation) a).setBorderOnly(isBorderOnly());
	}

	/**
	 * Render the contents of the annotation
	 */
	@Override
	protected void renderContent(PageContentWriter contentWriter, ContentPainter painter) {
		// Inset by half the border width on each side; a 100 by 50 rectangle with border 4 fills
		// from (2, 2) with size 96 by 46.
		contentWriter.fillRect(getPdfPaint(), getBorderWidth() / 2f, getBorderWidth() / 2f, getRectangle().width() - getBorderWidth(), getRectangle().height()
				- getBorderWidth());
	}

	/**
	 * Load the annotation from a PDF Dictionary given a page context
	 * 
	 * @param dict
	 *            Dictionary describing the annotation
	 * @param parentContext
	 *            Page context
	 * @param parentRes
	 *            Page resources
	 * @param pageHeight
	 *            Height of page the annotation will be drawn on
	 */
	@Override
	protected void loadFromDictionary(PdfDictionary dict, PageContext parentContext, PageResources parentRes, Destinations destinations, float pageHeight)
			throws PDFException {
		// No square-specific entries are read; all loading is left to the base annotation.
		super.loadFromDictionary(dict, parentContext, parentRes, destinations, pageHeight);
	}
	
	public void setBorderOnly(boolean borderOnly) {
		this.borderOnly = borderOnly;
	}

	@Override
	public Picture getDrawingPicture() {
		// The path is recorded once and then reused until drawingPicture is reset.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas picCanvas = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());
			Path path = new Path();
			float lineWidth = getBorderWidth() / 2f;
			// Uses the same half-border inset as renderContent, so the stroke is centred inside
			// the rectangle's edges.
			path.addRect(lineWidth, lineWidth, getRectangle().width() - lineWidth, getRectangle().height() - lineWidth, Path.Direction.CW);
			drawShape(picCanvas, path, true);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public String getSubtype() {
		return "Square";
	}

	public boolean isBorderOnly() {
		return borderOnly;
	}
	
	@Override
	public String getDisplayType() {
		return "Square";
	}
}
