package com.solvalio.android.pdf.annotations.actions;

import java.util.Hashtable;

/**
 * An annotation's normal appearance: one form (a CustomRenderer), or a form per appearance state.
 */
public class AppearanceHolder {
	private Object renderer;
	/**
	 * Keyed by appearance state name. AnnotationImpl draws the entry named by /AS when renderer is
	 * not a CustomRenderer.
	 */
	private Hashtable<String, Object> states;

	public AppearanceHolder(Object renderer, Hashtable<String, Object> states) {
		this.renderer = renderer;
		this.states = states;
	}

	public Object getRenderer() {
		return renderer;
	}

	public Object getStates() {
		return states;
	}
}
