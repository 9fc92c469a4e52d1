/*
 * Defines a popup annotation that only keeps an open or closed flag. It starts white, printable,
 * unzoomed and unrotated. It reads its open state from the Open entry and draws a cached picture
 * only if one has already been set. Its subtype is "Popup" and its display type is "Sticky note".
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Popup;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

public class PopupAnnotation extends AnnotationImpl implements Popup {

	private boolean open = false;

	/**
	 * Constructor
	 */
	public PopupAnnotation(float pageHeight) {
		super(pageHeight);
		setColor(Color.WHITE);
		setPrintable(true);
		setNoZoom(true);
		setNoRotate(true);
	}

	/**
	 * 
	 * @param open
	 *            open State of the popup
	 */
	public PopupAnnotation(boolean open) {
		// The page height is passed as zero.
		this(0f);
		setOpen(open);
	}

	/**
	 * A closed popup for a markup annotation; the group, the markup and the parent are not kept.
	 */
	public PopupAnnotation(AnnotationImpl[] group, AnnotationImpl markup, AnnotationImpl parent) {
		this(false);
	}

	@Override
	public void draw(Canvas canvas, boolean printing) {
		// No picture is built here, so nothing is drawn unless drawingPicture was set elsewhere.
		if (getDrawingPicture() != null)
			canvas.drawPicture(getDrawingPicture());
	}

	@Override
	public void renderContent(PageContentWriter contentWriter, ContentPainter painter) {
	}

	@Override
	protected void loadFromDictionary(PdfDictionary dict, PageContext parentContext, PageResources parentRes, Destinations destinations, float pageHeight) throws PDFException {
		PdfBoolean openValue = (PdfBoolean) dict.get("Open");

		// When the Open entry is missing, the current open state is kept; this is false for a new
		// popup.
		if (openValue != null) {
			open = openValue.booleanValue();
		}
	}

	@Override
	public Picture getDrawingPicture() {
		return drawingPicture;
	}

	@Override
	public String getSubtype() {
		return "Popup";
	}

	@Override
	public boolean isOpen() {
		return open;
	}
	
	@Override
	public String getDisplayType() {
		return "Sticky note";
	}

	public void refresh() {

	}

	@Override
	public void setOpen(boolean open) {
		this.open = open;
	}
}
