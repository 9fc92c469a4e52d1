package com.solvalio.android.pdf.annotations;

/**
 * A Caret annotation: a ^ that marks where text goes in.
 */
public interface Caret extends Annotation {

	/** Returns the intent (e.g. Replace), or an empty string. */
	String getIntent();

	/** Returns the width of the caret. */
	int getWidth();

	/** Sets the width of the caret and resizes the annotation to it. */
	void setWidth(int width);
}
