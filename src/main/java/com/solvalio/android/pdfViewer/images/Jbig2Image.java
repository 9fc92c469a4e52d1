/*
 * Represents a one-bit JBIG2 image and decodes it on demand. The constructor checks the bit depth,
 * reads the size and stores an inverted decode array, and getSource decodes the page again on
 * every call. Global segments named in the filter's decode parameters are decoded once per
 * globals-stream reference. They are shared through a static cache used by both getSource and the
 * static decodePage that ImageMask calls.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.jbig2.decoder.Jbig2Decoder;
import com.solvalio.android.jbig2.decoder.Jbig2Globals;
import com.solvalio.android.jbig2.error.Jbig2Exception;
import com.solvalio.android.jbig2.image.Jbig2Bitmap;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.raster.RasterImage;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.ReferenceCache;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.DeviceGrayColorSpace;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;
import com.solvalio.android.pdfViewer.images.drawing.StreamImageDrawer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Image stored with the JBIG2 filter.
 */
public class Jbig2Image extends ImageSource implements MaskSource {

	/**
	 * Key of the globals stream in the decode parameters.
	 */
	private final static String jbig2GlobalsKey = "JBIG2Globals"; //$NON-NLS-1$
	/**
	 * Shared by all instances and keyed by the globals stream's reference; access is serialised by
	 * synchronising on the cache itself.
	 */
	private static final ReferenceCache globalsCache = new ReferenceCache();
	private int width;
	private int height;
	private double[] decodeArray;
	private PdfStream dict;

	/**
	 * Used when the dictionary gives no decode array; ImageMask also uses this same array.
	 */
	public final static double[] defaultDecode = { 1.0, 0.0 };

	public Jbig2Image(PdfStream str) throws PDFException {

		int bitsPerPixel = PdfUtil.toInt(str.get("bitspercomponent")); //$NON-NLS-1$

		if (bitsPerPixel != 1) {
			// JBIG2 can only have 1 bit per pixel
			throw new PDFException("Invalid JBIG2 Image"); //$NON-NLS-1$
		}

		width = PdfUtil.toInt(str.get("width")); //$NON-NLS-1$
		height = PdfUtil.toInt(str.get("height")); //$NON-NLS-1$
		decodeArray = parseDecodeArray(str.get("decode")); //$NON-NLS-1$
		// Each bound becomes its complement in place, so [0, 1] becomes [1, 0].
		if (decodeArray != null) {
			/* We need to invert the decode array */
			decodeArray[0] = 1.0 - decodeArray[0];
			decodeArray[1] = 1.0 - decodeArray[1];
		} else {
			decodeArray = defaultDecode;
		}

		dict = str;
	}

	private static Jbig2Globals loadGlobals(PdfStream str) throws Jbig2Exception, PDFException {

		PdfDictionary decodeParms = findDecodeParms(str);
		// A missing parameters dictionary or globals entry yields null, and the page is then
		// decoded without globals.
		if (decodeParms == null) {
			return null;
		}

		PdfStream globalsStream = (PdfStream) decodeParms.get(jbig2GlobalsKey);
		if (globalsStream == null) {
			return null;
		}

		Jbig2Globals globals = null;

		synchronized (globalsCache) {
			// the same globals stream can be shared by several images
			globals = (Jbig2Globals) globalsCache.get(globalsStream.getReference());
			if (globals == null) {
				// Decoding inside the lock makes a second thread asking for the same globals wait
				// and then reuse the cached result.
				byte[] globalBytes = globalsStream.getDecodedBytes();
				globals = Jbig2Decoder.readGlobals(globalBytes, true);
				globalsCache.put(globalsStream.getReference(), globals);
			}
		}

		return globals;
	}

	public static Jbig2Bitmap decodePage(PdfStream str) throws Jbig2Exception, PDFException {

		Jbig2Globals globals = loadGlobals(str);

		// Only the filters before JBIG2Decode are applied here; the JBIG2 data itself is left for
		// Jbig2Decoder.
		InputStream image = new ByteArrayInputStream(str.decodeUntilFilter("JBIG2Decode")); //$NON-NLS-1$

		Jbig2Bitmap imageBitmap = Jbig2Decoder.decodePage(globals, image, true);
		if (imageBitmap == null) {
			throw new Jbig2Exception("No JBIG2 Pages."); //$NON-NLS-1$
		}

		return imageBitmap;
	}

	/**
	 * Find the decode parms dictionary for this image if there is one for the
	 * JBIG2 filter.
	 * 
	 * @throws PDFException
	 */
	private static PdfDictionary findDecodeParms(PdfStream str) throws PDFException {
		PdfValue o = str.get("filter"); //$NON-NLS-1$
		if (o != null) {
			// With a filter array, parameters are matched by position: filters [FlateDecode,
			// JBIG2Decode] take DecodeParms entry 1, if it is a dictionary.
			if (o instanceof PdfArray) {
				PdfArray filters = (PdfArray) o;
				PdfArray decodeparms = (PdfArray) str.get("DecodeParms"); //$NON-NLS-1$
				for (int ix = 0; ix < filters.size(); ++ix) {
					if (((PdfName) filters.get(ix)).matches("JBIG2Decode") //$NON-NLS-1$
							&& decodeparms != null
							&& decodeparms.get(ix) != null
							&& decodeparms.get(ix) instanceof PdfDictionary) {
						return (PdfDictionary) decodeparms.get(ix);
					}
				}
			} else {
				// A single JBIG2Decode name returns the DecodeParms entry as it is, or null when
				// absent.
				if (o instanceof PdfName
						&& ((PdfName) o).matches("JBIG2Decode")) { //$NON-NLS-1$
					// we found the filter so lets grab the decodeparms
					o = str.get("DecodeParms"); //$NON-NLS-1$
					return (PdfDictionary) o;
				}
			}
		}
		return null;
	}

	@Override
	public ImageDrawer getSource() throws PDFException {

		try {
			// Repeats decodePage's steps but reports an empty result and decoder errors as
			// PDFException.
			Jbig2Globals globals = loadGlobals(dict);
			InputStream image = new ByteArrayInputStream(dict.decodeUntilFilter("JBIG2Decode")); //$NON-NLS-1$
			Jbig2Bitmap imageBitmap = Jbig2Decoder.decodePage(globals, image, true);
			if (imageBitmap == null) {
				throw new PDFException("JBIG2 image does not contain any images."); //$NON-NLS-1$
			}

			return new StreamImageDrawer(new DataInputStream(new ByteArrayInputStream(
					imageBitmap.getData())), width, height);
		} catch (Jbig2Exception err) {
			throw new PDFException(err.getMessage(), err);
		}
	}

	@Override
	public AttachedMask getMask() {
		return null;
	}

	@Override
	public double[] getDecode() {
		return decodeArray;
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
	public RasterImage getBitmap() {
		return null;
	}
}
