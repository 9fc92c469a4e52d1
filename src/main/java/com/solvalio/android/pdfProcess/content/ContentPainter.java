package com.solvalio.android.pdfProcess.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import java.io.IOException;

/**
 * Paints images into an appearance stream: each becomes an image XObject of the document, named in the stream's resources.
 */
public class ContentPainter {
	private PDFDocument document;
	private RectF box;

	public ContentPainter(PDFDocument document, PDFPage page, RectF box) {
		this.document = document;
		this.box = box;
	}

	/**
	 * Draws the bitmap over width x height of the stream's space.
	 */
	public void drawBitmap(Bitmap bitmap, PageContentWriter writer, int width, int height) {
		// A null bitmap, which is what decodeFile gives for an unreadable file, draws nothing.
		if (bitmap == null) {
			return;
		}
		// On an IOException or PDFException the image is left out and nothing is reported.
		try {
			ImageXObject image = new ImageXObject(bitmap, 72, 72, ImageXObject.MODE_DEFAULT, 0);
			PdfValue mask = image.getEntry("SMask"); //$NON-NLS-1$
			if (mask instanceof PdfStream) {
				// a stream is written as an object of its own
				image.put("SMask", document.createReference(mask)); //$NON-NLS-1$
			}
			PdfValue resources = writer.getEntry("Resources"); //$NON-NLS-1$
			// Creates the /Resources and /XObject dictionaries of the stream when they are missing
			// or not dictionaries.
			if (!(resources instanceof PdfDictionary)) {
				resources = new PdfDictionary();
				writer.put("Resources", resources); //$NON-NLS-1$
			}
			PdfValue xobjects = ((PdfDictionary) resources).getEntry("XObject"); //$NON-NLS-1$
			if (!(xobjects instanceof PdfDictionary)) {
				xobjects = new PdfDictionary();
				((PdfDictionary) resources).put("XObject", xobjects); //$NON-NLS-1$
			}
			// Names count up from the dictionary size: with two XObjects present, the new one is
			// Im3.
			String name = "Im" + (((PdfDictionary) xobjects).size() + 1); //$NON-NLS-1$
			((PdfDictionary) xobjects).put(name, document.createReference(image));
			// An image XObject fills the unit square, so scaling by width x height sizes it;
			// preScale applies the scale before the translation.
			Matrix scale = new Matrix();
			scale.setTranslate(0, -writer.getTranslateY());
			scale.preScale(width, height);
			writer.drawXObject(new XObject(name), null, scale);
		} catch (IOException e) {
		} catch (PDFException e) {
		}
	}

	/**
	 * Draws the image of this file.
	 */
	public void drawImage(String imageName, String imageFormat, PageContentWriter writer, int width, int height) {
		drawBitmap(BitmapFactory.decodeFile(imageName), writer, width, height);
	}
}
