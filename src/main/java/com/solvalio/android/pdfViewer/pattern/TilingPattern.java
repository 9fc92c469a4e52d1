/*
 * Draws a PDF tiling pattern. The pattern stream is recorded once into a Picture covering the
 * BBox, then repeated at XStep and YStep intervals in pattern space to cover a clipped shape. draw
 * moves the canvas into pattern space through the inverse CTM and the pattern Matrix, finds the
 * first tile whose cell reaches the shape's bounds, and walks a grid of tiles across them.
 * Uncolored patterns are tinted with the paint's color through a layer.
 */
package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.util.MathUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.path.PathRenderer;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfValueUtils;
import com.solvalio.android.pdf.util.PeekInputStream;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Vector;

public class TilingPattern implements Shading {
	protected Vector elements;

	private PdfStream patternDict;
	private PageResources resources;

	private Picture tile;
	private RectF bbox;
	private int alpha;
	private boolean hasAlpha;
	/** PaintType 2: the cell gives only the shape; the color comes from the paint */
	private boolean uncolored;

	protected double xStep;
	protected double yStep;
	protected Matrix patternMatrix;

	public TilingPattern(PdfStream patternDict, PageResources parent) throws PDFException {
		bbox = PdfValueUtils.toRectF((PdfArray) patternDict.get(PatternFactory.KEY_BBOX));
		// Negative steps are taken as positive; a zero step turns off repetition along that axis.
		xStep = Math.abs(PdfUtil.toDouble(patternDict.get(PatternFactory.KEY_X_STEP)));
		yStep = Math.abs(PdfUtil.toDouble(patternDict.get(PatternFactory.KEY_Y_STEP)));

		this.patternDict = patternDict;
		uncolored = PdfUtil.toInt(patternDict.get(PatternFactory.KEY_PAINT_TYPE)) == PatternFactory.PAINT_UNCOLORED;

		// Identity when the dictionary has no Matrix.
		patternMatrix = new Matrix();
		if (patternDict.get(PatternFactory.KEY_MATRIX) != null) {
			PdfArray mArray = (PdfArray) patternDict.get(PatternFactory.KEY_MATRIX);
			float[] mValues = MathUtil.toMatrixArray(PdfUtil.toFloat(mArray.getItem(0)), PdfUtil.toFloat(mArray.getItem(1)), PdfUtil.toFloat(mArray.getItem(2)), PdfUtil.toFloat(mArray.getItem(3)), PdfUtil.toFloat(mArray.getItem(4)), PdfUtil.toFloat(mArray.getItem(5)));
			patternMatrix.setValues(mValues);
		}

		resources = new PageResources(parent, (PdfDictionary) patternDict.get(PatternFactory.KEY_RESOURCES));
	}

	private Picture getTile() {
		// Recorded only once; if rendering fails, the partial picture is still kept and reused, so
		// the error is not retried.
		if (tile == null) {
			tile = new Picture();
			// the picture holds the BBox from its origin, clipped to it
			Canvas canvas = tile.beginRecording(Math.max(1, (int) Math.ceil(bbox.width())),
					Math.max(1, (int) Math.ceil(bbox.height())));
			canvas.translate(-bbox.left, -bbox.top);
			canvas.clipRect(bbox);
			try {
				PathRenderer renderer = new PathRenderer(resources, new PageContext(), canvas, new Matrix());

				renderer.render(new PeekInputStream(patternDict.getDecodedStream()));
			} catch (Exception e) {
				Log.e("", Log.getStackTraceString(e));
			}
			tile.endRecording();
		}
		return tile;
	}

	private void drawTile(Canvas canvas) {
		canvas.save();
		// The picture starts at the BBox corner, so this moves it back to its place in pattern
		// space.
		canvas.translate(bbox.left, bbox.top);
		canvas.drawPicture(getTile());
		canvas.restore();
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
		this.hasAlpha = true;
	}

