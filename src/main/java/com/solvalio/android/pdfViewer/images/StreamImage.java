/*
 * Describes an image stored as plain component samples in a given colour space. The constructor
 * takes the size and decode array from the stream and the component count from the colour space.
 * getSource uses that count to build a drawer, which reads that many components for each pixel.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.images.reader.ComponentImageCreator;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;

public class StreamImage extends ImageSource {
	private int width;
	private int height;
	private int components;
	private double[] decode;
	private ColorSpace colorSpace;
	private AttachedMask mask;
	private PdfStream stream;

	public StreamImage(PdfStream stream, ColorSpace colorSpace, AttachedMask mask) throws PDFException {
		this.width = PdfUtil.toInt(stream.get("width"));
		this.height = PdfUtil.toInt(stream.get("height"));
		// The count is fixed at construction and sets how many components the drawer reads per
		// pixel, e.g. 4 for a four-component space.
		this.components = colorSpace.getComponentCount();
		this.colorSpace = colorSpace;
		this.stream = stream;
		this.mask = mask;
		this.decode = parseDecodeArray(stream.get("decode"));
	}

	@Override
	public ImageDrawer getSource() throws PDFException {
		// A new drawer is made on each call.
		return ComponentImageCreator.create(stream, components);
	}

	@Override
	public AttachedMask getMask() {
		return mask;
	}

	@Override
	public double[] getDecode() {
		return decode;
	}

	@Override
	public ColorSpace getColorSpace() {
		return colorSpace;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

}
