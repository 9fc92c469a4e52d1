/*
 * Wraps an image whose samples are indexes into an IndexedColorSpace and paints it through
 * BitmapRowPainter. That painter converts the indexes with the colour space's converter. Width and
 * height come from the stream, and the reported size grows to the mask's size when the mask is
 * larger. paint makes a new drawer on each call, builds the mask applier against the drawer's own
 * size, and draws an error marker if anything throws.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.IndexedColorSpace;
import com.solvalio.android.pdfViewer.images.reader.ImageCreator;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;

public class IndexedImage extends ImageSource {
	private IndexedColorSpace colorSpace;
	private int width;
	private int drawWidth;
	private int height;
	private int drawHeight;
	private double[] decode;
	private AttachedMask mask;
	private PdfStream stream;

	public IndexedImage(PdfStream stream, IndexedColorSpace colorSpace, AttachedMask mask) throws PDFException {
		width = PdfUtil.toInt(stream.get("width"));
		drawWidth = width;
		height = PdfUtil.toInt(stream.get("height"));
		drawHeight = height;
		this.stream = stream;
		this.colorSpace = colorSpace;
		decode = parseDecodeArray(stream.get("decode"));
		if (mask != null) {
			this.mask = mask;
			// The reported size is the larger of image and mask, e.g. a 100x50 image with a
			// 200x100 mask reports 200x100. Colour-key masks report 0, so they never enlarge it.
			drawWidth = Math.max(width, mask.getWidth());
			drawHeight = Math.max(height, mask.getHeight());
		}
	}

	@Override
	public ImageDrawer getSource() throws PDFException {
		return ImageCreator.create(stream);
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
		return drawWidth;
	}

	@Override
	public int getHeight() {
		return drawHeight;
	}

	@Override
	public void paint(Canvas canvas, Paint paint) {
		try {
			ImageDrawer drawer = ImageCreator.create(stream);
			SoftMaskApplier alphaMask = null;
			if (mask != null) {
				// The applier is sized against the drawer, so a mask that does not match the
				// drawer's size gives no applier.
				alphaMask = mask.createMaskPainter(drawer.getWidth(), drawer.getHeight());
			}
			BitmapRowPainter rowPainter = new BitmapRowPainter(colorSpace, alphaMask, drawer.getWidth());
			// No decode filter is put in front of the painter, unlike in BitmapRowPainter.paint,
			// so rows reach it as the drawer produces them.
			drawer.draw(rowPainter, canvas, paint);
		} catch (Throwable e) {
			Log.e("indexed", Log.getStackTraceString(e));
			drawError(canvas);
		}
	}

}
