/*
 * Handles a tap on a check box or radio button widget by setting its field's value. A widget that
 * is not showing its on-value is switched on, a check box that is already on is set to "Off", and
 * a radio button that is already on stays as it is. PDF errors are shown as a toast.
 */
package com.solvalio.notes.views.annotcomps.editors;

import android.graphics.Rect;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.android.pdf.annotations.markup.CheckBoxWidget;
import com.solvalio.android.pdf.annotations.markup.RadioButtonWidget;
import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdf.form.fields.CheckBoxBase;
import com.solvalio.android.pdf.form.fields.RadioGroupField;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

public class ToggleEditor extends WidgetComponent {

	public ToggleEditor(AnnotationImpl annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	/**
	 * Maps the widget's PDF rectangle to screen space, grows it by BUFFER on every side, offsets
	 * it by the page view's top, and truncates it to integer pixels.
	 */
	private Rect getScreenBounds(AnnotationImpl annot) {

		RectF r = new RectF(annot.getRectangle());
		convPdfToScreen(r);
		r.set(r.left - BUFFER, r.top - BUFFER, r.right + BUFFER, r.bottom + BUFFER);
		r.offset(0, getPageView().getTop());

		return new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
	}

	private void setFieldValue(String state) {

		try {
			// Only check box and radio button widgets are written; any other widget type is left
			// unchanged.
			if (m_Annot instanceof CheckBoxWidget) {
				((CheckBoxBase) getCheckAnnot().getField()).setValue(state);
			} else if (m_Annot instanceof RadioButtonWidget) {
				((RadioGroupField) getCheckAnnot().getField()).setValue(state);
			}
		} catch (PDFException e) {
			ViewerUtils.showErrorToast(getViewer().getActivity(), e);
		}
	}

	private WidgetAnnotation getCheckAnnot() {
		return (WidgetAnnotation) m_Annot;
	}

	@Override
	protected void showEditor() {

		// Check to see if we need to toggle the appearance stream
		if (getCheckAnnot() != null) {
			String state = getCheckAnnot().getOnValue();

			if (!getCheckAnnot().getAppearanceState().equals(state)) {
				setFieldValue(state);

			} else if (m_Annot instanceof CheckBoxWidget){
				setFieldValue("Off");
			}
		}
	}
}