	@Override
	public void draw(Path clip, Canvas canvas, Matrix drawMatrix, Paint paint) {
		if (paint != null && paint.getStyle() == Paint.Style.STROKE) {
			Path outline = new Path();
			paint.getFillPath(clip, outline);
			clip = outline;
		}
		Rect clipBounds = canvas.getClipBounds();
		 RectF clipRectF = new RectF();
		 clip.computeBounds(clipRectF, false);
		 Rect clipRect = new Rect((int)clipRectF.left, (int)clipRectF.top, (int)clipRectF.right, (int)clipRectF.bottom);
		 // Cheap rejection using the truncated bounds of the shape, before any layer is created.
		 if (!Rect.intersects(clipBounds, clipRect)){
			 return;
		 }
		int count = canvas.save();
		canvas.clipPath(clip);
		// SRC_IN keeps the tile's alpha and replaces its color with the paint color when the layer
		// is composited.
		if (uncolored && paint != null) {
			Paint tint = new Paint();
			tint.setColorFilter(new PorterDuffColorFilter(paint.getColor(), PorterDuff.Mode.SRC_IN));
			canvas.saveLayer(null, tint);
		} else if (paint != null && paint.getAlpha() < 255) {
			canvas.saveLayerAlpha(null, paint.getAlpha());
		}
		RectF boundingRect = new RectF();

		Matrix pmi = new Matrix();
		Matrix clipi = new Matrix();

		patternMatrix.invert(pmi);
		// drawMatrix must be non-null here; the path goes from current space to default space to
		// pattern space, while the canvas is moved the same way through the two inverses.
		drawMatrix.invert(clipi);

		// bounds of the clip in pattern space
		Path pClip = new Path(clip);
		pClip.transform(drawMatrix);
		pClip.transform(pmi);
		pClip.computeBounds(boundingRect, true);

		canvas.concat(clipi);
		canvas.concat(patternMatrix);

		// align the first tile to the step grid, then back up until it covers the clip's start
		double x = xStep == 0 ? 0 : Math.floor(boundingRect.left / xStep) * xStep;
		double y = yStep == 0 ? 0 : Math.floor(boundingRect.top / yStep) * yStep;

		// Example: XStep 10, BBox 0..25 and a clip starting at 33 give x = 30, backX = ceil(22/10)
		// - 1 = 2, so x = 10; the tile at 10 spans 10..35 and reaches 33, while one at 0 would end
		// at 25.
		if (xStep != 0) {
			double backX = Math.ceil((x + bbox.right - boundingRect.left) / xStep) - 1;
			if (backX > 0)
				x -= backX * xStep;
		}

		if (yStep != 0) {
			double backY = Math.ceil((y + bbox.bottom - boundingRect.top) / yStep) - 1;
			if (backY > 0)
				y -= backY * yStep;
		}

		canvas.translate((float) x, (float) y);

		if (xStep > 0 && yStep > 0) {
			// Tiles start at x, x+XStep and so on, as long as the origin stays before the clip's
			// right edge minus the BBox left.
			long cols = stepCount(x, boundingRect.right - bbox.left, xStep);
			long rows = stepCount(y, boundingRect.bottom - bbox.top, yStep);
			for (long col = 0; col < cols; col++) {
				// Saved for each column so the rows' vertical steps are undone before moving
				// right.
				int countx = canvas.save();
				for (long row = 0; row < rows; row++) {
					drawTile(canvas);
					canvas.translate(0, (float) yStep);
				}
				canvas.restoreToCount(countx);
				canvas.translate((float) xStep, 0);
			}
		} else if (xStep > 0) {
			for (long col = stepCount(x, boundingRect.right, xStep); col > 0; col--) {
				drawTile(canvas);
				canvas.translate((float) xStep, 0);
			}
		} else if (yStep > 0) {
			for (long row = stepCount(y, boundingRect.bottom, yStep); row > 0; row--) {
				drawTile(canvas);
				canvas.translate(0, (float) yStep);
			}
		} else {
			// Both steps are zero, so the cell is drawn once.
			drawTile(canvas);
		}

		canvas.restoreToCount(count);
	}

	private static long stepCount(double start, double end, double step) {
		// Also returns 0 for NaN input; otherwise the count is at least 1, e.g. start 10, end 60
		// and step 10 give 5.
		if (!(end > start)) {
			return 0;
		}
		return Math.max(1, (long) Math.ceil((end - start) / step));
	}

	@Override
	public void clip(Path clip, Canvas canvas, Matrix drawMatrix, Paint paint) {
	}
}
