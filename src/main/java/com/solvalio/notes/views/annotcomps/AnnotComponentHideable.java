package com.solvalio.notes.views.annotcomps;


import com.solvalio.android.pdf.annotations.markup.Annotation2;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A component with a context dialog; so far a type the viewer tests for.
 */
public abstract class AnnotComponentHideable extends AnnotComponent {

	public AnnotComponentHideable(Annotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
}
