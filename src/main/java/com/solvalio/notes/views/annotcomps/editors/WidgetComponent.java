package com.solvalio.notes.views.annotcomps.editors;


import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.markup.FormWidget;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The component of a form field's widget: a tap opens the field's editor, unless the document forbids filling
 * its fields, which the user is told.
 */
public abstract class WidgetComponent extends AnnotComponent {

	public WidgetComponent(AnnotationImpl annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	public FormWidget getWidget() {
		return (FormWidget) m_Annot;
	}

	protected abstract void showEditor();

	@Override
	public void singleTap(MotionEvent e) {
		// The document's fill permission is checked before the widget's own editable flag, and
		// only the permission failure warns the user.
		if (!ViewerUtils.canFillFormFields(m_Annot.getPage().getDocument())) {
			ViewerUtils.warnFieldsLocked(getViewer().getActivity());
			return;
		}
		if (getWidget().isEditable()) {
			showEditor();
		}
	}

	@Override
	public void doubleTap(MotionEvent e) {
		// A double tap acts as a single tap.
		singleTap(e);
	}

	@Override
	public void pressed(MotionEvent e) {
	}
}
