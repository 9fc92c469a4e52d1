/*
 * Declares what a form-field widget exposes beyond Annotation: background and border colour, width
 * and style, view, hide and print flags, caption, its form field and trigger actions, appearance
 * state, highlight mode and text alignment, plus read-only editability and value text.
 */
package com.solvalio.android.pdf.annotations;

import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdfViewer.actions.TriggerActions;

/**
 * The widget annotation of a form field: where and how the field shows on a page.
 */
public interface Widget extends Annotation {

	int getBackground();

	void setBackground(int color);

	int getBorderColor();

	void setBorderColor(int color);

	float getBorderWidth();

	void setBorderWidth(float width);

	char getBorderStyle();

	void setBorderStyle(char style);

	boolean isNoView();

	void setNoView(boolean noView);

	String getCaption();

	void setCaption(String caption);

	FormField getField();

	void setField(FormField field);

	TriggerActions getTriggerActions();

	void setTriggerActions(TriggerActions actions);

	boolean isHidden();

	void setHidden(boolean hidden);

	boolean isPrintable();

	void setPrintable(boolean printable);

	String getAppearanceState();

	void setAppearanceState(String state);

	int getHighlightMode();

	void setHighlightMode(int mode);

	int getHorzTextAlign();

	boolean isEditable();

	String getValueText();
}
