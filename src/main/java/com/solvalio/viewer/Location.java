package com.solvalio.viewer;

/**
 * Where the toolbar stands in the viewer.
 */
public enum Location {
	/**
	 * Passed to setToolbarLocation and to the toolbar's constructor.
	 */
	TOP, BOTTOM, LEFT, RIGHT
}
