/*
 * Each paint or mask request decodes the stream afresh. The filters ahead of JPXDecode are undone,
 * the JJ2000 reader produces a raster, and decode packs its bands into one interleaved byte array
 * with each band scaled to 8 bits. paint feeds those bytes through a StreamImageDrawer to
 * BitmapRowPainter; getBitmap wraps them as a gray or RGB RasterImage. decode sets components and
 * drawingColorSpace reads it, so decode must run first.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.raster.RasterImage;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.color.CmykColorSpace;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.DeviceGrayColorSpace;
import com.solvalio.android.pdfViewer.color.RgbColorSpace;
import com.solvalio.android.pdfViewer.images.drawing.StreamImageDrawer;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * JPEG 2000 image (/JPXDecode), decoded by the JJ2000 decoder of com.github.jai-imageio:jai-imageio-jpeg2000.
 * The components are scaled to 8 bits and drawn through the row pipeline in the image's colour space, or, without
 * one, in the colour space the component count implies.
 */
public class JpxImage extends ImageSource implements MaskSource {

	private final PdfStream stream;
	private final ColorSpace colorSpace;
	private final AttachedMask mask;
	private final int width;
	private final int height;

	/**
	 * Band count from the last decode; it is 0 until decode has run.
	 */
	private int components;

	public JpxImage(PdfStream stream, ColorSpace colorSpace, AttachedMask mask) throws PDFException {
		this.stream = stream;
		this.colorSpace = colorSpace;
		this.mask = mask;
		this.width = PdfUtil.toInt(stream.get("Width")); //$NON-NLS-1$
		this.height = PdfUtil.toInt(stream.get("Height")); //$NON-NLS-1$
	}

	/** Decodes the image into interleaved 8 bit components (sets components). */
	private byte[] decode() throws PDFException {
		// Only the filters ahead of JPXDecode are undone; the JPEG 2000 codestream itself goes to
		// the reader.
		byte[] data = stream.decodeUntilFilter(PdfStream.JPX_DECODE);
		J2KImageReader reader = new J2KImageReader(new J2KImageReaderSpi());
		try {
			reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
			Raster raster = reader.readRaster(0, null);
			int w = raster.getWidth();
			int h = raster.getHeight();
			// A size mismatch is rejected so that the interleaved buffer matches the Width and
			// Height the drawer and the mask are given.
			if (w != width || h != height) {
				throw new PDFException("JPX image size differs from the image dictionary."); //$NON-NLS-1$
			}
			int n = raster.getNumBands();
			components = n;
			byte[] out = new byte[w * h * n];
			int[] row = new int[w];
			for (int b = 0; b < n; b++) {
				// The bit depth can differ per band, so each band is scaled on its own.
				int bits = raster.getSampleModel().getSampleSize(b);
				for (int y = 0; y < h; y++) {
					raster.getSamples(raster.getMinX(), raster.getMinY() + y, w, 1, b, row);
					for (int x = 0; x < w; x++) {
						int v = row[x];
						// Deeper samples keep their top 8 bits, so a 12 bit 4095 >> 4 gives 255;
						// shallower samples are stretched, so a 1 bit value of 1 becomes 255.
						if (bits > 8) {
							v >>= bits - 8;
						} else if (bits < 8) {
							v = v * 255 / ((1 << bits) - 1);
						}
						// Band b of pixel (x, y) is stored at (y*w + x)*n + b, so all bands of a
						// pixel sit next to each other.
						out[(y * w + x) * n + b] = (byte) v;
					}
				}
			}
			return out;
		} catch (IOException | RuntimeException e) {
			throw new PDFException("Cannot decode JPX image: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			reader.dispose();
		}
	}

	@Override
	public ImageDrawer getSource() throws PDFException {
		byte[] data = decode();
		// Each call decodes again; the drawer reads components bytes per pixel, 8 bits each.
		return new StreamImageDrawer(new ByteArrayInputStream(data), width, height, components, 8);
	}

	@Override
	public void paint(Canvas canvas, Paint paint) {
		try {
			ImageDrawer drawer = getSource();
			// Passes null for Decode and uses the colour space matched to the decoded band count
			// rather than the dictionary's.
			BitmapRowPainter.paint(drawer, mask, drawingColorSpace(), null, canvas, paint);
		} catch (Throwable e) {
			AppLog.log(e);
			PDFErrorHandling.addError(e, "Error drawing JPX image: "); //$NON-NLS-1$
			drawError(canvas);
		}
	}

	/** The image's colour space when it fits the decoded components, else the one the component count implies. */
	private ColorSpace drawingColorSpace() {
		// For example, a DeviceRGB dictionary with a 4-band codestream is drawn as CMYK. Any count
		// other than 1 or 4 falls back to RGB.
		if (colorSpace != null && colorSpace.getComponentCount() == components) {
			return colorSpace;
		}
		if (components == 1) {
			return DeviceGrayColorSpace.getInstance();
		}
		if (components == 4) {
			return CmykColorSpace.getInstance();
		}
		return RgbColorSpace.getInstance();
	}

	/** The decoded image as a mask (a soft mask is usually one gray component). */
	@Override
	public RasterImage getBitmap() {
		try {
			byte[] data = decode();
			// Other component counts give null, as does any decode failure, which is logged.
			if (components == 1 || components == 3) {
				return RasterImage.create(data, width, height, components == 1 ? RasterImage.FORMAT_GRAY : RasterImage.FORMAT_RGB, 8);
			}
		} catch (Throwable e) {
			AppLog.log(e);
		}
		return null;
	}

	@Override
	public AttachedMask getMask() {
		return mask;
	}

	@Override
	public double[] getDecode() {
		return null; // Decode is ignored for JPX images (PDF 32000-1, 8.9.5.3)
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
