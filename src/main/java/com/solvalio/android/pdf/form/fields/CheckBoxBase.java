/*
 * Keeps a check box's value in step with its /V entry, its widgets' appearance states and its XFA
 * data node. Reads come from the field dictionary, an XFA data node or a saved config node. Each
 * change goes through applyValue, which maps null to Off, skips a repeat, checks the fill
 * permission, writes /V, switches every widget, and then may run the document's calculations.
 * Output goes to PDF (/V), to XFA data, to URL-encoded name=value pairs and to config nodes.
 */
package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.XmlNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Stack;

/**
 * A check box: its value (/V) is the on state of its widget, or Off.
 */
public class CheckBoxBase extends ButtonFormField implements CheckBoxField {
	/**
	 * Name of the off appearance state, and the value that stands for unchecked.
	 */
	public static final String OFF = "Off"; //$NON-NLS-1$

	private String value;
	private String defaultValue;

	public CheckBoxBase(AcroFormImpl form, BaseFormField parent, PdfDictionary dict, PageResources resources, PageContext pageContext, int objNum, int gen,
			Destinations dests, boolean topLevelField, Stack<BaseFormField> fieldStack) throws PDFException {
		super(form, parent, dict, resources, pageContext, objNum, gen, dests, topLevelField, fieldStack);
	}

	@Override
	protected void loadFromDict(BaseFormField parentField, PdfDictionary dict) throws PDFException {
		PdfValue v = dict.get("V"); //$NON-NLS-1$
		// A field with no /V starts as Off, not null.
		value = v != null ? v.asString() : OFF;
		PdfValue dv = dict.get("DV"); //$NON-NLS-1$
		defaultValue = dv != null ? dv.asString() : null;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) throws PDFException {
		applyValue(value, true, null);
	}

	/**
	 * Sets /V and turns each widget on when its on state is the value, off otherwise.
	 */
	public void applyValue(String newValue, boolean calculate, Integer[] done) throws PDFException {
		// A null value, such as a reset with no /DV, turns the box off.
		if (newValue == null) {
			newValue = OFF;
		}
		// An unchanged value returns before the permission check, so re-applying the current value
		// never throws. The value is still marked done for the caller's bookkeeping.
		if (newValue.equals(value)) {
			markDone(done);
			return;
		}
		PDFPermissions perm = getAcroForm().getDocument().getPermissions();
		// An entered owner password overrides a missing fill permission. The done marker is set
		// before throwing, so a caller tracking several fields does not wait on this one.
		if (perm != null && !perm.ownerPasswordEntered() && !perm.isFillFormFieldsAllowed()) {
			markDone(done);
			throw new PDFPermissionException("No permission to fill form fields"); //$NON-NLS-1$
		}
		value = newValue;
		markDone(done);
		// /V of a check box is a name object, matching the widgets' appearance state names.
		fieldDict.put("V", new PdfName(value)); //$NON-NLS-1$
		updateDataNode(valueNode);
		for (int i = 0; i < widgets.size(); i++) {
			WidgetAnnotation widget = (WidgetAnnotation) widgets.get(i);
			// Each widget is checked only when its own on value equals the field value. With value
			// "Yes", a widget whose on value is "Yes" shows "Yes", and every other widget shows
			// Off.
			widget.setAppearanceState(value.equals(widget.getOnValue()) ? value : OFF);
		}
		refreshWidgets();
		// Only setValue asks for recalculation. Reset and the generic applyValue(Object) pass
		// false.
		if (calculate) {
			getAcroForm().getDocument().calculateNow(this);
		}
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String value) {
		defaultValue = value;
		if (value != null) {
			fieldDict.put("DV", new PdfName(value)); //$NON-NLS-1$
		} else {
			fieldDict.remove("DV"); //$NON-NLS-1$
		}
	}

	@Override
	public void reset() throws PDFException {
		super.reset();
		// The default goes through applyValue, so with no /DV the box ends up Off and /V is
		// rewritten.
		applyValue(defaultValue, false, null);
	}

	@Override
	public void recalculate() throws PDFException {
		runCalculateActions(null);
	}

	@Override
	public String getFieldTypeDesc() {
		return "CheckBox"; //$NON-NLS-1$
	}

	@Override
	public boolean isEmpty() {
		return isValueEmpty();
	}

	@Override
	protected boolean isValueEmpty() {
		return PdfUtil.isBlank(value) || OFF.equals(value);
	}

	/**
	 * Left empty because reset applies the default itself.
	 */
	@Override
	protected void applyDefaultValue() throws PDFException {
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		applyValue(PdfUtil.toStringOrNull(value), false, null);
	}

	@Override
	protected void updateDataNode(XmlNode node) {
		if (node != null) {
			node.setText(value);
		}
	}

	@Override
	protected void loadFromNodes(XmlNode node, XmlNode config) throws PDFException {
		// Goes through setValue, so values loaded from XFA data also face the permission check and
		// start a calculation.
		if (node != null) {
			setValue(node.getText());
		}
	}

	@Override
	protected void loadFromConfig(XmlNode config) throws PDFException {
		XmlNode valueNode = config.getChild("value"); //$NON-NLS-1$
		if (valueNode != null) {
			setValue(valueNode.getText());
		}
	}

	@Override
	protected void writeDataNode(XmlNode parent, boolean writeNew) {
		XmlNode node = new XmlNode(getSafeName());
		node.setText(getValue());
		parent.addChild(node);
	}

	@Override
	protected void writeTo(PdfWriter writer) throws PDFException, IOException {
		// Writes the name form of /V.
		if (value != null) {
			writer.write("/V "); //$NON-NLS-1$
			PdfName.write(writer, value);
			writer.write("\n"); //$NON-NLS-1$
		}
	}

	@Override
	protected void appendValue(StringBuffer buf, boolean exportEmpty) throws UnsupportedEncodingException {
		// Writes name=value with both parts URL-encoded as UTF-8. For example, field "a.b" set to
		// "Yes" gives "a.b=Yes", and an unchecked box gives "a.b=Off".
		buf.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	protected void saveConfig(XmlNode fieldNode) {
		XmlNode valueNode = new XmlNode("value"); //$NON-NLS-1$
		valueNode.setText(getValue());
		fieldNode.addChild(valueNode);
	}
}
