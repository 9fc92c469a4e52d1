/*
 * Paints a PDF axial gradient into device pixels. Each pixel is mapped back into shading space and
 * projected onto the axis from (x0,y0) to (x1,y1); the projection becomes a Domain value, which
 * the color function evaluates and the converter turns into an ARGB int. draw and clip take the
 * shape's bounds, fillArea builds the shading-to-device matrix and its inverse, and fillBitmap
 * fills an int buffer and draws it with the canvas matrix reset to identity. Points before the
 * start or past the end take the precomputed Extend colors, or 0 when that side is not extended.
 */
package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.color.ColorConverter;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.function.ColorFunction;
import com.solvalio.viewer.render.ViewerUtils;

public class AxialShadingPattern extends ShadingPattern implements Shading {
	/**
	 * Carries the color function's output array between calls so colorAt can pass it back in for
	 * reuse.
	 */
	class ColorHolder{
		float[] color;
	}
	
	/**
	 * ARGB for points before the axis start; 0, fully transparent, unless Extend[0] is true.
	 */
	private int startColor;
	private int endColor;

	/** Shading space to the page's default space */
	private Matrix shadingMatrix;
	private float[] coords = new float[4];
	private float[] domain = { 0f, 1f };

	private PatternFunction function;
	private ColorSpace colorConverter;

	private double axisLengthSq;

	public AxialShadingPattern(PdfDictionary shadingDict, PageContext context, ColorSpace sourceConverter, Matrix matrix)
			throws PDFException {

		colorConverter = sourceConverter;

		PdfArray c = (PdfArray) shadingDict.get("Coords");
		coords[0] = PdfUtil.toFloat(c.getItem(0));
		coords[1] = PdfUtil.toFloat(c.getItem(1));
		coords[2] = PdfUtil.toFloat(c.getItem(2));
		coords[3] = PdfUtil.toFloat(c.getItem(3));

		// Copied so later changes to the caller's matrix do not move the shading.
		shadingMatrix = matrix != null ? new Matrix(matrix) : new Matrix();
		
		PdfArray d = (PdfArray) shadingDict.get("Domain");
		if (d != null) {
			domain[0] = PdfUtil.toFloat(d.getItem(0));
			domain[1] = PdfUtil.toFloat(d.getItem(1));
		}
		
		function = PatternFunction.create(shadingDict.get("Function"), context);
		axisLengthSq = Math.pow(coords[2] - coords[0], 2) + Math.pow(coords[3] - coords[1], 2);

		PdfArray extend = (PdfArray) shadingDict.get("Extend");
		// An Extend flag counts as false when missing or unparsable; an extended end is colored by
		// evaluating the function once at that Domain bound.
		if(extend != null && PdfUtil.parseBooleanOr(extend.getItem(0), false)){
			float[] color = function.getColorFunction().evaluate(new float[]{domain[0]}, null);
			startColor = colorConverter.toRgb(color);
		}else{
			startColor = 0;
		}
		
		if(extend != null && PdfUtil.parseBooleanOr(extend.getItem(1), false)){
			float[] color = function.getColorFunction().evaluate(new float[]{domain[1]}, null);		
			endColor = colorConverter.toRgb(color);
		}else{
			endColor = 0;
		}
	}

	private int colorAt(double tx, double ty, ColorFunction colorFunction, ColorConverter convertor, float[] bits,
			ColorHolder ch) throws PDFException {
		// position of the point projected onto the axis, 0 at the start and 1 at the end
		double p = ((coords[2]-coords[0])*(tx-coords[0]) + (coords[3]-coords[1])*(ty-coords[1]))/axisLengthSq;
		
		int color;
		// Example: axis (0,0) to (10,0) and point (5,3) give p = (10*5 + 0*3)/100 = 0.5, so with
		// Domain [0,1] the function is evaluated at 0.5.
		if (p >= 0 && p <= 1) {
			bits[0] = (float)(domain[0] + p*(domain[1]-domain[0]));
			// ch.color goes back to evaluate as its output array, and bits is the caller's
			// one-element input buffer, so the same arrays are offered for reuse on every pixel.
			ch.color = colorFunction.evaluate(bits, ch.color);
			color = convertor.convert(ch.color);
		} else {
			color = p < 0 ? startColor : endColor;
		}
		return color;
	}

	private void fillBitmap(Canvas canvas, Rect bounds, Paint paint, Matrix inverseMatrix, boolean isHorizontal,
			boolean isVertical) {
		try {
			// One ARGB int per device pixel, row by row; pixels left at 0 stay transparent because
			// the bitmap is drawn with alpha.
			int[] bitmapBits = new int[bounds.width()*bounds.height()];

			ColorFunction df = function.getColorFunction();
			ColorConverter convertor = colorConverter.getConverter();

			float[] domainValue = new float[1];
			ColorHolder ch = new ColorHolder();
			
			// A horizontal axis means the color changes only with x, so each column is evaluated
			// once; a vertical axis likewise gives one evaluation per row.
			if (isHorizontal) {
				fillColumns(bounds, bitmapBits, inverseMatrix, df, convertor, domainValue, ch);
			} else if (isVertical){
				fillRows(bounds, bitmapBits, inverseMatrix, df, convertor, domainValue, ch);
			}else {
				fillPixels(bounds, bitmapBits, inverseMatrix, df, convertor, domainValue, ch);
			}

			canvas.drawBitmap(bitmapBits, 0, bounds.width(), bounds.left, bounds.top, bounds.width(), bounds.height(), true, paint);
		} catch (Throwable e) {
			ViewerUtils.logThrowable(e);
		}
	}

