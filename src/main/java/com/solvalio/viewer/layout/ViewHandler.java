package com.solvalio.viewer.layout;

/**
 * The viewer's controller. So far only what the rendering code's ViewerUtils calls; the viewer's issue completes it.
 */
public class ViewHandler {
	private float scale = 1;

	public float getScale() {
		return scale;
	}
}
