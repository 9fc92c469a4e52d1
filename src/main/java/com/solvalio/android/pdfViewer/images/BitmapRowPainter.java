/*
 * Builds and runs the row pipeline for sampled images. paint creates the mask applier and the
 * final painter. decodeFilter may then put a bit unpacker, an inverter or a decode-range stage in
 * front of that painter, and the drawer pushes rows through the chain. The final stage converts
 * samples to ARGB with the converter obtained from getSink, passes the same buffer to the mask
 * applier, and draws one row strip per call.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.color.ColorConverter;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;
import com.solvalio.android.pdfViewer.images.reader.RowFilter;
import com.solvalio.viewer.render.ViewerUtils;

/**
 * Row filter that converts image rows to device colors and draws them onto the
 * canvas, applying the soft mask if present.
 */
public class BitmapRowPainter implements RowFilter {

	private ColorSpace colorSpace;
	private int width;
	/**
	 * This buffer is allocated once at the image width and reused for each row; its length sets
	 * the strip width.
	 */
	private int[] pixels;
	private SoftMaskApplier alphaMask;

	public BitmapRowPainter(ColorSpace colorSpace, SoftMaskApplier softMask, int width) {
		this.colorSpace = colorSpace;
		this.alphaMask = softMask;
		this.pixels = new int[width];
		this.width = width;
	}

	/**
	 * Depths below 8 bits are unpacked to one sample per entry. 8-bit rows pass unchanged, shown
	 * by returning null. Any other depth, such as 16, goes through an IdentityFilter.
	 */
	private static RowFilter bitDepthFilter(int bpc, RowFilter sink) {
		if (bpc == 1) {
			return new BitUnpacker(BitUnpacker.ONE_BIT, sink);
		} else if (bpc == 2) {
			return new BitUnpacker(BitUnpacker.TWO_BIT, sink);
		} else if (bpc == 4) {
			return new BitUnpacker(BitUnpacker.FOUR_BIT, sink);
		} else if (bpc == 8) {
			return null;
		} else {
			return new IdentityFilter(sink);
		}
	}

	// Returns null when the rows can be passed to the sink unchanged.
	public static RowFilter decodeFilter(double[] decode, int bpc, RowFilter sink) {
		if (decode != null) {
			boolean identity = true;
			// Only whole [min max] pairs are checked, so a trailing odd entry is ignored and an
			// empty array counts as identity.
			for (int i = 0; i + 1 < decode.length; i += 2) {
				if (decode[i] != 0 || decode[i + 1] != 1) {
					identity = false;
					break;
				}
			}

			// A decode of [0 1] for every component changes nothing, so only the bit-depth
			// handling remains.
			if (identity) {
				return bitDepthFilter(bpc, sink);
			}

			boolean inverting = true;
			for (int i = 0; i + 1 < decode.length; i += 2) {
				if (decode[i] != 1 || decode[i + 1] != 0) {
					inverting = false;
					break;
				}
			}

			// For 1, 2 and 4 bits the inversion is built into the unpacker; other depths such as
			// 16 are flipped by InvertingPainter.
			if (inverting && bpc != 8) { // 8 bits are inverted by the range painter below
				return invertingFilter(bpc, sink);
			}

			// Any other decode maps samples linearly over the sample range; with bpc 8,
			// maxColorValue is 255.
			int maxColorValue = (int) Math.pow(2, bpc) - 1;
			return new DecodeRangePainter(decode, maxColorValue, sink);
		} else {
			return bitDepthFilter(bpc, sink);
		}
	}

	public static void paint(ImageDrawer drawer, AttachedMask mask, ColorSpace colorSpace, double[] decode, Canvas canvas, Paint paint) throws PDFException {
		// The applier is null when the mask size differs from the drawer's or the mask cannot be
		// decoded; rows are then drawn unmasked.
		SoftMaskApplier softMask = (mask != null) ? mask.createMaskPainter(drawer.getWidth(), drawer.getHeight()) : null;
		BitmapRowPainter rowPainter = new BitmapRowPainter(colorSpace, softMask, drawer.getWidth());

		RowFilter decodeFilter = decodeFilter(decode, drawer.getBitsPerComponent(), rowPainter);

		// A null filter means the rows already suit the painter as they are.
		if (decodeFilter == null) {
			drawer.draw(rowPainter, canvas, paint);
		} else {
			drawer.draw(decodeFilter, canvas, paint);
		}
	}

	private static RowFilter invertingFilter(int bpc, RowFilter sink) {
		if (bpc == 1) {
			return new BitUnpacker(BitUnpacker.ONE_BIT_INVERTED, sink);
		} else if (bpc == 2) {
			return new BitUnpacker(BitUnpacker.TWO_BIT_INVERTED, sink);
		} else if (bpc == 4) {
			return new BitUnpacker(BitUnpacker.FOUR_BIT_INVERTED, sink);
		} else if (bpc == 8) {
			return null;
		} else {
			return new InvertingPainter(sink);
		}
	}

	@Override
	public ColorConverter getSink() {
		// Each call creates a new converter for this colour space, and the drawer passes it back
		// into drawRows.
		return colorSpace.createConverter();
	}
	
	@Override
	public void drawRows(int row, int[][] data, Canvas canvas, Paint paint, ColorConverter converter) {
		// The converter fills the pixel buffer for one row. The mask applier then receives the row
		// index, the raw samples and these converted pixels.
		converter.convertPixels(data, pixels);
		if (alphaMask != null) {
			alphaMask.apply(row, data, pixels);
		}
		if (ViewerUtils.isLegacyDevice()) {
			synchronized (ViewerUtils.drawLock) {
				canvas.drawBitmap(pixels, 0, pixels.length, 0, row, width, 1, true, paint); // hasAlpha false would draw through RGB 565
			}
		} else {
			canvas.drawBitmap(pixels, 0, pixels.length, 0, row, width, 1, true, paint); // hasAlpha false would draw through RGB 565
		}
	}

}
