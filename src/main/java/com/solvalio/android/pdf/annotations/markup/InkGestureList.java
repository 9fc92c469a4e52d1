package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.annotations.GestureList;
import com.solvalio.android.pdf.annotations.Vertices;

import java.util.Vector;

/**
 * The gestures of an ink annotation, kept in a vector.
 */
public class InkGestureList implements GestureList {
	/**
	 * Gestures keep the order in which they were appended.
	 */
	private final Vector<Vertices> gestures = new Vector<Vertices>();
	private boolean modified;

	@Override
	public Vertices addGesture() {
		// A new gesture is a VertexList, and adding it marks the list modified.
		Vertices gesture = new VertexList();
		appendGesture(gesture);
		return gesture;
	}

	@Override
	public void appendGesture(Vertices gesture) {
		gestures.add(gesture);
		modified = true;
	}

	@Override
	public Vertices getGesture(int index) {
		// An index out of range throws from Vector.get.
		return gestures.get(index);
	}

	@Override
	public int getGestureCount() {
		return gestures.size();
	}

	/** Returns true when the list or one of its gestures changed since it was last saved. */
	@Override
	public boolean isModified() {
		if (modified)
			return true;
		for (Vertices gesture : gestures)
			if (gesture.isModified())
				return true;
		return false;
	}

	/** Marks the list changed or, with false, saved together with its gestures. */
	@Override
	public void setModified(boolean modified) {
		// Passing true leaves the gestures' own flags as they are. Passing false clears every
		// flag.
		this.modified = modified;
		if (!modified)
			for (Vertices gesture : gestures)
				gesture.setModified(false);
	}
}
