/*
 * Reads the mask attached to an image stream and turns it into a per-pixel applier. When softMask
 * is true the constructor reads only the SMask entry. Otherwise it reads the Mask entry, which is
 * either a colour-key array or a stencil stream. If the entry is missing, no source or key is set
 * and maskType keeps its default of 0. A mask stream becomes a MaskSource image chosen by its last
 * filter, and its size is copied after setup. createMaskPainter later checks that the mask bitmap
 * matches the drawn image's size before it builds a stencil, alpha or colour-key applier.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.color.ColorSpace;

/**
 * The mask an image's /Mask or /SMask entry attaches to it: a colour key, an explicit (stencil) mask or a soft mask.
 */
public class AttachedMask {
	public static final String SMASK_KEY = "smask";
	public static final String MASK_KEY = "mask";
	protected static final String DECODE_KEY = "decode";

	public static final int COLOR_KEY_MASK = 0;
	public static final int IMAGE_MASK = 1;
	public static final int SOFT_MASK = 2;

	private int maskType;
	private MaskSource source;
	private int[] matte;
	private int[] colorKeyMin;
	private int[] colorKeyMax;
	/**
	 * Size of the mask source. It stays zero for colour-key masks and when no mask entry exists.
	 */
	int maskHeight;
	int maskWidth;

	public AttachedMask(PdfStream image, boolean softMask, ColorSpace mainColorSpace) throws PDFException {
		if (softMask) {
			PdfStream smask = (PdfStream) image.get(SMASK_KEY);
			if (smask != null) {
				maskType = SOFT_MASK;
				setupSoftMask(smask, mainColorSpace);
			}
		} else {
			PdfValue mask = image.get(MASK_KEY);
			if (mask != null) {
				if (mask instanceof PdfArray) {
					maskType = COLOR_KEY_MASK;
					// The BitsPerComponent of the image itself, not of the mask, scales the key
					// ranges.
					setupColorKey((PdfArray) mask, mainColorSpace, PdfUtil.toInt(image.get("BitsPerComponent")));
				} else if (mask instanceof PdfStream) {
					maskType = IMAGE_MASK;
					setupStencil((PdfStream) mask);
				} else {
					throw new PDFException("Invalid image mask.");
				}
			}
		}
		// The size is copied only when a stream source was set up.
		if(source != null){
			maskHeight = source.getHeight();
			maskWidth = source.getWidth();
		}
	}

	private void setupStencil(PdfStream mask) throws PDFException {
		PdfValue bpc = mask.get("BitsPerComponent");
		// A missing BitsPerComponent is accepted; any value other than 1 is rejected.
		if (bpc != null && PdfUtil.toInt(bpc) != 1) {
			throw new PDFException("Invalid image mask: BitsPerComponent");
		}
		if( mask.endsWithFilter("JBIG2Decode") ){
			source = new Jbig2Image(mask);
		}
		else
			source = new SampledImage(mask, null);
	}

	private void setupSoftMask(PdfStream smask, ColorSpace mainColorSpace) throws PDFException {
		if ( smask.endsWithFilter("DCTDecode") || smask.endsWithFilter("DCT") )
			source = new JpegImage(smask, mainColorSpace, null);
		else if( smask.endsWithFilter("JPXDecode") )
			source = new JpxImage(smask, mainColorSpace, null);
		else if( smask.endsWithFilter("JBIG2Decode") )
			source = new Jbig2Image(smask);
		else
			source = new SampledImage(smask, null);
		PdfArray rawMatte = (PdfArray) smask.get("Matte");
		if (rawMatte != null) {
			matte = new int[rawMatte.size()];
			for (int i = 0; i < matte.length; i++) {
				// Matte components are scaled from 0..1 to 0..255 and truncated, e.g. 0.5 becomes
				// 127.
				matte[i] = (int) (PdfUtil.toDouble(rawMatte.get(i)) * 255);
			}
		}
	}

	private void setupColorKey(PdfArray mask, ColorSpace mainColorSpace, int bpc) throws PDFException {
		// The array holds a min/max pair for each colour component, so an odd trailing entry is
		// ignored.
		int dim = mask.size() / 2;
		colorKeyMin = new int[dim];
		colorKeyMax = new int[dim];
		// Keys are rescaled from the image's sample range to 0..255. With bpc 4, mult is 15, so a
		// key of 5 maps to (int)(5/15*255) = 85.
		double mult = Math.pow(2, bpc) - 1;
		for (int i = 0; i < dim; i++) {
			colorKeyMin[i] = (int) (mask.get(i * 2).doubleValue() / mult * 255);
			colorKeyMax[i] = (int) (mask.get(i * 2 + 1).doubleValue() / mult * 255);
		}
	}

	public SoftMaskApplier createMaskPainter(int drawWidth, int drawHeight) {
		if (source != null) {
			// If the mask bitmap cannot be decoded, or its size differs from the drawn size, no
			// applier is returned and callers such as BitmapRowPainter draw without a mask.
			if (source.getBitmap() == null) {
				return null;
			} else if (drawWidth != source.getWidth() || drawHeight != source.getHeight()) {
				return null;
			}
		} else if (colorKeyMax == null || colorKeyMin == null) {
			return null;
		}

		if (maskType == AttachedMask.IMAGE_MASK) {
			return new StencilMaskApplier(source.getBitmap());
		} else if (source != null) {
			return new AlphaMaskApplier(source.getBitmap());
		} else {
			return new ColorKeyMask(colorKeyMin, colorKeyMax);
		}
	}

	public int[] getColorKeyMin() {
		return this.colorKeyMin;
	}

	public int[] getColorKeyMax() {
		return this.colorKeyMax;
	}

	public int getMaskType() {
		return maskType;
	}

	public int getWidth() {
		// A colour-key mask has no pixel size of its own, so zero is reported for it.
		return maskType == COLOR_KEY_MASK ? 0 : this.maskWidth;
	}

	public int getHeight() {
		return maskType == COLOR_KEY_MASK ? 0 : this.maskHeight;
	}
}
