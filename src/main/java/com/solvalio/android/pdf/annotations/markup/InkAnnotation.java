package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.GestureList;
import com.solvalio.android.pdf.annotations.Ink;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfValueUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Vector;

/**
 * This class represents an Ink annotation in the PDF document.
 * The Ink annotation represents a freehand "scribble" composed of one or more disjoint paths.
 */
public class InkAnnotation extends BaseAnnotation implements Ink {
	
	//gesture list
	private InkGestureList		gestureList	 			= new InkGestureList ();

	
	/*
	 * Creates a new Ink annotation
	 */
	public InkAnnotation (float pageHeight) {
		super (pageHeight);
	}
	
	
	public InkAnnotation (String name) {
		super (name);
	}
	
	
	/*
	 * Creates an ink annotation from the passed parameters
	 */
	public InkAnnotation (String id, Vector gesture) {
		super (id);
		
		//add paths from the passed gesture
		if (gesture != null && gesture.size() > 0) {
			for (int i = 0; i < gesture.size(); ++i) {
				gestureList.appendGesture (new VertexList ((Vector)gesture.get(i)));
			}
		}
		// fillDictionary writes InkList only while the list is flagged modified, so gestures
		// passed in here are not written out until a later change sets the flag.
		gestureList.setModified (false);
		
		//calculate the rectangle
		revalidateRectangle ();
	}
	
	
	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.annotations.Ink#addGesture()
	 */
	@Override
	public Vertices addGesture () {
		return gestureList.addGesture ();
	}
	
	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.annotations.Ink#addPolyline()
	 */
	@Override
	public Vertices addPolyline () {
		// Polylines and gestures are the same list here.
		return addGesture ();
	}
	
	
	/**
	 * Fills selected dictionary with parsed values if the annotation has been modified
	 */
	@Override
	public void fillDictionary (PdfDictionary dictionary) throws PDFException {
		
		//call parent
		super.fillDictionary (dictionary);
		
		//if the gesture is modified
		if (gestureList.isModified ()) {
			
			//create the ink list
			PdfArray inkList = new PdfArray ();
			
			//go through the gestures
 			for (int i = 0; i < gestureList.getGestureCount(); ++i) {
				PdfArray gesture = new PdfArray ();
				
				Vertices path = gestureList.getGesture(i);
				for (int j = 0; j < path.getVertexCount(); ++j) {
					PointF vertex = path.getVertex (j);
 					gesture.add (new PdfNumber (vertex.x));
 					// PDF ink coordinates grow upward from the page bottom while vertices are kept
 					// measured from the top, so y is flipped; with pageHeight 792, a vertex at y
 					// 100 is written as 692.
 					gesture.add (new PdfNumber (pageHeight - vertex.y));
				}
				
 				inkList.add (gesture);
			}
			
 			this.dictionary.put ("InkList", inkList);
 			
			//mark the gestures as saved
			gestureList.setModified (false);		
		}
	}
	
	
	/**
	 * Draws the drawing of the ink annotation
	 */
	@Override
	public void drawGestures (PageContentWriter pwriter, ContentPainter cpainter) {
		
		//check that the annotation is visible
		if (!isVisible()) {
			return;
		}
		
		//no gestures to draw
		if (gestureList.getGestureCount () <= 0) {
			return;
		}
		
		//create the paint
		PDFPaint paint = createStrokePaint ();
		// Stroke style keeps the open scribble paths from being filled.
		paint.setStyle (PDFPaint.Style.STROKE);
		
		//get the low points
		float l = bounds.left;
		float t = bounds.top;
		
		//draw the gestures
		for (int i = 0; i < gestureList.getGestureCount(); ++i) {
			
			//create the path for the paint
			PDFPath path = new PDFPath (getRectangle().height ());
			
			//get the coordinates of the gesture
			Vertices gesture = gestureList.getGesture (i);
			
			//add the coordinates to the path
			if (gesture.getVertexCount() > 0) {
				PointF point = gesture.getVertex(0);
				// Vertices are made relative to the bounds' top-left corner, so the path sits in
				// the annotation's own space; with bounds.left 50, x 70 becomes 20.
				path.moveTo (point.x - l, point.y - t);
				
				for (int j = 1; j < gesture.getVertexCount(); ++j) {
					point = gesture.getVertex(j);
					path.lineTo (point.x - l, point.y - t);
				}
				
				//draw the path
				pwriter.fillBytes (path.getBytes(), paint);
			}
		}
	}
	
