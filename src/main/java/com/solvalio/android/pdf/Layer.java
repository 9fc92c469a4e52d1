package com.solvalio.android.pdf;

/**
 * An optional content group (layer) that the user can show or hide.
 */
public interface Layer {

	/**
	 * @return The name shown to the user.
	 */
	String getName();

	/**
	 * @return True when the layer's content is drawn.
	 */
	boolean isVisible();

	/**
	 * Shows or hides the layer.
	 */
	void setVisible(boolean visible);
}
