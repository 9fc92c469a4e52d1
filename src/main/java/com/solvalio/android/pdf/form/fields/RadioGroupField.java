/*
 * Holds the selected value of a radio button group and keeps it in step with the PDF field
 * dictionary, the XML data node and the widgets. When the dictionary has an Opt array, the value
 * is kept as the decimal index of an entry and mapped back to that entry's text by getDisplayValue
 * and updateDataNode; without Opt it is the raw export string. Changes made through setValue,
 * reset or applyValue(Object) pass through applyValue(String, boolean, Integer[]).
 */
package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.xml.XmlNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.annotations.markup.RadioButtonWidget;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Stack;
import java.util.Vector;

/**
 * Implements a group of radio buttons.
 */
public class RadioGroupField extends ButtonFormField implements RadioButtonGroupField {

	public static final String TYPE_DESC = "RadioButtonGroup"; //$NON-NLS-1$
	public static final String OPTIONS_KEY = "Opt"; //$NON-NLS-1$

	/**
	 * Texts of the Opt entries in order, or null when the dictionary had no Opt; their presence
	 * decides whether value is read as an index.
	 */
	private Vector options;
	private String value;
	private String defaultValue;

	public RadioGroupField(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary dict, PageResources pageResources, PageContext pageCtx, int objNum, int gen, 
			Destinations dests, boolean topLevelField, Stack<BaseFormField> fieldStack)
			throws PDFException {
		super(acroForm, parent, dict, pageResources, pageCtx, objNum, gen, dests, topLevelField, fieldStack);
	}
	
	/**
	 * Example: with options Yes and No, an export of no matches entry 1 under
	 * PdfUtil.equalsIgnoreCase and stores 1; an unmatched export clears the value. Without options
	 * the export is stored unchanged.
	 */
	private void setValueFromExport(String value) throws PDFException {
		if (this.options != null) {
			for (int i = 0; i < this.options.size(); ++i) {
				if (PdfUtil.equalsIgnoreCase(value, this.options.get(i))) {
					setValue(Integer.toString(i));
					return;
				}
			}
			// Could not match value.
			setValue(null);
		} else {
			setValue(value);
		}
	}

	@Override
	public void recalculate() throws PDFException {
		runCalculateActions(null);
	}

	@Override
	protected void loadFromConfig(XmlNode field) throws PDFException {
		// Load the value, which may not have been specified
		XmlNode valueNode = field.getChild("value");
		
		if (valueNode != null) {
			setValue(PdfUtil.toStringOrNull(valueNode.getText()));
		}
	}

	@Override
	protected void loadFromNodes(XmlNode valueNode, XmlNode configNode) throws PDFException {
		if (valueNode != null)
			setValueFromExport(valueNode.getText());
	}

	@Override
	protected void writeDataNode(XmlNode datasetArchiveNode, boolean writeNew) {
		// Writes the raw stored value, which is the index when options exist, unlike the mapped
		// text that updateDataNode writes.
		XmlNode v = new XmlNode(getSafeName());
		v.setText(getValue());
		datasetArchiveNode.addChild(v);					
	}

	@Override
	protected void writeTo(PdfWriter writer) throws IOException {

		// The /V entry is written as a name built from the display text, so with options it holds
		// the option text rather than the index.
		if (getValue() != null) {
			writer.write("/V ");
			PdfName.write(writer, getDisplayValue());
			writer.write("\n");
		}

	}

	@Override
	protected void loadFromDict(BaseFormField parentField, PdfDictionary pdf) throws PDFException {
		// Values read here bypass applyValue, so loading runs no permission check, widget refresh
		// or calculation. Each Opt entry must be a PdfString or the cast fails.
		PdfObject v = pdf.get("V");
		if (v != null) {
			this.value = v.asString();
		}

		v = pdf.get("DV");
		if (v != null) {
			this.defaultValue = v.asString();
		}

		PdfArray opts = (PdfArray) pdf.get(OPTIONS_KEY);
		if (opts != null) {
			this.options = new Vector();
			for (int i = 0; i < opts.size(); ++i) {
				PdfString val = (PdfString) opts.get(i); 
				this.options.add(val.getText());
			}
		}
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		applyValue(PdfUtil.toStringOrNull(value), false, null);

	}

