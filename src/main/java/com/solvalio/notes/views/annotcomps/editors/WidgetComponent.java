package com.solvalio.notes.views.annotcomps.editors;


import com.solvalio.android.pdf.annotations.markup.FormWidget;
import com.solvalio.android.pdf.annotations.markup.Annotation2;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The component of a form field's widget; so far what the viewer calls.
 */
public abstract class WidgetComponent extends AnnotComponent {

	public WidgetComponent(Annotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	public abstract FormWidget getWidget();
}
