package com.solvalio.notes.views.annotcomps.editors;

import com.solvalio.android.pdf.annotations.markup.Annotation2;
import com.solvalio.android.pdf.annotations.markup.FormWidget2;
import com.solvalio.android.pdf.form.fields.ChoiceFormField;
import com.solvalio.viewer.dialogs.ComboDialog;
import com.solvalio.viewer.dialogs.ListChoiceDialog;
import com.solvalio.viewer.views.PDFPageView;

public class ChoiceFieldEditor extends WidgetComponent  {

	public ChoiceFieldEditor(Annotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	protected void showEditor() {
		if (((ChoiceFormField) ((FormWidget2) getAnnot()).getField()).isEditable()) {
			new ComboDialog(getContext(), (FormWidget2) getAnnot(), this).show();
		} else {
			new ListChoiceDialog(getContext(), (FormWidget2) getAnnot(), this).show();
		}
	}
}
