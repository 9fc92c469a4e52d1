/*
 * Draws an ellipse annotation that fills its rectangle, inset by half the border width. The same
 * four-curve outline is built twice: once as PDF content through the page content writer, and once
 * as an Android Path. The Path is recorded into a Picture that is cached in drawingPicture and
 * reused until that field is reset. The subtype and display type are always "Circle".
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;

import com.solvalio.android.pdf.annotations.Circle;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;

public class CircleAnnotation extends BaseAnnotation implements Circle {

	public CircleAnnotation(float pageHeight) {
		super(pageHeight);
	}

	public CircleAnnotation(String name) {
		super(name);
		setSubtype("Circle");
	}

	@Override
	protected void renderContent(PageContentWriter contentWriter, ContentPainter painter) {
		PDFPaint color = getPdfPaint();
		float lineWidth = getBorderWidth() / 2f;
		float x = getRectangle().width();
		float y = getRectangle().height();

		// Bezier control point offsets approximating a quarter ellipse
		float cpx = (float) (0.5522847498 * x / 2d);
		// 0.5522847498 is the usual factor for approximating a quarter ellipse with one cubic
		// curve, applied to the half-axis; a 100-unit width gives cpx = 0.5522847498 * 50 ≈ 27.6.
		float cpy = (float) (0.5522847498 * y / 2d);
		float halfX = x / 2f;
		float halfY = y / 2f;
		// The outline starts at the middle of the left edge, inset by half the border width so the
		// stroke stays inside the rectangle. It then goes round through the middles of the other
		// three edges and back to the start.
		contentWriter.moveTo(lineWidth, halfY);
		contentWriter.curveTo(lineWidth, halfY - cpy + lineWidth, halfX - cpx, lineWidth, halfX, lineWidth);
		contentWriter.curveTo(halfX + cpx, lineWidth, x - lineWidth, halfY - cpy, x - lineWidth, halfY);
		contentWriter.curveTo(x - lineWidth, halfY + cpy, halfX + cpx, y - lineWidth, halfX, y - lineWidth);
		contentWriter.curveTo(halfX - cpx, y - lineWidth, lineWidth, halfY + cpy, lineWidth, halfY);
		contentWriter.paintShape(color);
	}

	@Override
	public Picture getDrawingPicture() {
		// The outline is built and recorded only on the first call; later calls return the cached
		// Picture until drawingPicture is set back to null.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			float lineWidth = getBorderWidth() / 2f;
			float x = getRectangle().width();
			float y = getRectangle().height();

			float cpx = (float) (0.5522847498 * x / 2d);
			float cpy = (float) (0.5522847498 * y / 2d);
			float halfX = x / 2f;
			float halfY = y / 2f;
			Path path = new Path();
			path.moveTo(lineWidth, halfY);
			path.cubicTo(lineWidth, halfY - cpy + lineWidth, halfX - cpx, lineWidth, halfX, lineWidth);
			path.cubicTo(halfX + cpx, lineWidth, x - lineWidth, halfY - cpy, x - lineWidth, halfY);
			path.cubicTo(x - lineWidth, halfY + cpy, halfX + cpx, y - lineWidth, halfX, y - lineWidth);
			path.cubicTo(halfX - cpx, y - lineWidth, lineWidth, halfY + cpy, lineWidth, halfY);

			// The recording size is truncated to whole pixels, so a 10.7 by 5.9 rectangle records
			// at 10 by 5.
			Canvas picCanvas = drawingPicture.beginRecording((int) x, (int) y);
			drawShape(picCanvas, path, true);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public String getSubtype() {
		return "Circle";
	}

	@Override
	public String getDisplayType() {
		return "Circle";
	}

	public AnnotationImpl copy() {
		// The copy starts with a page height of zero and is then filled from this annotation by
		// copyInto.
		AnnotationImpl newAnnot = new CircleAnnotation(0f);
		copyInto(newAnnot);
		return newAnnot;
	}
}
