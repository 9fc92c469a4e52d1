/*
 * Builds the image object for a PDF image stream. getImage caches results by object reference and
 * calls createImage only on a miss. loadImage copies abbreviated keys to their full names and
 * calls createImage directly, without using the cache. createImage picks the image class from the
 * image-mask flag, the last filter and the color space, then attaches any mask and optional
 * content group. Any failure becomes an error image of the declared size.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.ReferenceCache;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.DeviceGrayColorSpace;
import com.solvalio.android.pdfViewer.color.IndexedColorSpace;
import com.solvalio.android.pdfViewer.color.RgbColorSpace;
import com.solvalio.android.pdfViewer.content.OptionalContentGroup;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

/**
 * This will load an image based on the Pdf data.
 * 
 */
public class ImageFactory {

	private static final String filterAbbrKey = "F"; //$NON-NLS-1$
	private static final String decodeKey = "decode"; //$NON-NLS-1$
	private static final String imageMaskAbbrKey = "IM"; //$NON-NLS-1$
	private static final String imageMaskKey = "imagemask"; //$NON-NLS-1$
	private static final String bitsPerComponentAbbrKey = "BPC"; //$NON-NLS-1$
	private static final String heightAbbrKey = "H"; //$NON-NLS-1$
	private static final String decodeAbbrKey = "D"; //$NON-NLS-1$
	private static final String widthAbbrKey = "W"; //$NON-NLS-1$
	private static final String decodeParmsKey = "DecodeParms"; //$NON-NLS-1$
	private static final String colorSpaceAbbrKey = "CS"; //$NON-NLS-1$
	private static final String decodeParmsAbbrKey = "DP"; //$NON-NLS-1$

	/**
	 * Cache loaded images.
	 */
	private ReferenceCache imageCache = new ReferenceCache();

	/**
	 * Create a PdfImage object for the given dictionary.
	 * 
	 * @param str
	 *            image dictionary.
	 * @return loaded image object.
	 * @throws PDFException
	 *             error loading image from Pdf data.
	 */
	private ImageSource createImage(PdfStream str, PageResources res,
			PageContext context) throws PDFException {

		ImageSource img = null;

		try {
			// A true image-mask flag overrides everything else: no color space, mask or optional
			// content is read for such a stream.
			if (str.get(imageMaskKey) != null
					&& PdfUtil.isTrue(str.get(imageMaskKey))) {
				img = new ImageMask(str);
			} else {
				// Without a ColorSpace entry the image counts as RGB, so it ends up as a RawImage
				// unless a filter check matches first.
				ColorSpace cs = RgbColorSpace.getInstance();
				PdfValue csObj = str.get("ColorSpace"); //$NON-NLS-1$
				if (csObj != null) {
					cs = context.getColorSpaces().convert(csObj, res, context);
				}

				AttachedMask mask = null;
				// When both entries exist, mask wins and smask is ignored; the boolean passed on
				// is true only in the smask case.
				if (str.get("mask") != null) { //$NON-NLS-1$
					mask = new AttachedMask(str, false, cs);
				} else if (str.get("smask") != null) { //$NON-NLS-1$
					mask = new AttachedMask(str, true, cs);
				}
				
				// A missing OC entry leaves the group null; a present entry that is not a
				// dictionary makes the cast throw, which ends in the error image below.
				PdfDictionary optionalContent = (PdfDictionary)str.getObject("OC"); //$NON-NLS-1$
				OptionalContentGroup contentGroup = optionalContent != null ? new OptionalContentGroup(optionalContent, context.getOptionalContent()) : null;
				// Filters are checked before color spaces, so JPEG, JPX, JBIG2 and CCITT data get
				// their codec class whatever the color space; JBIG2 takes neither color space nor
				// mask.
				if (str.endsWithFilter("DCTDecode") || str.endsWithFilter("DCT")) { //$NON-NLS-1$ //$NON-NLS-2$
					img = new JpegImage(str, cs, mask);
					img.applyOptionalContent(contentGroup);
				} else if (str.endsWithFilter("JPXDecode")) { //$NON-NLS-1$
					img = new JpxImage(str, cs, mask);
					img.applyOptionalContent(contentGroup);
				} else if (str.endsWithFilter("JBIG2Decode")) { //$NON-NLS-1$
					img = new Jbig2Image(str);
					img.applyOptionalContent(contentGroup);
				} else if (str.endsWithFilter("ccittfaxdecode")) { //$NON-NLS-1$
					img = new CCITTImage(str, mask);
					img.applyOptionalContent(contentGroup);
				} else if (cs instanceof RgbColorSpace) {
					img = new RawImage(str, mask);
					img.applyOptionalContent(contentGroup);
				} else if (cs instanceof DeviceGrayColorSpace) {
					img = new SampledImage(str, mask);
					img.applyOptionalContent(contentGroup);
				} else if (cs instanceof IndexedColorSpace) {
					img = new IndexedImage(str, (IndexedColorSpace) cs, mask);
					img.applyOptionalContent(contentGroup);
				} else {
					img = new StreamImage(str, cs, mask);
					img.applyOptionalContent(contentGroup);
				}
			}
		} catch (Throwable e) { //Any failure yields a placeholder image.
			// The error is recorded, not rethrown, so the caller still gets an image back.
			PDFErrorHandling.addError(e, "Error creating image: "); //$NON-NLS-1$
			img = new ErrorImage(PdfUtil.toInt(str.get("Width")), PdfUtil.toInt(str.get("Height"))); //$NON-NLS-1$ //$NON-NLS-2$
		}


		return img;
	}

	/**
	 * rename one of the keys for the image dictionary.
	 * 
	 * @param str
	 *            image dictionary.
	 * @param from
	 *            abbreviation key.
	 * @param to
	 *            key to change to.
	 */
	private void renameKey(PdfStream str, String from, String to) throws PDFException {
		// The value is copied, not moved: the abbreviated key stays, and any existing full-name
		// entry is overwritten.
		if (str.get(from) != null) {
			str.put(to, str.get(from));
		}
	}

	/**
	 * Returns the cached image for the stream's reference, creating it when missing.
	 */
	public ImageSource getImage(PdfStream pdfImage, PageResources res,
			PageContext context) throws PDFException {
		PdfReference ref = pdfImage.getReference();
		ImageSource image = (ImageSource) imageCache.get(ref);
		if (image == null) {
			image = createImage(pdfImage, res, context);
			// A stream without a reference has no cache key, so it is rebuilt on every call; error
			// images are cached like any other result.
			if (ref != null) {
				imageCache.put(ref, image);
			}
		}
		return image;
	}

	public ImageSource loadImage(PdfStream pdfImage, PageResources res,
			PageContext context) throws PDFException {
		// Expansion must come first because createImage and the image classes look values up under
		// the full names, e.g. a BPC value becomes visible as BitsPerComponent.
		renameKey(pdfImage, colorSpaceAbbrKey, "ColorSpace"); //$NON-NLS-1$
		renameKey(pdfImage, bitsPerComponentAbbrKey, "BitsPerComponent"); //$NON-NLS-1$
		renameKey(pdfImage, decodeAbbrKey, decodeKey);
		renameKey(pdfImage, filterAbbrKey, "Filter"); //$NON-NLS-1$
		renameKey(pdfImage, heightAbbrKey, "Height"); //$NON-NLS-1$
		renameKey(pdfImage, imageMaskAbbrKey, imageMaskKey);
		renameKey(pdfImage, widthAbbrKey, "Width"); //$NON-NLS-1$
		renameKey(pdfImage, decodeParmsAbbrKey, decodeParmsKey);

		return createImage(pdfImage, res, context);
	}

}
