package com.solvalio.android.pdfViewer.images.reader;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.images.drawing.StreamImageDrawer;

/**
 * Drawer for images with the given number of colour components per pixel.
 */
public class ComponentImageCreator {

	private ComponentImageCreator() {
	}

	public static ImageDrawer create(PdfStream stream, int components) throws PDFException {
		// The given count replaces the colour space's. BitsPerComponent and ImageMask are still
		// read from the stream.
		return new StreamImageDrawer(stream, components);
	}
}
