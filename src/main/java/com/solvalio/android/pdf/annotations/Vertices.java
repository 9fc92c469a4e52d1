package com.solvalio.android.pdf.annotations;

import android.graphics.PointF;

/**
 * The points of a polygon or of one ink gesture, in page coordinates with y going down.
 */
public interface Vertices {

	/** Returns the vertex itself, so moving the point moves the vertex. */
	PointF getVertex(int index);

	/** Returns the number of vertices. */
	int getVertexCount();

	/** Appends a vertex and marks the list modified. */
	void addVertex(float x, float y);

	/** Returns true when the vertices changed since they were last saved. */
	boolean isModified();

	/** Marks the vertices changed or saved. */
	void setModified(boolean modified);
}
