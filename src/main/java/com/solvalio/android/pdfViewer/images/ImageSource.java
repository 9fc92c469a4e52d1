package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.content.OptionalContentGroup;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;

/**
 * An image XObject or inline image. It paints itself in image space: the canvas is scaled so that the image covers
 * (0, 0) - (getWidth(), getHeight()), row 0 at the top.
 */
public abstract class ImageSource {

	/**
	 * Null means the image is always visible.
	 */
	private OptionalContentGroup optionalContent;

	/** The drawer of the image's rows; null when the image paints itself. */
	public abstract ImageDrawer getSource() throws PDFException;

	public abstract AttachedMask getMask();

	public abstract double[] getDecode();

	public abstract ColorSpace getColorSpace();

	public abstract int getWidth();

	public abstract int getHeight();

	/** Draws the image when its optional content is visible. */
	public void draw(Canvas canvas, Paint paint) {
		if (isVisible()) {
			paint(canvas, paint);
		}
	}

	/** Paints the image's rows through the row pipeline. */
	public void paint(Canvas canvas, Paint paint) {
		// Any Throwable, including out-of-memory, is logged and drawn as the error mark instead of
		// reaching the caller.
		try {
			ImageDrawer source = getSource();
			// A null drawer is drawn as the error mark here; images that paint themselves override
			// paint.
			if (source == null) {
				drawError(canvas);
				return;
			}
			BitmapRowPainter.paint(source, getMask(), getColorSpace(), getDecode(), canvas, paint);
		} catch (Throwable e) {
			AppLog.log(e);
			PDFErrorHandling.addError(e, "Error drawing image: "); //$NON-NLS-1$
			drawError(canvas);
		}
	}

	public void applyOptionalContent(OptionalContentGroup group) {
		optionalContent = group;
	}

	public boolean isVisible() {
		return optionalContent == null || optionalContent.isVisible();
	}

	/** The /Decode array as numbers, or null when absent or not an array. */
	public double[] parseDecodeArray(PdfValue decode) throws PDFException {
		if (!(decode instanceof PdfArray)) {
			return null;
		}
		PdfArray array = (PdfArray) decode;
		double[] values = new double[array.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = PdfUtil.toDouble(array.get(i));
		}
		// An array with fewer than two values is treated as absent.
		return values.length >= 2 ? values : null;
	}

	/** Marks an image that could not be drawn: a grey frame with a cross. */
	public void drawError(Canvas canvas) {
		// At least 1 so that an image with no size still gets a visible mark.
		int w = Math.max(1, getWidth());
		int h = Math.max(1, getHeight());
		Paint boxPaint = new Paint();
		boxPaint.setColor(Color.LTGRAY);
		boxPaint.setStyle(Paint.Style.STROKE);
		// The stroke is 1/50 of the shorter side and at least 1: a 200 x 100 image gets width 2.
		boxPaint.setStrokeWidth(Math.max(1, Math.min(w, h) / 50f));
		canvas.drawRect(0, 0, w, h, boxPaint);
		canvas.drawLine(0, 0, w, h, boxPaint);
		canvas.drawLine(0, h, w, 0, boxPaint);
	}

	/** The part of the image (in image pixels) inside the canvas clip, one pixel wider on each side. */
	protected Rect getClipRect(Canvas canvas, int width, int height) {
		// Clip bounds are in the canvas's current coordinates, which are image pixels. The extra
		// pixel covers edge pixels that are only partly visible. The result may be empty when the
		// clip misses the image.
		Rect r = canvas.getClipBounds();
		r.left = Math.max(0, r.left - 1);
		r.top = Math.max(0, r.top - 1);
		r.right = Math.min(width, r.right + 1);
		r.bottom = Math.min(height, r.bottom + 1);
		return r;
	}
}
