/*
 * Opens an editor for a choice-field widget, bound to this component: an editable choice field
 * gets a combo dialog, and any other choice field gets a list-choice dialog.
 */
package com.solvalio.notes.views.annotcomps.editors;

import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.android.pdf.annotations.markup.ChoiceWidget;
import com.solvalio.android.pdf.form.fields.ChoiceFormField;
import com.solvalio.viewer.dialogs.ComboDialog;
import com.solvalio.viewer.dialogs.ListChoiceDialog;
import com.solvalio.viewer.views.PDFPageView;

public class TextFieldEditor extends WidgetComponent  {

	public TextFieldEditor(AnnotationImpl annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	protected void showEditor() {
		if (((ChoiceFormField) ((ChoiceWidget) getAnnot()).getField()).isEditable()) {
			new ComboDialog(getContext(), (ChoiceWidget) getAnnot(), this).show();
		} else {
			new ListChoiceDialog(getContext(), (ChoiceWidget) getAnnot(), this).show();
		}
	}
}
