package com.solvalio.android.pdf.annotations;

/**
 * A Polygon annotation, plain, cloudy or measuring an area.
 */
public interface Polygon extends Annotation {

	/** Returns the intent (PolygonCloud, PolygonDimension), or null. */
	String getIntent();

	/** Returns the vertices. */
	Vertices getVertices();

	/** Returns true when the polygon measures an area (intent PolygonDimension). */
	boolean isIntentDimension();

	/** Sets the border effect: its style (S or C) and intensity. */
	void setBorderEffect(String style, int intensity);
}
