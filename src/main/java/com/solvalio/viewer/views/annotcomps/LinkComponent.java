/*
 * Gives a link annotation's component its tap behaviour: a single tap passes the link's actions to
 * the viewer and shows an error toast if reading them fails. Double taps and presses do nothing.
 */
package com.solvalio.viewer.views.annotcomps;

import android.view.MotionEvent;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The component of a link: a tap on it runs the link's actions.
 */
public class LinkComponent extends AnnotComponent {

	public LinkComponent(AnnotationImpl annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e) {
		try {
			// A link without actions ignores the tap.
			if (m_Annot.getActions(m_Annot.getPage()) != null) {
				getViewer().handleActions(m_Annot.getActions(m_Annot.getPage()));
			}
		} catch (PDFException pdfe) {
			ViewerUtils.showErrorToast(getViewer().getActivity(), pdfe);
		}
	}

	@Override
	public void doubleTap(MotionEvent e) {
	}

	@Override
	public void pressed(MotionEvent e) {
	}
}
