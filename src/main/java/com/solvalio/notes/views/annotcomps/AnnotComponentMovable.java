package com.solvalio.notes.views.annotcomps;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.markup.Annotation2;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A component that can be dragged; so far what the viewer calls.
 */
public abstract class AnnotComponentMovable extends AnnotComponent {

	public AnnotComponentMovable(Annotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	public abstract void dragged(MotionEvent e);

	public abstract void released(MotionEvent e);
}
