/*
 * Marks a WidgetAnnotation as a check box; getOnValue is inherited, as the class declares no
 * methods of its own.
 */
package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.annotations.WidgetCheckBox;
import com.solvalio.android.pdf.form.fields.BaseFormField;

/**
 * The widget of a check box.
 */
public class CheckBoxWidget extends WidgetAnnotation implements WidgetCheckBox {

	public CheckBoxWidget(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}
}
