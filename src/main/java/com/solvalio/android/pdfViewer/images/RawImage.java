/*
 * Describes an image stored as raw RGB bytes. It reads the width, height and decode array from the
 * stream and reports the shared RGB colour space. getSource builds a three-component drawer over
 * the stream. Painting is inherited from ImageSource.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.RgbColorSpace;
import com.solvalio.android.pdfViewer.images.reader.ComponentImageCreator;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;

/**
 * Images that are stored as raw byte streams.
 */
public class RawImage extends ImageSource {

	/**
	 * Protected so that subclasses can reach the stream.
	 */
	protected PdfStream stream;
	private AttachedMask mask;
	private int width;
	private int height;
	private double[] decode;

	public RawImage(PdfStream stream, AttachedMask mask) throws PDFException {
		this.width = PdfUtil.toInt(stream.get("width"));
		this.height = PdfUtil.toInt(stream.get("height"));
		this.stream = stream;
		this.mask = mask;
		// The parsed array feeds the decode filter chain, where BitmapRowPainter.decodeFilter
		// treats null as no remapping.
		this.decode = parseDecodeArray(stream.get("decode"));
	}

	@Override
	public ImageDrawer getSource() throws PDFException {
		// The component count is fixed at 3, matching the RGB colour space reported by
		// getColorSpace.
		return ComponentImageCreator.create(stream, 3);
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
		return RgbColorSpace.getInstance();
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
