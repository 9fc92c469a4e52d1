package com.solvalio.android.pdf.annotations;

import android.graphics.PointF;

import java.util.Vector;

/**
 * A text markup annotation: highlight, underline, squiggly or strikeout over quads of text.
 */
public interface MarkUpText extends Annotation {

	/** Returns the intent, or null. */
	String getIntent();

	/** Returns 0 for highlight, 1 underline, 2 squiggly, 3 strikeout. */
	int getMarkupType();

	/** Returns the quads, each an array of four points. */
	Vector<PointF[]> getQuadList();

	/** Sets the quads, each an array of four points. */
	void setQuadList(Vector<PointF[]> quads);

	/** Sets the rectangle to hold the quads. */
	void setRectangleFromQuads();

	/** Returns the label of the markup type, e.g. Highlight Text. */
	String getTypeLabel();

	/** Sets the subtype (Highlight, Underline, Squiggly, StrikeOut) and with it the markup type. */
	void setSubtype(String subtype);
}
