/*
 * Lets the user place an image from a fixed file path onto a PDF page as a rubber stamp
 * annotation. onCreate decodes the bitmap and adds a button to the notes view toolbar, and that
 * button starts an ImageStampTool only if the bitmap decoded. In the tool, initAnnot builds the
 * stamp centered on the touch, dragged shifts its rectangle by the pointer's movement in page
 * coordinates, and finishDrawing asks the notes view to redraw the page's cached annotations.
 */
package com.solvalio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.AnnotationFactory;
import com.solvalio.android.pdf.annotations.RubberStamp;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;

public class ImageStampActivity extends Activity implements View.OnClickListener {
	Button mStampButton;

	QPDFNotesView mNotesView;
	/**
	 * Null when decoding fails, and onClick checks this before starting the tool.
	 */
	Bitmap mStampImage;

	class ImageStampTool extends AnnotDrawingTool {

		private Matrix stampMatrix = new Matrix();
		/**
		 * Previous pointer position in page coordinates, which initAnnot sets, so dragged needs
		 * initAnnot to have run first.
		 */
		private PointF lastPoint;
		
		public ImageStampTool(Context context) {
			super(context);
		}

		/*
		 * Moves the stamp by the distance the pointer travelled since the last event.
		 */
		@Override
		public void dragged(MotionEvent ev) {
			PointF ptPage = convScreenToPdf(ev.getX(), ev.getY());
			// Example: with lastPoint at (200,300) and the pointer at (210,295), the rectangle
			// shifts by (10,-5).
			float deltaX = ptPage.x - lastPoint.x;
			float deltaY = ptPage.y - lastPoint.y;
			lastPoint = ptPage;
			
			RectF ptRect = m_Annot.getRectangle();
			ptRect.offset(deltaX, deltaY);
			m_Annot.setRectangle(ptRect);

			requestLayout();
			postInvalidate();
		}

		/**
		 * Redraws the cached annotations of the page so the placed stamp shows on the screen.
		 */
		@Override
		protected void finishDrawing() {
			super.finishDrawing();
			mNotesView.redrawCachedAnnots(getPageView());
		}

		/*
		 * Creates a rubber stamp from the image, centered on the touched point.
		 */
		@Override
		protected Annotation initAnnot(PointF ptPage) {
			RubberStamp rsParam;
			
			PointF p = convScreenToPdf(ptPage);
			
			rsParam = AnnotationFactory.createRubberStamp(mStampImage);
			// Half sizes use integer division, so a 100x60 image at (200,300) gives
			// (150,270,250,330), and a 101-pixel width still spans only 100 units.
			rsParam.setRectangle(new RectF(p.x - mStampImage.getWidth() / 2, p.y - mStampImage.getHeight() / 2, 
										   p.x + mStampImage.getWidth() / 2, p.y + mStampImage.getHeight() / 2));
			
			lastPoint = new PointF(rsParam.getRectangle().centerX(), rsParam.getRectangle().centerY());
			// onDraw draws the bitmap through this matrix, scaled by the viewer's current zoom.
			stampMatrix.preScale(getViewer().getCurrentScale(), getViewer().getCurrentScale());
			return rsParam;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			
			canvas.drawBitmap(mStampImage, stampMatrix, null);
		}

		@Override
		public boolean supportsFillColor() {
			return false;
		}
		
	}
	
	@Override
	public void onClick(View v) {
		if (v == mStampButton && mStampImage == null) {
			Toast.makeText(this, "No image at /sdcard/stamp.png", Toast.LENGTH_SHORT).show();
		} else if (v == mStampButton) {
			mNotesView.startDrawingTool(new ImageStampTool(this));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BitmapFactory returns null here if the file is absent or cannot be decoded.
		mStampImage = BitmapFactory.decodeFile("/sdcard/stamp.png");
		
		mStampButton = new Button(this);
		mStampButton.setText("Image");
		mStampButton.setOnClickListener(this);

		mNotesView = new QPDFNotesView(this);
		mNotesView.setActivity(this);
		mNotesView.getToolbar().addView(mStampButton);
		
		setContentView(mNotesView);
	}

}
