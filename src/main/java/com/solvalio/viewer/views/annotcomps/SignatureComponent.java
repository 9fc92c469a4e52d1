package com.solvalio.viewer.views.annotcomps;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.android.pdf.annotations.markup.SignatureWidget;
import com.solvalio.android.pdf.form.fields.SignatureFormField;
import com.solvalio.notes.dialogs.signature.SignatureStatusDialog;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The component of a signature field's widget: a tap on a signed field shows how its signature was found.
 */
public class SignatureComponent extends AnnotComponent {

	public SignatureComponent(AnnotationImpl annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e) {
		// Throws ClassCastException unless the annotation is a SignatureWidget whose field is a
		// SignatureFormField.
		SignatureFormField field = (SignatureFormField) ((SignatureWidget) m_Annot).getField();
		// A tap on an unsigned field does nothing.
		if (field.hasBeenSigned()) {
			new SignatureStatusDialog(getViewer().getActivity(), field).show();
		}
	}

	@Override
	public void doubleTap(MotionEvent e) {
	}

	@Override
	public void pressed(MotionEvent e) {
	}
}
