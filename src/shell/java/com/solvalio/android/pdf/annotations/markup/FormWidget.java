package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.form.fields.BaseFormField;

/**
 * Build shell, not the real class: src/main/java holds FormWidget.java, which pom.xml excludes until the forms
 * issue brings it into the build. Until then this gives the viewer the members it calls; that issue deletes it.
 */
public abstract class FormWidget extends Annotation2 {

	public FormWidget(float scale, BaseFormField field) {
		super(scale);
	}

	public abstract void runMouseEnteredActions(Boolean shiftKey, Boolean ctrlKey);

	public abstract void runMouseDownActions(Boolean shiftKey, Boolean ctrlKey);

	public abstract void runMouseUpActions(Boolean shiftKey, Boolean ctrlKey);

	public abstract void runMouseExitedActions(Boolean shiftKey, Boolean ctrlKey);

	public abstract void runFocusActions();

	public abstract void runBlurActions();
}
