package com.solvalio.notes.views.annotcomps.editors;

import android.content.Context;

import com.solvalio.android.pdf.annotations.markup.FormWidget;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The component of a form field's widget; so far what the viewer calls.
 */
public abstract class WidgetComponent extends AnnotComponent {

	public WidgetComponent(Context context) {
		super(context);
	}

	public abstract FormWidget getWidget();
}
