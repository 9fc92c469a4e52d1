package com.solvalio.notes.views.annotcomps;

import android.content.Context;

import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A component with a context dialog; so far a type the viewer tests for.
 */
public abstract class AnnotComponentHideable extends AnnotComponent {

	public AnnotComponentHideable(Context context) {
		super(context);
	}
}
