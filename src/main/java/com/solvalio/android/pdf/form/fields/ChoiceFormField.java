/*
 * Keeps a choice field's options, its selected values and its defaults in step with the /Opt, /V
 * and /DV entries, its widgets and its XFA data node. loadFromDict reads the options as parallel
 * export and display lists, and reads /V and /DV as lists of strings. Every change of selection
 * goes through applyValues. It normalises the values, skips a change that leaves them equal,
 * checks the fill permission, rewrites or removes /V, refreshes the widgets and may run
 * calculations. The flag accessors read and change bits of the field flags. The output methods
 * write /V, the data node, URL-encoded pairs and config nodes.
 */
package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;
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
import java.util.Vector;

/**
 * A choice field (/FT /Ch): its options (/Opt, export and display values), its value or values (/V) and default
 * (/DV); a combo box or a list box.
 */
public abstract class ChoiceFormField extends BaseFormField implements ChoiceField {
	public static final String CHOICE_TYPE = "Ch"; //$NON-NLS-1$

	/**
	 * Masks for the choice-specific bits of the field flags, tested against getFieldFlags.
	 */
	private static final int EDIT_FLAG = 0x40000;
	private static final int MULTI_SELECT_FLAG = 0x200000;
	private static final int DO_NOT_SPELL_CHECK_FLAG = 0x400000;
	private static final int COMMIT_ON_SEL_CHANGE_FLAG = 0x4000000;

	/**
	 * exportOptions and displayOptions are parallel: the same index is one option, and both have
	 * the same length after loadFromDict.
	 */
	private Vector<String> exportOptions;
	private Vector<String> displayOptions;
	/**
	 * The selected export values, in the order given, and never null once loaded.
	 */
	private Vector<String> values;
	private Vector<String> defaultValues;

	protected ChoiceFormField(AcroFormImpl form, BaseFormField parent, PdfDictionary dict, PageResources resources, PageContext pageContext, int objNum, int gen,
			Destinations dests, boolean topLevelField, Stack<BaseFormField> fieldStack) throws PDFException {
		super(form, parent, dict, resources, pageContext, objNum, gen, dests, topLevelField, fieldStack);
	}

