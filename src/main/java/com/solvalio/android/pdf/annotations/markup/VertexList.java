package com.solvalio.android.pdf.annotations.markup;

import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.Vertices;

import java.util.Vector;

/**
 * Vertices kept in a vector.
 */
public class VertexList implements Vertices {
	private final Vector<PointF> vertices;
	private boolean modified;

	/** An empty list, not modified. */
	public VertexList() {
		vertices = new Vector<PointF>();
	}

	/** A list of the passed points (the points themselves, in a vector of its own), modified unless empty. */
	public VertexList(Vector<PointF> points) {
		vertices = new Vector<PointF>(points);
		modified = !points.isEmpty();
	}

	@Override
	public PointF getVertex(int index) {
		// An index out of range throws ArrayIndexOutOfBoundsException.
		return vertices.get(index);
	}

	@Override
	public int getVertexCount() {
		return vertices.size();
	}

	@Override
	public void addVertex(float x, float y) {
		// Every added point marks the list modified; only setModified clears the flag.
		vertices.add(new PointF(x, y));
		modified = true;
	}

	@Override
	public boolean isModified() {
		return modified;
	}

	@Override
	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
