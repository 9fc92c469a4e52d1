/*
 * Stands in for an image that could not be decoded and draws a red outlined box with both
 * diagonals across the width and height it was built with. It exposes no drawer, mask, decode
 * array or colour space. Its ImageSource size getters return zero even though the box uses the
 * constructor's dimensions.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;
import com.solvalio.android.pdfViewer.view.PlaceholderCanvas;

public class ErrorImage extends ImageSource {

	int width;
	int height;

	public ErrorImage(int width, int height){
		this.width = width;
		this.height = height;
	}

	@Override
	public ImageDrawer getSource() throws PDFException {
		// No decoded data exists, so no drawer is returned.
		return null;
	}

	@Override
	public void paint(Canvas canvas, Paint paint) {
		// draw rectangle.
		Rect box = new Rect(0, 0, width, height);
		// A new Paint is created so the caller's paint is not changed. The stroke width of 25 is
		// in the canvas's current units.
		Paint boxPaint = new Paint();
		boxPaint.setColor(Color.RED);
		boxPaint.setStyle(Paint.Style.STROKE);
		boxPaint.setStrokeWidth(25);
		canvas.drawRect(box, boxPaint);
		canvas.drawLine(box.left, box.top, box.right, box.bottom, boxPaint);
		canvas.drawLine(box.left, box.bottom, box.right, box.top, boxPaint);
	}
	
	/**
	 * Draws the same marker as paint while holding this object's lock.
	 */
	public synchronized void drawError(Canvas canvas, PlaceholderCanvas parent){
		// draw rectangle.
		Rect box = new Rect(0, 0, width, height);
		Paint boxPaint = new Paint();
		boxPaint.setColor(Color.RED);
		boxPaint.setStyle(Paint.Style.STROKE);
		boxPaint.setStrokeWidth(25);
		canvas.drawRect(box, boxPaint);
		canvas.drawLine(box.left, box.top, box.right, box.bottom, boxPaint);
		canvas.drawLine(box.left, box.bottom, box.right, box.top, boxPaint);
	}
	@Override
	public AttachedMask getMask() {
		return null;
	}

	@Override
	public double[] getDecode() {
		return null;
	}

	@Override
	public ColorSpace getColorSpace() {
		return null;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

}