	/**
	 * An array gives each element's text, a single value gives one entry, and a missing entry
	 * gives an empty list.
	 */
	private static Vector<String> readValues(PdfValue v) throws PDFException {
		Vector<String> result = new Vector<String>();
		if (v instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) v).size(); i++) {
				result.add(((PdfArray) v).get(i).getText());
			}
		} else if (v != null) {
			result.add(v.getText());
		}
		return result;
	}

	/**
	 * A single value is written as a plain string and more than one as an array. An empty list
	 * would give an empty array, so callers remove /V instead.
	 */
	private static PdfValue writeValues(Vector<String> values) {
		if (values.size() == 1) {
			return new PdfString(values.get(0));
		}
		PdfArray array = new PdfArray();
		for (String value : values) {
			array.add(new PdfString(value));
		}
		return array;
	}

	@Override
	protected void loadFromDict(BaseFormField parentField, PdfDictionary dict) throws PDFException {
		exportOptions = new Vector<String>();
		displayOptions = new Vector<String>();
		PdfValue opt = dict.get("Opt"); //$NON-NLS-1$
		// The instanceof test is in the loop condition, so a missing or non-array /Opt leaves both
		// option lists empty.
		for (int i = 0; opt instanceof PdfArray && i < ((PdfArray) opt).size(); i++) {
			PdfValue item = ((PdfArray) opt).get(i);
			// A pair [export display] fills both lists. Any other non-null entry supplies its text
			// as both the export value and the display text.
			if (item instanceof PdfArray && ((PdfArray) item).size() >= 2) {
				exportOptions.add(((PdfArray) item).get(0).getText());
				displayOptions.add(((PdfArray) item).get(1).getText());
			} else if (item != null) {
				exportOptions.add(item.getText());
				displayOptions.add(item.getText());
			}
		}
		values = readValues(dict.get("V")); //$NON-NLS-1$
		defaultValues = readValues(dict.get("DV")); //$NON-NLS-1$
	}

	@Override
	public Vector getDisplayOptions() {
		return displayOptions;
	}

	@Override
	public Vector getExportOptions() {
		return exportOptions;
	}

	public String getExportValue(int index) {
		return index >= 0 && index < exportOptions.size() ? exportOptions.get(index) : null;
	}

	/**
	 * The display text of an export value, or the value itself when no option has it.
	 */
	public String getDisplayValue(String value) {
		// With export options [a, b] and display options [Alpha, Beta], "b" gives "Beta" and "c"
		// gives "c".
		int index = exportOptions.indexOf(value);
		return index >= 0 ? displayOptions.get(index) : value;
	}

	@Override
	public void setOptions(Vector exportOptions, Vector displayOptions) throws PDFException {
		// Both lists are copied, so later changes to the caller's vectors do not reach the field.
		// With no display options, the display list copies the export list.
		this.exportOptions = exportOptions != null ? new Vector<String>(exportOptions) : new Vector<String>();
		this.displayOptions = displayOptions != null ? new Vector<String>(displayOptions) : new Vector<String>(this.exportOptions);
		PdfArray opt = new PdfArray();
		for (int i = 0; i < this.exportOptions.size(); i++) {
			PdfArray pair = new PdfArray();
			pair.add(new PdfString(this.exportOptions.get(i)));
			// A display list shorter than the export list falls back to the export value. Export
			// options [a, b] with display options [A] give /Opt [[a A] [b b]].
			pair.add(new PdfString(i < this.displayOptions.size() ? this.displayOptions.get(i) : this.exportOptions.get(i)));
			opt.add(pair);
		}
		// /Opt is always rewritten as pairs, even where the display text equals the export value.
		fieldDict.put("Opt", opt); //$NON-NLS-1$
		refreshWidgets();
	}

	public String getValue() {
		// For a multi-select list, only the first selected value is returned.
		return values.isEmpty() ? null : values.get(0);
	}

	@Override
	public Vector<String> getValues() {
		return values;
	}

	public void setValue(String value) throws PDFException {
		applyValue(value, true, false, null);
	}

	public void setValues(Vector<String> values) throws PDFException {
		applyValues(values, true, false, null);
	}

	public void applyValue(String value, boolean calculate, boolean trapErrors, Integer[] done) throws PDFException {
		Vector<String> v = new Vector<String>();
		// A null value becomes an empty selection, which clears /V.
		if (value != null) {
			v.add(value);
		}
		applyValues(v, calculate, trapErrors, done);
	}

	/**
	 * Sets the selected export values: /V, the widgets' appearance, and the calculations that follow.
	 */
	public void applyValues(Vector newValues, boolean calculate, boolean trapErrors, Integer[] done) throws PDFException {
		Vector<String> v = new Vector<String>();
		// Each entry is turned into a string first, so equality compares text. The order counts:
		// [a, b] and [b, a] differ and cause a write.
		for (Object value : newValues) {
			v.add(PdfUtil.toStringOrNull(value));
		}
		if (v.equals(values)) {
			markDone(done);
			return;
		}
		PDFPermissions perm = getAcroForm().getDocument().getPermissions();
		if (perm != null && !perm.ownerPasswordEntered() && !perm.isFillFormFieldsAllowed()) {
			markDone(done);
			throw new PDFPermissionException("No permission to fill form fields"); //$NON-NLS-1$
		}
		values = v;
		markDone(done);
		// An empty selection removes /V entirely rather than writing an empty array.
		if (v.isEmpty()) {
			fieldDict.remove("V"); //$NON-NLS-1$
		} else {
			fieldDict.put("V", writeValues(v)); //$NON-NLS-1$
		}
		// Keeps the XFA data node in step before the widgets repaint and the calculations read the
		// new value.
		updateDataNode(valueNode);
		refreshWidgets();
		if (calculate) {
			getAcroForm().getDocument().calculateNow(this);
		}
	}

	/**
	 * Same path as applyValues and applyValue, under the name used for setting choices.
	 */
	public void setChoices(Vector newValues, boolean calculate, boolean trapErrors, Integer[] done) throws PDFException {
		applyValues(newValues, calculate, trapErrors, done);
	}

	public void setChoices(String value, boolean calculate, boolean trapErrors, Integer[] done) throws PDFException {
		applyValue(value, calculate, trapErrors, done);
	}

	/**
	 * Returns indices in option order, not selection order. With options [x, y, z] and selection
	 * [z, x], the result is [0, 2]. A null selection gives an empty array, and repeated export
	 * values match at every index.
	 */
	public int[] getSelectedIndices(Vector selected) {
		Vector<Integer> found = new Vector<Integer>();
		for (int i = 0; selected != null && i < exportOptions.size(); i++) {
			if (selected.contains(exportOptions.get(i))) {
				found.add(i);
			}
		}
		int[] indices = new int[found.size()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = found.get(i);
		}
		return indices;
	}

	/**
	 * Indices outside the option list are dropped silently, so the result can be shorter than the
	 * input.
	 */
	public Vector<String> indicesToValues(int[] indices) {
		Vector<String> result = new Vector<String>();
		for (int index : indices) {
			if (index >= 0 && index < exportOptions.size()) {
				result.add(exportOptions.get(index));
			}
		}
		return result;
	}

	public String getDefaultValue() {
		return defaultValues.isEmpty() ? null : defaultValues.get(0);
	}

	/**
	 * /DV holds a single string, and null removes it.
	 */
	public void setDefaultValue(String value) {
		defaultValues = new Vector<String>();
		if (value != null) {
			defaultValues.add(value);
			fieldDict.put("DV", new PdfString(value)); //$NON-NLS-1$
		} else {
			fieldDict.remove("DV"); //$NON-NLS-1$
		}
	}

	private void setFlag(int flag, boolean on) {
		// Sets or clears one bit and leaves the other flags unchanged.
		setFieldFlags(on ? getFieldFlags() | flag : getFieldFlags() & ~flag);
	}

	public boolean isEditable() {
		return (getFieldFlags() & EDIT_FLAG) != 0;
	}

	public void setEditable(boolean editable) {
		setFlag(EDIT_FLAG, editable);
	}

	public boolean isMultiSelect() {
		return (getFieldFlags() & MULTI_SELECT_FLAG) != 0;
	}

	/**
	 * multi is unboxed, so it must not be null.
	 */
	public void setMultiSelect(Boolean multi) {
		setFlag(MULTI_SELECT_FLAG, multi.booleanValue());
	}

	public boolean isSpellCheck() {
		// The stored bit means do not spell check, so the test is inverted.
		return (getFieldFlags() & DO_NOT_SPELL_CHECK_FLAG) == 0;
	}

	public void setDoNotSpellCheck(boolean doNotSpellCheck) {
		setFlag(DO_NOT_SPELL_CHECK_FLAG, doNotSpellCheck);
	}

	public boolean isCommitOnSelChange() {
		return (getFieldFlags() & COMMIT_ON_SEL_CHANGE_FLAG) != 0;
	}

	public void setCommitOnSelChange(Boolean commit) {
		setFlag(COMMIT_ON_SEL_CHANGE_FLAG, commit.booleanValue());
	}

	@Override
	public void reset() throws PDFException {
		super.reset();
		// Restores /DV without running calculations. With no /DV, the selection is emptied and /V
		// removed.
		applyValues(defaultValues, false, false, null);
	}

	@Override
	public void recalculate() throws PDFException {
		runCalculateActions(null);
	}

	@Override
	public String getFieldType() {
		return CHOICE_TYPE;
	}

	@Override
	protected void applyDefaultValue() throws PDFException {
	}

	@Override
	protected boolean isValueEmpty() {
		return values.isEmpty();
	}

	@Override
	protected void updateDataNode(XmlNode dataNode) {
		if (dataNode != null) {
			// The data node holds only the first selected value.
			dataNode.setText(getValue());
		}
	}

	@Override
	protected void loadFromNodes(XmlNode value, XmlNode config) throws PDFException {
		if (value != null) {
			setValue(value.getText());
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
		// Writes /V only when at least one value is selected, in the same single-string or array
		// form as the dictionary.
		if (getValue() != null) {
			writer.writeText("/V "); //$NON-NLS-1$
			writer.writeObject(writeValues(values));
			writer.writeText("\n"); //$NON-NLS-1$
		}
	}

	@Override
	protected void appendValue(StringBuffer buf, boolean exportEmpty) throws UnsupportedEncodingException {
		// Writes one pair per selected value, joined by '&'. Field "f" with values [a, b] gives
		// "f=a&f=b".
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				buf.append('&');
			}
			buf.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(values.get(i), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	@Override
	protected void saveConfig(XmlNode fieldNode) {
		// Writes one "value" child per selected value, in selection order.
		for (String value : values) {
			XmlNode valueNode = new XmlNode("value"); //$NON-NLS-1$
			valueNode.setText(value);
			fieldNode.addChild(valueNode);
		}
	}
}
