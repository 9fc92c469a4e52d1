/*
 * Represents a gray sampled image that can also act as a mask source. The constructor reads the
 * size, bit depth and decode array, then precomputes a table that maps each raw sample value to a
 * gray level in 0..255. getSource returns the row drawer used for normal painting. getBitmap
 * decodes the whole stream into a GrayBitmap through that table for use as mask data, and returns
 * null on any failure.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.raster.GrayBitmap;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.DeviceGrayColorSpace;
import com.solvalio.android.pdfViewer.images.reader.ImageCreator;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;
import com.solvalio.android.logging.AppLog;

public class SampledImage extends ImageSource implements MaskSource {

	protected PdfStream stream;
	protected int width;
	protected int height;
	private int bitsPerComponent;
	protected double[] decode;
	protected AttachedMask mask;
	private int[] lookup;

	public SampledImage(PdfStream stream, AttachedMask mask) throws PDFException {
		this.width = PdfUtil.toInt(stream.get("width"));
		this.height = PdfUtil.toInt(stream.get("height"));
		this.bitsPerComponent = PdfUtil.toIntOrDefault(stream.get("bitspercomponent"), 1); // optional for image masks
		this.decode = parseDecodeArray(stream.get("decode"));
		this.lookup = buildLookup(bitsPerComponent, decode);
		this.stream = stream;
		this.mask = mask;
	}

	private int[] buildLookup(int bitsPerComponent, double[] decode) {
		// The table has one entry per possible sample value: 2 for 1 bit, 256 for 8 bits.
		int maxVal = (int) Math.pow(2, bitsPerComponent);

		int[] lookup = new int[maxVal];

		if (decode != null) {
			// Number of entries in array is spread over decode range.
			for (int i = 0; i < maxVal; i++) {
				double grayVal = i / (maxVal - 1.0);
				// The sample is first normalised to 0..1 and then mapped into the decode range.
				// With 1 bit and decode [1 0], sample 0 gives 255 and sample 1 gives 0. Only the
				// first pair of the decode array is used.
				double scaled = decode[0] + (grayVal * (decode[1] - decode[0]));
				lookup[i] = (int) (scaled * 255);
			}
		} else {
			// Values are used directly.
			for (int i = 0; i < maxVal; i++) {
				// Linear ramp; at 2 bits the entries are 0, 85, 170 and 255.
				lookup[i] = (int) (255 * (i / (maxVal - 1.0)));
			}
		}

		return lookup;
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
		return DeviceGrayColorSpace.getInstance();
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public GrayBitmap getBitmap() {
		GrayBitmap returnBitmap;
		try {
			// The whole stream is decoded on every call; the bitmap is not kept.
			returnBitmap = GrayBitmap.create(stream.getDecodedBytes(), width, height, lookup, bitsPerComponent);
		} catch (Throwable err) {
			AppLog.log(err);
			returnBitmap = null;
		}
		return returnBitmap;
	}

}
