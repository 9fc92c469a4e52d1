package com.solvalio.viewer.views.annotcomps;

import android.content.Context;

/**
 * The component of a link; so far a type the viewer tests for.
 */
public abstract class LinkComponent extends AnnotComponent {

	public LinkComponent(Context context) {
		super(context);
	}
}