	/*
	 * Reads the gestures from the dictionary
	 */
	@Override
	protected void readFromDictionary (PdfDictionary dictionary, PageContext context, PageResources resources,
			Destinations destinations, float pageHeight) throws PDFException {
		
		//extract the path list
		PdfArray gestures = (PdfArray)dictionary.get ("InkList");
		
		//create a new path list
		gestureList = new InkGestureList ();
		
		//read the gestures
		if (gestures != null) {
			
			//go through the gesture elements
			for (int i = 0; i < gestures.size(); ++i) {

				// Each InkList element is expected to be an array, since it is cast without a
				// check.
				PdfArray path = (PdfArray)gestures.get (i);
				
				//populate this gesture
				Vertices gesture = new VertexList ();
				for (int j = 0; j < path.size(); j += 2) {
					// Each InkList entry holds alternating x and y numbers, read two at a time,
					// and y is flipped back to top-down, so a stored 692 on a 792 page becomes
					// 100.
					gesture.addVertex (PdfUtil.toFloat(path.get(j)),
							pageHeight - PdfUtil.toFloat(path.get(j + 1)));
				}
				// Freshly read gestures start unmodified, so saving an untouched annotation does
				// not rewrite its InkList.
				gesture.setModified (false);
				
				//add the gesture to this path list
				gestureList.appendGesture (gesture);
			}
		}
			
		//keep track of the freshly read gestures
		gestureList.setModified (false);

		//let the parent read the remaining entries
		super.readFromDictionary (dictionary, context, resources, destinations, pageHeight);	
	}
	
	/**
	 * Applies the passed value as the stroke width when it differs from the current one and marks the gestures as modified
	 */
	public void setStrokeWidth (float lineWidth) throws PDFException {
		
		//if the passed value differs from the stroke width
		if (lineWidth != getBorderWidth ()) {
			// setBorderWidth also recomputes the bounds, because the border width pads the
			// rectangle.
			setBorderWidth (lineWidth);
			
			//set the gesture as modified
			gestureList.setModified (true);
		}
	}

	/* 
	 * Create a Picture representing this annotation
	 */
	@Override
	public Picture getDrawingPicture () {
		// The picture is recorded once and then reused; later gesture changes show only after
		// drawingPicture is cleared.
		if (drawingPicture == null) {

			drawingPicture = new Picture();
			
			//create a new canvas for the picture
			Canvas canvas = drawingPicture.beginRecording((int)getRectangle().width(), (int)getRectangle().height());
			
			//copy paths into a graphics path
			Path path = new Path ();
			
			//add gestures to the path
			if (gestureList.getGestureCount() > 0) {
				
				//get the low points
				float l = bounds.left;
				float t = bounds.top;
				
				//draw the gestures
				for (int i = 0; i < gestureList.getGestureCount(); ++i) {
					
					//get the coordinates of the gesture
					Vertices gesture = gestureList.getGesture (i);
					
					//add the coordinates to the path
					if (gesture.getVertexCount() > 0) {
						PointF point = gesture.getVertex (0);
						// All gestures share one Path, and each moveTo starts a separate subpath,
						// so they stay disjoint.
						path.moveTo (point.x - l, point.y - t);
						
						for (int j = 1; j < gesture.getVertexCount(); ++j) {
							point = gesture.getVertex (j);
							path.lineTo (point.x - l, point.y - t);
						}
					}
				}	
			}
			
			//create paint
			Paint paint = buildPaint();
			paint.setAntiAlias (true);
			paint.setStyle (Paint.Style.STROKE);
			paint.setColor (getColor());
						
			//draw paths
			if (isVisible()) {
				// A hidden annotation still gets an empty recorded picture, so callers never
				// receive null.
				canvas.drawPath(path, paint);
			}
			drawingPicture.endRecording();
		}
		
		return drawingPicture;		
	}


	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.annotations.Ink#getGestures()
	 */
	@Override
	public GestureList getGestures() {
		return gestureList;
	}


	@Override
	public GestureList getPolylines() {
		return gestureList;
	}


	@Override
	public String getSubtype() {
		return "Ink";
	}