	private void fillPixels(Rect bounds, int[] bitmapBits, Matrix matrix, ColorFunction df, ColorConverter convertor,
			float[] domainValue, ColorHolder ch) throws PDFException {
		float[] destPoints = new float[2];
		for (int j = 0; j < bounds.height(); j++) {
			int offset = j * bounds.width();
			for (int i = 0; i < bounds.width(); i++) {
				// Samples the top-left corner of each device pixel, mapped through the inverse
				// matrix into shading space.
				destPoints[0] = bounds.left + i;
				destPoints[1] = bounds.top + j;
				
				matrix.mapPoints(destPoints);
				int color = colorAt(destPoints[0], destPoints[1], df, convertor, domainValue, ch);
				bitmapBits[offset + i] = color;
			}
		}
	}
	
	/**
	 * Scales each component from the range 0..1 to 0..255.
	 */
	private int[] toColorInts(float[] bits){
		int []in = new int[bits.length];
		for(int k=0;k<bits.length;k++){
			in[k] = (int)(bits[k] * 255);
		}
		
		return in;
	}

	private void fillColumns(Rect bounds, int[] bitmapBits, Matrix matrix, ColorFunction df, ColorConverter convertor,
			float[] domainValue, ColorHolder ch) throws PDFException {
		float[] destPoints = new float[2];
		for (int i = 0; i < bounds.width(); i++) {
			destPoints[0] = bounds.left + i;
			destPoints[1] = bounds.top;
			matrix.mapPoints(destPoints);
			// The color of the column's top pixel fills the whole column.
			int color = colorAt(destPoints[0], destPoints[1], df, convertor, domainValue, ch);
			for (int j = 0; j < bounds.height(); j++) {
				bitmapBits[bounds.width()*j + i] = color;
			}
		}
	}

	private void fillRows(Rect bounds, int[] bitmapBits, Matrix matrix, ColorFunction df, ColorConverter convertor,
			float[] domainValue, ColorHolder ch) throws PDFException {
		float[] destPoints = new float[2];
		for (int j = 0; j < bounds.height(); j++) {
			destPoints[0] = bounds.left;
			destPoints[1] = bounds.top + j;
			matrix.mapPoints(destPoints);
			int color = colorAt(destPoints[0], destPoints[1], df, convertor, domainValue, ch);
			int offset = j * bounds.width();
			for (int i = 0; i < bounds.width(); i++) {
				bitmapBits[offset + i] = color;
			}
		}
	}
	
	@Override
	public void draw(Path shape, Canvas canvas, Matrix drawMatrix, Paint paint) {
		if(shape == null)
			return;
		// A stroke is filled as its outline path, so the gradient covers the stroked band rather
		// than the interior.
		if (paint != null && paint.getStyle() == Paint.Style.STROKE) {
			Path outline = new Path();
			paint.getFillPath(shape, outline);
			shape = outline;
		}

		int count = canvas.save();
		canvas.clipPath(shape);
		RectF b = new RectF();
		shape.computeBounds(b, false);
		fillArea(canvas, b, drawMatrix, paint);
		canvas.restoreToCount(count);
	}

	/** Fills the bounds of the shape, without clipping to it */
	@Override
	public void clip(Path shape, Canvas canvas, Matrix drawMatrix, Paint paint) {
		if(shape == null)
			return;

		RectF b = new RectF();
		shape.computeBounds(b, false);
		fillArea(canvas, b, drawMatrix, paint);
	}

	/**
	 * Fills an area given in the canvas's current space, one color per device pixel.
	 *
	 * @param drawMatrix  the CTM: current space to the page's default space
	 */
	private void fillArea(Canvas canvas, RectF area, Matrix drawMatrix, Paint paint) {
		Matrix toDevice = canvas.getMatrix();
		Matrix inverseDraw = new Matrix();
		// A null CTM leaves inverseDraw as identity; a singular CTM or shading matrix means
		// nothing is drawn.
		if (drawMatrix != null && !drawMatrix.invert(inverseDraw))
			return;
		// Shading space goes to default page space, then to the current space through the inverse
		// CTM, then to device pixels.
		Matrix shadingToDevice = new Matrix(shadingMatrix);
		shadingToDevice.postConcat(inverseDraw);
		shadingToDevice.postConcat(toDevice);
		Matrix inverse = new Matrix();
		if (!shadingToDevice.invert(inverse))
			return;

		RectF b = new RectF(area);
		toDevice.mapRect(b);
		int count = canvas.save();
		// With an identity matrix, the clip bounds and the bitmap coordinates are both in device
		// pixels.
		canvas.setMatrix(new Matrix());
		// Rounded outward so that partly covered pixels are filled.
		Rect bounds = new Rect((int) Math.floor(b.left), (int) Math.floor(b.top), (int) Math.ceil(b.right),
				(int) Math.ceil(b.bottom));
		if (bounds.intersect(canvas.getClipBounds())) {
			// an axis along a device row or column gives one color per column or row
			float[] c = new float[4];
			shadingToDevice.mapPoints(c, coords);
			// Endpoints within 0.01 pixel of each other in y count as a horizontal axis; the
			// vertical test runs only when the axis is not horizontal.
			boolean horizontal = Math.abs(c[1] - c[3]) < 0.01f;
			boolean vertical = !horizontal && Math.abs(c[0] - c[2]) < 0.01f;
			fillBitmap(canvas, bounds, paint, inverse, horizontal, vertical);
		}
		canvas.restoreToCount(count);
	}
}
