/*
 * Declares what every form field has: its names, its kids and widgets, its trigger actions, and
 * its flags for export, read-only, required, hidden and printable. It also declares reset and an
 * emptiness test that each field type answers in its own way.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.actions.TriggerActions;

import java.util.Vector;

/**
 * A field of the document's form.
 */
public interface FormField {

	String getUserName();

	void setUserName(String name);

	String getAltFieldName();

	void setAltFieldName(String name);

	String getFieldName();

	void setFieldName(String name);

	/**
	 * @return the field's name qualified by its parents' names, dot separated
	 */
	String getFullFieldName();

	Vector getKids();

	String getMapFieldName();

	void setMapFieldName(String name);

	TriggerActions getTriggerActions();

	void setTriggerActions(TriggerActions triggerActions);

	Vector getWidgets();

	boolean isNoExport();

	void setNoExport(boolean noExport);

	boolean isReadOnly();

	void setReadOnly(boolean readOnly);

	boolean isRequired();

	void setRequired(boolean required);

	void reset() throws PDFException;

	void setFieldFlags(int flags);

	void setHidden(boolean hidden);

	void setPrintable(boolean printable);

	/**
	 * The implementations here answer with fixed text, such as "CheckBox" or "PushButton".
	 */
	String getFieldTypeDesc();

	/**
	 * A check box counts as empty when its value is blank or Off, and a push button always counts
	 * as empty.
	 */
	boolean isEmpty();
}
