/*
 * Script "Doc" object that wraps the PDFDocument passed to its constructor. getField turns a name
 * into a form field or into one widget of a field, and wraps the result in a script Field object.
 * The other members read the field list, the source path and the calculate flag, and start a
 * recalculation.
 */
package com.solvalio.notes.script;

import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.javascript.format.FormScripting;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class JsDoc extends ScriptableObject {

	/**
	 * Only jsConstructor sets this, and every other member dereferences it, so a Doc must be
	 * constructed with a document.
	 */
	PDFDocument	m_Doc;

	@Override
	public String getClassName() {
		return "Doc";
	}
	
	public void jsConstructor(Object docObject) {
		m_Doc = (PDFDocument) docObject;
	}
	
	
	public Object jsFunction_getField(String fieldName) {
		Object[] args = new Object[] { null };
		FormField ff = m_Doc.getAcroForm().getField(fieldName);
		if (ff != null) {
			args[0] = ff;
		}
		else if (ff == null && fieldName.indexOf(".") > -1) {
			try {
				int widgetIndex = Integer.parseInt(fieldName.substring(fieldName.lastIndexOf(".") + 1, //$NON-NLS-1$
						fieldName.length()));
				String parentName = fieldName.substring(0, fieldName.lastIndexOf(".")); //$NON-NLS-1$

				FormField parent = m_Doc.getAcroForm().getField(parentName);

				if (parent != null && parent.getWidgets().size() > widgetIndex)
					args[0] = parent.getWidgets().get(widgetIndex);
			} catch (NumberFormatException e) {
			}
		}

		if (args[0] != null) {
			// newObject needs an entered Context, and the finally keeps each enter paired with an
			// exit even when construction throws.
			Context cx = FormScripting.enterContext();
			try {
				return cx.newObject(this.getParentScope(), "Field", args);
			} finally {
				Context.exit();
			}
		} else {
			// This hack is needed to handle js fields that have spaces in their name, such as "Country " and "Country". We cannot
			// map "Country " to "Country" and vice versa because both can exist independently in the document acro form
			if (!fieldName.equals(fieldName.trim()))
				return jsFunction_getField(fieldName.trim());
		}

		// Reached when no field or widget matched and the name has no surrounding spaces to trim.
		return null;
	}

	public String jsFunction_getNthFieldName(Integer index) {
		// Indexes follow the AcroForm field list order. An index outside the list throws from the
		// list's get.
		return m_Doc.getAcroForm().getFieldList().get(index).getFullFieldName();
	}

	public Integer jsGet_numFields() {
		return new Integer(m_Doc.getAcroForm().getFieldList().size());
	}

	public String jsGet_URL() {
		return m_Doc.getPDFSource().getPath();
	}

	public Boolean jsGet_calculate() {
		return m_Doc.isCalculate();
	}

	public void jsSet_calculate(Boolean value) {
		m_Doc.setCalculate(value);
	}

	/**
	 * The recalculation is posted to the UI thread and this call returns without waiting for it.
	 */
	public void jsFunction_calculateNow() {
		FormScripting.getActivity().runOnUiThread(new Runnable(){

			public void run() {
				m_Doc.calculateNow (null);
			}
			
		});
	}
}
