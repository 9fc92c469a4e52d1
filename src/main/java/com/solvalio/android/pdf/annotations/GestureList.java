package com.solvalio.android.pdf.annotations;

/**
 * The gestures (paths) of an ink annotation, each a list of vertices.
 */
public interface GestureList {

	/** Appends a new empty gesture and returns it. */
	Vertices addGesture();

	/** Appends the passed gesture. */
	void appendGesture(Vertices gesture);

	/** Returns the gesture at the index. */
	Vertices getGesture(int index);

	/** Returns the number of gestures. */
	int getGestureCount();

	/** Returns true when a gesture was added or changed since the list was last saved. */
	boolean isModified();

	/** Marks the list changed or, with false, saved together with its gestures. */
	void setModified(boolean modified);
}
