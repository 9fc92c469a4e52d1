package com.solvalio.android.pdf.annotations;

import android.graphics.RectF;

/**
 * A rubber stamp annotation: a named stamp or an image.
 */
public interface RubberStamp extends Annotation {

	/** Sets the rectangle, in page coordinates with y going down. */
	void setRectangle(RectF rectangle);

	/** Returns the rotation in degrees clockwise. */
	int getRotation();

	/** Sets the rotation in degrees clockwise. */
	void setRotation(int rotation);

	/** Returns the name of the stamp (e.g. SBApproved), or null. */
	String getStampName();

	/** Sets the name of the stamp, or removes it with null. */
	void setStampName(String name);
}