	@Override
	public String getToolName() {
		return "Pencil";
	}

	
	/*
	 * Returns whether the IT entry of this annotation is F
	 */
	public boolean isFormInk () {
		
		// Only the name F counts as form ink, and a failed lookup is treated as false.
		try {
			PdfName it = ((PdfName)dictionary.get ("IT"));
			if (it != null && it.getName().equals ("F")) {
				return true;
			}
		}
		catch (PDFException pdfe) {}
		
		return false;
	}
	
	
	/*
	 * Sets the IT entry of this annotation to F
	 */
	public void markAsFormInk () {
		dictionary.put ("IT", new PdfName ("F"));
	}


	@Override
	public void revalidateRectangle() {

		// get the bounds of the path
		float l = 0;
		float r = 0;
		float b = 0;
		float t = 0;
		
		// Field initializers run after the superclass constructor, so gestureList is still null if
		// this override is reached during that construction.
		if (gestureList != null) {

			// The extremes are seeded from the first vertex of the first gesture, so the box is
			// not stretched toward the origin by the zero defaults.
			if (gestureList.getGestureCount() > 0) {
				Vertices gesture = gestureList.getGesture (0);
				if (gesture.getVertexCount() > 0) {
					PointF point = gesture.getVertex (0);
					l = point.x;
					r = point.x;
					b = point.y;
					t = point.y;
				}
				
				for (int i = 0; i < gestureList.getGestureCount(); ++i) {
					gesture = gestureList.getGesture (i);
					for (int j = 0; j < gesture.getVertexCount(); ++j) {
						PointF point = gesture.getVertex (j);
						l = Math.min (l, point.x);
						b = Math.min (b, point.y);
						r = Math.max (r, point.x);
						t = Math.max (t, point.y);
					}
				}
			}
			
			// set bounds accounting for border width
			bounds.set (l - getBorderWidth(), b - getBorderWidth(), r + getBorderWidth(), t + getBorderWidth());

			// Rect is stored in PDF coordinates, flipped against pageHeight like the ink points.
			if (dictionary != null) {
				dictionary.put ("Rect", PdfValueUtils.flippedRectToPdfArray(bounds, pageHeight));
			}
			refreshAppearance();
		}
	}
	
	@Override
	public void setBorderWidth(float borderWidth) {
		super.setBorderWidth(borderWidth);
		
		revalidateRectangle();
	}

	/*
	 * Moves the bounding rectangle and updates the points
	 */
	@Override
	public void setRectangle(RectF rectangle) {
		
		// Points are mapped from the old bounds into the new rectangle; with old left 10, width
		// 100 and new left 20, width 200, x 60 becomes (60 - 10) * 2 + 20 = 120.
		float dx = rectangle.left - bounds.left;
		float dy = rectangle.top - bounds.top;
		float sx = rectangle.width() / bounds.width();
		float sy = rectangle.height() / bounds.height();

		// An unchanged rectangle leaves the points and the modified flag untouched.
		if (dx != 0 || dy != 0 || sx != 1 || sy != 1) {

			// move selected points and update points
			for (int i = 0; i < gestureList.getGestureCount(); ++i) {
				Vertices gesture = gestureList.getGesture (i);
				if (gesture.getVertexCount() > 0) {

					// scale coordinates
					for (int j = 0; j < gesture.getVertexCount(); ++j) {
						PointF point = gesture.getVertex (j);

						float x1 = (point.x - bounds.left) * sx;
						float y1 = (point.y - bounds.top) * sy;

						// set new coordinates
						point.set (x1 + rectangle.left, y1 + rectangle.top);
					}
				}
			}

			// recalculate path and bounds
			gestureList.setModified (true);
		}
		
		// The points must be mapped before this call, because the mapping above reads the old
		// bounds.
		super.setRectangle (rectangle);
	}
	

	/*
	 * Shifts the bounding rectangle
	 */
	@Override
	public void shiftRectangle(float dx, float dy) {
		
		super.shiftRectangle (dx, dy);

		if (gestureList.getGestureCount() > 0) {
			for (int i = 0; i < gestureList.getGestureCount(); ++i) {
				Vertices gesture = gestureList.getGesture (i);
				for (int j = 0; j < gesture.getVertexCount(); ++j) {
					PointF dragPoint = gesture.getVertex(j);
					PointF newPoint = new PointF (dragPoint.x + dx, dragPoint.y + dy);
				}
			}
		}
	}

}
