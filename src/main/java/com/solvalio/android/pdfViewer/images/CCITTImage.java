/*
 * Draws a CCITT fax image, using the native decoder when it is present and falling back to the
 * SampledImage path otherwise. paintNative reads the stream's decode parameters into CCITTParams
 * and passes the visible clip to the decoder. The decoder pushes pixels into a PixelPainter that
 * carries the mask applier. If the native route throws, nativeAvailable is cleared, so this
 * instance uses the fallback from then on. An inverting Decode array is honoured by flipping
 * blackIs1 rather than remapping samples.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.nativ.CCITTDecoder;
import com.solvalio.android.pdf.nativ.CCITTParams;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdfViewer.images.painters.ARGBPainter;
import com.solvalio.android.pdfViewer.images.painters.PixelPainter;
import com.solvalio.android.pdfViewer.images.painters.RGBPainter;

import java.io.InputStream;

public class CCITTImage extends SampledImage {
	private static final String DAMAGED_ROWS_KEY = "damagedrowsbeforeerror";
	private static final String ENCODED_BYTE_ALIGN_KEY = "encodedbytealign";
	private static final String END_OF_BLOCK_KEY = "endofblock";
	private static final String BLACK_IS_1_KEY = "blackis1";
	private static final String END_OF_LINE_KEY = "endofline";
	private static final String ROWS_KEY = "rows";
	/**
	 * Starts from the decoder's availability and is switched off after the first native failure.
	 */
	private boolean nativeAvailable = false;
	private boolean invertBlack = false;
	private static final String K_KEY = "k";

	public CCITTImage(PdfStream stream, AttachedMask mask) throws PDFException {
		super(stream, mask);

		nativeAvailable = CCITTDecoder.isNativeAvailable();

		/**
		 * Make sure image is drawn correctly. Some CCITT images
		 * use a decode array that inverts the image.
		 */
		if (decode != null && decode.length >= 2 && decode[0] == 1 && decode[1] == 0) {
			invertBlack = true;
		}
	}

	private PixelPainter createPainter(Canvas canvas, Paint paint) {
		SoftMaskApplier softMask = null;
		if (mask != null) {
			softMask = mask.createMaskPainter(width, height);
		}
		if (decode == null) {
			if (softMask == null) {
				return new RGBPainter(canvas, paint);
			} else {
				return new ARGBPainter(canvas, paint, softMask);
			}
		} else {
			if (softMask == null) {
				return new RGBPainter(canvas, paint);
			} else {
				return new ARGBPainter(canvas, paint, softMask);
			}
		}
	}

	private void paintNative(Canvas canvas, Paint paint) throws PDFException {
		// The clip bounds are passed to the decoder; an empty rectangle means nothing is drawn.
		Rect clipBox = getClipRect(canvas, width, height);

		if (clipBox.width() <= 0 || clipBox.height() <= 0) {
			return; // Image is outside clip region.
		}

		// This one-element array receives the parameter dictionary from openDecodedStream. If it
		// stays null, the CCITTParams defaults are kept.
		PdfDictionary params[] = new PdfDictionary[1];
		// Opens the image data and reads its decode parameters.
		InputStream data = stream.openDecodedStream("ccittfaxdecode", params);
		PixelPainter painter = createPainter(canvas, paint);

		CCITTParams ccittParms = new CCITTParams(width, height);
		if (params[0] != null) {
			// Columns sets the decoding width and falls back to the image width.
			ccittParms.imgWidth = PdfUtil.toIntOrDefault(params[0].get("Columns"), width);
			// Rows is read only when the image gives no height, e.g. height 0 with Rows 50 decodes
			// 50 lines.
			if (height == 0) {
				ccittParms.imgHeight = PdfUtil.toInt(params[0].get(ROWS_KEY));
			}
			ccittParms.K = PdfUtil.toIntOrDefault(params[0].get(K_KEY), ccittParms.K);
			ccittParms.encByteAlign = PdfUtil.parseBooleanOr(params[0].get(ENCODED_BYTE_ALIGN_KEY), ccittParms.encByteAlign);
			ccittParms.damagedRowsAllowed = PdfUtil.parseBooleanOr(params[0].get(DAMAGED_ROWS_KEY), ccittParms.damagedRowsAllowed);
			ccittParms.eolRequired = PdfUtil.parseBooleanOr(params[0].get(END_OF_LINE_KEY), ccittParms.eolRequired);
			ccittParms.blackIs1 = PdfUtil.parseBooleanOr(params[0].get(BLACK_IS_1_KEY), ccittParms.blackIs1);
			ccittParms.endOfBlock = PdfUtil.parseBooleanOr(params[0].get(END_OF_BLOCK_KEY), ccittParms.endOfBlock);
		}
        // The XOR toggles the flag: with BlackIs1 false and a Decode of [1 0], the decoder runs
        // with blackIs1 true.
        ccittParms.blackIs1 ^= invertBlack;

		// A nonzero result from the decoder draws the error marker instead of the image.
		if (CCITTDecoder.decodeAndPaint(data, painter, ccittParms, clipBox.left, clipBox.top, clipBox.right, clipBox.bottom) != 0) {
			drawError(canvas);
		}
	}

	@Override
	public void paint(Canvas canvas, Paint paint) {
		try {
			if (nativeAvailable) {
				try {
					// Anti-aliasing is turned off for the native pass and set back to its previous
					// value afterwards.
					boolean antiAlias = paint.isAntiAlias();
					paint.setAntiAlias(false);
					paintNative(canvas, paint);
					paint.setAntiAlias(antiAlias);
				} catch (Throwable exp) {
					// Any throwable, including a missing native library, disables the native path
					// for later calls on this image. The image is then retried through
					// SampledImage.
					nativeAvailable = false;
					super.paint(canvas, paint);
				}
			} else {
				super.paint(canvas, paint);
			}
		} catch (Throwable e) {
			// Errors from either path are logged, recorded with the error handler and replaced by
			// the error drawing.
			AppLog.log(e);
			PDFErrorHandling.addError(e, "Error creating image: ");
			drawError(canvas);
		}
	}
}
