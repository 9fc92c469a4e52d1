/*
 * Toggles a check box widget between its on-value and "Off" when its editor opens, keeping the
 * widget's appearance state and its form field's value in step, and shows any PDF error as a
 * toast.
 */
package com.solvalio.notes.views.annotcomps.editors;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.android.pdf.annotations.markup.CheckBoxWidget;
import com.solvalio.android.pdf.form.fields.CheckBoxBase;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

public class CheckBoxEditor extends WidgetComponent {

	public CheckBoxEditor(AnnotationImpl annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	protected void showEditor() {

		try {
			String state = ((CheckBoxWidget) m_Annot).getOnValue();
			// Any appearance other than the on-value, including "Off", checks the box; only an
			// exact match with the on-value unchecks it.
			if (!((CheckBoxWidget) m_Annot).getAppearanceState().equals(state)) {
				((CheckBoxWidget) m_Annot).setAppearanceState(state);
				((CheckBoxBase) ((CheckBoxWidget) m_Annot).getField()).setValue(state);
			} else {
				((CheckBoxWidget) m_Annot).setAppearanceState("Off");
				((CheckBoxBase) ((CheckBoxWidget) m_Annot).getField()).setValue("Off");
			}
		} catch (PDFException e) {
			ViewerUtils.showErrorToast(getViewer().getActivity(), e);
		}
	}
}
