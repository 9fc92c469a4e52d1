package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A selected annotation of the notes view: it moves, and a long press on it opens its context dialog.
 */
public class AnnotComponentHideable extends AnnotComponentMovable {

	public AnnotComponentHideable(AnnotationImpl annot, PDFPageView pageView) {
		// All its behaviour is inherited from AnnotComponentMovable.
		super(annot, pageView);
	}
}
