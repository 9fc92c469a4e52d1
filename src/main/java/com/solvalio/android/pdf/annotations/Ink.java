package com.solvalio.android.pdf.annotations;

/**
 * An Ink annotation: freehand gestures.
 */
public interface Ink extends Annotation {

	/** Appends a new empty gesture and returns it. */
	Vertices addGesture();

	/** Appends a new empty polyline (a gesture) and returns it. */
	Vertices addPolyline();

	/** Returns the gestures. */
	GestureList getGestures();

	/** Returns the polylines, which are the gestures. */
	GestureList getPolylines();
}
