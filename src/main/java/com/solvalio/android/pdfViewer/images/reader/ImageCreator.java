/*
 * Wraps an image stream in a StreamImageDrawer that reads one component per pixel, whatever colour
 * space the stream names.
 */
package com.solvalio.android.pdfViewer.images.reader;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.images.drawing.StreamImageDrawer;

/**
 * Drawer for one-component images (gray and indexed).
 */
public class ImageCreator {

	private ImageCreator() {
	}

	public static ImageDrawer create(PdfStream stream) throws PDFException {
		return new StreamImageDrawer(stream, 1);
	}
}
