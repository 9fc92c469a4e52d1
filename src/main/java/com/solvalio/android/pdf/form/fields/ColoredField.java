/*
 * Represents a push button as a button field that holds no value. Only its widgets and their
 * actions matter. Each of the value hooks the base class calls for loading, defaults, data nodes,
 * PDF output, URL export and config is left empty, and the field always reports itself empty. What
 * it adds is a test of the push-button flag and a way to set the text colour on every widget.
 */
package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.FormWidget;
import com.solvalio.android.pdf.form.PushButtonField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.XmlNode;

import java.io.IOException;
import java.util.Stack;

/**
 * A push button: it holds no value; its widgets run their actions.
 */
public class ColoredField extends ButtonFormField implements PushButtonField {

	public ColoredField(AcroFormImpl form, BaseFormField parent, PdfDictionary dict, PageResources resources, PageContext pageContext, int objNum, int gen,
			Destinations dests, boolean topLevelField, Stack<BaseFormField> fieldStack) throws PDFException {
		super(form, parent, dict, resources, pageContext, objNum, gen, dests, topLevelField, fieldStack);
	}

	/**
	 * Tests the push-button bit inherited from the button base class against the field flags.
	 */
	public boolean isPushButton() {
		return (getFieldFlags() & PUSHBUTTON_FLAG) != 0;
	}

	/**
	 * Every widget of this field must be a FormWidget, since each one is cast to set its colour.
	 */
	public void setTextColor(int color) {
		for (int i = 0; i < widgets.size(); i++) {
			((FormWidget) widgets.get(i)).setTextColor(color);
		}
	}

	/**
	 * A push button has no value to calculate.
	 */
	@Override
	public void recalculate() throws PDFException {
	}

	@Override
	public String getFieldTypeDesc() {
		return "PushButton"; //$NON-NLS-1$
	}

	/**
	 * Always empty, so a test for required or empty fields never finds a value here.
	 */
	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	protected boolean isValueEmpty() {
		return true;
	}

	/**
	 * A push button holds no value, so the load, write and export hooks below add nothing and read
	 * nothing.
	 */
	@Override
	protected void loadFromDict(BaseFormField parentField, PdfDictionary dict) {
	}

	@Override
	protected void applyDefaultValue() {
	}

	@Override
	protected void applyValue(Object value) {
	}

	@Override
	protected void updateDataNode(XmlNode node) {
	}

	@Override
	protected void loadFromNodes(XmlNode node, XmlNode config) {
	}

	@Override
	protected void loadFromConfig(XmlNode config) {
	}

	@Override
	protected void writeDataNode(XmlNode parent, boolean writeNew) {
	}

	@Override
	protected void writeTo(PdfWriter writer) throws PDFException, IOException {
	}

	@Override
	protected void appendValue(StringBuffer buf, boolean exportEmpty) {
	}

	@Override
	protected void saveConfig(XmlNode fieldNode) {
	}
}