	@Override
	protected void appendValue(StringBuffer buf, boolean exportEmpty)
			throws UnsupportedEncodingException {

		// Produces one name=value pair, both UTF-8 percent-encoded; a group named Group 1 showing
		// Yes yields Group+1=Yes. exportEmpty is not consulted here.
		buf.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(getDisplayValue(), "UTF-8"));

	}

	@Override
	protected void saveConfig(XmlNode field) {
		XmlNode valueNode = new XmlNode("value");
		valueNode.setText(getValue());
		field.addChild(valueNode);
	}

	@Override
	protected void updateDataNode(XmlNode dataNode) {
		if (dataNode != null) {
			// Same index-to-text mapping as getDisplayValue: a value that does not parse or is out
			// of range is written as it is.
			if (this.options != null && this.value != null) {
				try {
					dataNode.setText((String) this.options.get(Integer.parseInt(this.value)));
				} catch (Throwable t) {
					dataNode.setText(this.value);
				}
			} else {
				dataNode.setText(this.value);
			}
			
			if (isGlobalBinding()) {
				acroForm.refreshAppearances();
			}
		}
	}

	/**
	 * With calculate true, the document's calculation run starts for this field after the update;
	 * done is passed to markDone on every path, including the permission failure, before returning
	 * or throwing.
	 */
	public void applyValue(String value, boolean calculate, Integer[] done) throws PDFException {	
		if (PdfUtil.equalsAsString(value, this.value)) {
			markDone(done);
			return;
		}
		
		// Test permissions
		PDFPermissions perm = getAcroForm().getDocument().getPermissions();
		if (perm != null && !perm.ownerPasswordEntered() &&
				!perm.isFillFormFieldsAllowed()) {
			markDone(done);
			throw new PDFPermissionException("No permission to fill form fields");
		}

		// Process value
		this.value = value;

		markDone(done);

		if (fieldDict != null) {
			if (this.value != null) {
				fieldDict.set("V", new PdfName(value));
			} else {
				fieldDict.remove("V");
			}
		}

		updateDataNode(valueNode);
		refreshWidgets();
		
		if (calculate) {
			getAcroForm().getDocument().calculateNow(this);
		}

	}

	/**
	 * Collects each widget's on value in widget order; every widget must be a RadioButtonWidget.
	 */
	public Vector getExportValues() {
		Vector exportValues = new Vector();
		for (int i = 0; i < widgets.size(); ++i) {
			RadioButtonWidget radio = (RadioButtonWidget) widgets.get(i);
			exportValues.add(radio.getOnValue());
		}
		return exportValues;
	}

	/**
	 * If the field has a set of options associated with it, then
	 * the corresponding value is returned. Otherwise, the value
	 * gets returned.
	 */
	public String getDisplayValue() {
		String display;
		// Example: options A and B with value 1 give B; value 5 or X raises inside the try and the
		// raw value is returned.
		if (this.options != null && this.value != null) {
			try {
				display = (String) this.options.get(Integer.parseInt(this.value));
			} catch (Throwable t) {
				display = this.value;
			}
		} else {
			display = this.value;
		}
		return display;
	}
	
	@Override
	public String getDefaultValue() {
		return this.defaultValue;
	}

	@Override
	public String getFieldTypeDesc() {
		return RadioGroupField.TYPE_DESC;
	}

	@Override
	public Vector getOptions() {
		return this.options != null ? this.options : getExportValues();
	}

	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public boolean isEmpty() {
		return isValueEmpty();
	}

	@Override
	protected void applyDefaultValue() throws PDFException {
		// Set the value of the field to one of the provided
		// widgets.
		if (configNode != null) {
			// Only a blank current value is replaced, using the text of the first child under the
			// config's value node; setValue then runs calculations.
			String selection = this.getValue();
			if (PdfUtil.isBlank(selection)) {
				XmlNode valueNode = configNode.getChild("value");
				if (valueNode != null && valueNode.getChildCount() > 0) {
					selection = ((XmlNode) valueNode.getChildren().get(0)).getText();
					setValue(selection);
				}
			}
		}
	}
	
	@Override
	public void reset() throws PDFException
	{
		super.reset();
		// Restores DV without running calculations.
		applyValue(getDefaultValue(), false, null);
	}

	@Override
	protected boolean isValueEmpty() {
		return PdfUtil.isBlank(this.value);
	}

	@Override
	public void setDefaultValue(String value) {
		this.defaultValue = value;
		if (fieldDict != null) {
			if (this.defaultValue != null) {
				// DV is stored as a string object, whereas applyValue stores V as a name.
				fieldDict.set("DV", new PdfString(value));
			} else {
				fieldDict.remove("DV");
			}
		}
	}

	@Override
	public void setValue(String v) throws PDFException {
		applyValue(v, true, null);
	}

}
