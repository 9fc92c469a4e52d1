/*
 * Builds and manages a tree of interactive PDF form fields from field dictionaries, with one
 * abstract base that concrete field kinds extend. The factory chooses a subclass from the FT and
 * Ff entries, or from the parent when FT is absent. Each field reads its name, flags, alignment
 * and trigger actions from its dictionary and binds to template and data nodes from the form's XFA
 * source. A top-level constructor call builds every descendant through a shared stack. Setters
 * write changes back to the dictionary and refresh widgets, and calculate, validate and keystroke
 * actions run through the document's script handler.
 */
package com.solvalio.android.pdf.form.fields;

import android.util.Log;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.actions.ActionDictionaryUtil;
import com.solvalio.android.pdf.annotations.markup.FormWidget;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.XmlNode;
import com.solvalio.notes.script.JsEvent;
import com.solvalio.notes.script.ScriptFormField;
import com.solvalio.notes.javascript.format.FormScripting;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public abstract class BaseFormField implements FormField {

	/**
	 * Bit masks tested against fieldFlags, so each of the three properties is one bit of the same
	 * integer.
	 */
	public static final int FLAG_READ_ONLY = 1;
	public static final int FLAG_REQUIRED = 2;
	public static final int FLAG_NO_EXPORT = 4;

	private String fieldName;
	protected AcroFormImpl acroForm;
	private BaseFormField parent;
	protected Vector kids;
	protected PdfDictionary fieldDict;
	protected PageResources resources;
	/**
	 * -1 means the field sets no alignment of its own, so getHorzTextAlign falls back to the
	 * parent and then the form.
	 */
	private int horzTextAlign = -1;
	/**
	 * Template and data nodes from XFA binding; both stay null when there is no XFA source or no
	 * match.
	 */
	protected XmlNode configNode;
	protected XmlNode valueNode;
	protected Vector widgets;
	private int fieldFlags;
	/**
	 * Stays null when the dictionary has no AA entry, and every script runner returns early in
	 * that case.
	 */
	private TriggerActions triggerActions;
	private PageContext pageContext;

	/**
	 * Orders fields top to bottom by the template's y attribute, then left to right by x. Returns
	 * 0 when either object is not a BaseFormField or either has no config node, so such fields
	 * keep their relative order under a stable sort.
	 */
	static private class PositionComparator implements Comparator {

		@Override
		public int compare(Object arg0, Object arg1) {
			int result = 0;
			if (arg0 instanceof BaseFormField && arg1 instanceof BaseFormField) {
				XmlNode configNode1 = ((BaseFormField) arg0).configNode;
				XmlNode configNode2 = ((BaseFormField) arg1).configNode;
				if (configNode1 != null && configNode2 != null) {
					double y1 = NumberParser.toDouble(configNode1.getAttribute("y")); //$NON-NLS-1$
					double y2 = NumberParser.toDouble(configNode2.getAttribute("y")); //$NON-NLS-1$
					if (y1 < y2) {
						result = -1;
					} else if (y1 > y2) {
						result = 1;
					} else {// their y values are equal
						double x1 = NumberParser.toDouble(configNode1.getAttribute("x")); //$NON-NLS-1$
						double x2 = NumberParser.toDouble(configNode2.getAttribute("x")); //$NON-NLS-1$
						if (x1 < x2) {
							result = -1;
						} else if (x1 > x2) {
							result = 1;
						}
					}
				}
			}
			return result;
		}
	}

	protected BaseFormField(AcroFormImpl form, BaseFormField parent, PdfDictionary dict, PageResources resources, PageContext pageContext, int objNum, int gen,
			Destinations dests, boolean topLevelField, Stack<BaseFormField> fieldStack) throws PDFException {
		// The top-level call builds the whole subtree without recursion: init pushes this field
		// onto a local stack, and each pop creates that field's kids, which push themselves onto
		// the same stack. The popped field's value is then refreshed, so a parent loads its value
		// before its kids are popped. A nested call only runs init and pushes onto the caller's
		// stack, leaving its kids and its value to the top-level loop.
		if (topLevelField) {
			Stack<BaseFormField> tempList = new Stack<BaseFormField>();
			init(form, parent, dict, resources, pageContext, objNum, gen, dests, topLevelField, tempList);
			while (!tempList.isEmpty()) {
				BaseFormField field = tempList.pop();
				createKids(field, dests, tempList);

				field.refreshValue();
			}
		} else {
			init(form, parent, dict, resources, pageContext, objNum, gen, dests, topLevelField, fieldStack);
		}
	}

	/**
	 * Resets shared state first so that initFromDict inherits flags from the parent just stored.
	 * fieldDict must be set before bindValues, because resolveNodes reads the TM entry through
	 * getMapFieldName.
	 */
	private void init(AcroFormImpl form, BaseFormField parent, PdfDictionary dict, PageResources res, PageContext pageContext, int objNum, int gen, Destinations dests,
			boolean topLevelField, Stack<BaseFormField> fieldStack) throws PDFException {
		acroForm = form;
		this.parent = parent;
		kids = new Vector();
		widgets = new Vector();
		fieldFlags = 0;
		this.pageContext = pageContext;

		initFromDict(parent, dict, dests, pageContext);

		fieldDict = dict;
		resources = res;

		// Check for default resources in the field dictionary
		PdfValue defaultRes = dict.get("DR"); //$NON-NLS-1$

		// A dictionary DR becomes a resource layer in front of the caller's resources, so lookups
		// try the field's own resources first. A DR of any other type is dropped from the
		// dictionary.
		if (defaultRes != null) {
			if (defaultRes instanceof PdfDictionary) {
				resources = new PageResources(null, (PdfDictionary) defaultRes);
				resources = new PageResources(resources, res.getOrCreateResources(null, false));
			} else {
				dict.remove("DR"); //$NON-NLS-1$
			}
		}

		bindValues(form.getXfaForm());
		// Check to see if this field is also an annotation
		if (PdfUtil.equalsAsString(dict.get("Subtype"), "Widget")) { //$NON-NLS-1$
			addWidget(FormWidget.create(this, dict, pageContext, dests, resources, objNum, gen));
		}

		// The push is what lets the top-level constructor loop later create this field's kids and
		// refresh its value.
		fieldStack.push(this);
	}

	private void bindValues(ValueSource source) {
		if (source != null) {
			TemplateNode boundNodes = BaseFormField.resolveNodes(this, source);
			if (boundNodes != null) {
				configNode = boundNodes.getTemplate();
				valueNode = boundNodes.getData();
			}
		}
	}

	/**
	 * Tries three lookups in order and stops at the first hit: the field itself, then its partial
	 * name, then its TM mapping name. The first two run only when the field has a name.
	 */
	private static TemplateNode resolveNodes(BaseFormField field, ValueSource source) {
		TemplateNode bindNodes = null;

		if (field.fieldName != null) {
			bindNodes = source.findNodes(field);
		}
		if (bindNodes == null && field.fieldName != null) {
			bindNodes = source.findNodesByName(field.fieldName);
		}
		String mapFieldName = field.getMapFieldName();
		if (bindNodes == null && mapFieldName != null) {
			bindNodes = source.findNodesByName(mapFieldName);
		}
		return bindNodes;
	}

	/**
	 * With no data node the subclass default applies. Otherwise the value is loaded from the data
	 * node together with the template.
	 */
	private void refreshValue() throws PDFException {
		if (valueNode == null) {
			applyDefaultValue();
		} else {
			loadFromNodes(valueNode, configNode);
		}
	}

	public BaseFormField findKid(String fieldName) {
		return findChild(fieldName, kids);
	}

	/**
	 * Compares partial names case-insensitively. For a dotted path such as "addr.city", a kid
	 * named "addr" matches the prefix "addr." and the search continues in its kids with "city".
	 * The loop stops at the first kid that matches either way, even when the nested search finds
	 * nothing.
	 */
	private BaseFormField findChild(String fieldName, Vector possiblesSent) {
		BaseFormField foundChild = null;

		int dotIndex = fieldName.indexOf('.');
		BaseFormField dbf;
		for (int i = 0; i < possiblesSent.size(); i++) {
			dbf = (BaseFormField) possiblesSent.get(i);
			if (fieldName.equalsIgnoreCase(dbf.getFieldName())) {
				foundChild = dbf;
				break;
			} else if (dotIndex != -1 && dbf.getFieldName() != null && fieldName.startsWith(dbf.getFieldName() + ".") && dbf.getKids() != null) {
				foundChild = findChild(fieldName.substring(dotIndex + 1), dbf.getKids());
				break;
			}
		}

		return foundChild;
	}

	/**
	 * Public entry point, always treated as a top-level field, so the passed stack can be null
	 * because the constructor uses its own.
	 */
	static BaseFormField createField(AcroFormImpl form, BaseFormField parent, PdfDictionary dict, PageResources resources,
			PageContext pageContext, int objNumber, int genNumber, Destinations dests) throws PDFException {
		return instantiateField(form, parent, dict, resources, pageContext, objNumber, genNumber, dests, true, null);
	}

	private static BaseFormField instantiateField(AcroFormImpl form, BaseFormField parent, PdfDictionary dict,
			PageResources resources, PageContext pageContext, int objNumber, int genNumber, Destinations dests, boolean topLevelField, Stack<BaseFormField> fieldStack) throws PDFException {
		BaseFormField field = null;

		// A missing FT means this dictionary inherits its type. The parent's type and flags are
		// used when known, a dictionary with Kids becomes a plain container, and anything else is
		// reported and skipped by returning null.
		PdfName ft = (PdfName) dict.get("FT");
		int ff = PdfUtil.toInt(dict.get("Ff"));

		if (ft == null) {
			// Not the correct form field dictionary
			// check parent for FT
			if (parent != null && parent.getFieldType() != null) {
				ft = new PdfName(parent.getFieldType());
				ff = parent.getFieldFlags();
			} else if (dict.get("Kids") != null) {
				// Intermediary node that only holds kids
				return new ContainerField(form, parent, dict, resources, pageContext, objNumber, genNumber, dests, topLevelField, fieldStack);
			} else {
				if (AppLog.isDebug()) {
					System.out.println("Invalid Acroform field - field type missing"); //$NON-NLS-1$
				}
				return null;
			}
		}


		// The push-button bit is checked before the radio bit, so a dictionary with both becomes a
		// push button. A button with neither becomes a check box.
		if (ft.matches("Btn")) { //$NON-NLS-1$
			if ((ff & ButtonFormField.PUSHBUTTON_FLAG) > 0) {
				// Push button
				field = new ColoredField(form, parent, dict, resources, pageContext, objNumber, genNumber, dests, topLevelField, fieldStack);
			} else if ((ff & ButtonFormField.RADIO_FLAG) > 0) {
				// Radio button grouping
				field = new RadioGroupField(form, parent, dict, resources, pageContext, objNumber, genNumber, dests, topLevelField, fieldStack);
			} else {
				field = new CheckBoxBase(form, parent, dict, resources, pageContext, objNumber, genNumber, dests, topLevelField, fieldStack);
			}
		} else if (ft.matches("Tx")) { //$NON-NLS-1$
			field = new TextFormField(form, parent, dict, resources, pageContext, objNumber, genNumber, dests, topLevelField, fieldStack);
		} else if (ft.matches("Ch")) { //$NON-NLS-1$
			// Bit 0x20000 of Ff selects a combo box, and without it a choice field is a list.
			if ((ff & 0x20000) > 0) {
				field = new ComboBoxField(form, parent, dict, resources, pageContext, objNumber, genNumber, dests, topLevelField, fieldStack);
			} else {
				field = new ListFormField(form, parent, dict, resources, pageContext, objNumber, genNumber, dests, topLevelField, fieldStack);
			}
		} else if (ft.matches("Sig")) { //$NON-NLS-1$
			field = new SignatureFormField(form, parent, dict, resources, pageContext, objNumber, genNumber, dests, topLevelField, fieldStack);
		} else {
			// Any other FT aborts creation of this field. createKids catches this for kids, so one
			// bad kid does not stop its siblings.
			throw new PDFException("Unknown field type: " + ft.getName()); //$NON-NLS-1$
		}

		return field;
	}

	protected abstract void updateDataNode(XmlNode dataNode);

	public void loadConfig(XmlNode node) throws PDFException {
		loadFromConfig(node);
	}

	protected abstract void loadFromNodes(XmlNode value, XmlNode configNode) throws PDFException;

	protected abstract void loadFromConfig(XmlNode config) throws PDFException;

	protected abstract void writeDataNode(XmlNode node, boolean writeNew);

	/**
	 * True when this field's template has a traversal element containing at least one traverse
	 * child, or when any descendant has one.
	 */
	public boolean hasTraversal() {
		boolean result = false;
		if (configNode != null) {
			XmlNode traversalNode = configNode.getChild("traversal"); //$NON-NLS-1$
			if (traversalNode != null && traversalNode.getChild("traverse") != null) { //$NON-NLS-1$
				return true;
			}
		}

		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				if (((BaseFormField) kids.get(i)).hasTraversal()) {
					return true;
				}
			}
		}

		return result;
	}

	protected void addWidget(FormWidget widget) {
		widgets.addElement(widget);
	}

	protected abstract void writeTo(PdfWriter writer) throws PDFException, IOException;

	protected final void writeXml(PrintWriter writer) throws PDFException {
	}
	
	/**
	 * Prints nothing for a blank value. Otherwise writes a leading space, the name, and the
	 * XML-escaped value in double quotes, then ends the line.
	 */
	protected void writeAttribute(PrintWriter writer, String name, String value) {
		if (!PdfUtil.isBlank(value)) {
			writer.println(" " + name + "=\"" + PdfUtil.escapeXml(value, null) + "\"");
		}
	}

	/**
	 * Returns the ref of the first traverse child whose operation equals the given one ignoring
	 * case. With nullMatch, a traverse that has no operation attribute also matches. Returns null
	 * when the node, the traversal or a matching traverse is absent.
	 */
	private static String findTraversalRef(XmlNode node, String operation, boolean nullMatch) {
		if (node == null) {
			return null;
		}

		XmlNode traversal = node.getChild("traversal"); //$NON-NLS-1$
		if (traversal != null) {
			Vector traverseNodes = traversal.getChildren("traverse"); //$NON-NLS-1$
			XmlNode traverseNode;
			for (int i = 0; i < traverseNodes.size(); i++) {
				traverseNode = (XmlNode) traverseNodes.get(i);
				String op = traverseNode.getAttribute("operation"); //$NON-NLS-1$
				if (operation.equalsIgnoreCase(op) || op == null && nullMatch) {
					return traverseNode.getAttribute("ref"); //$NON-NLS-1$
				}
			}
		}

		return null;
	}

	protected abstract void applyValue(Object value) throws PDFException;

	protected abstract void appendValue(StringBuffer buf, boolean exportEmpty) throws UnsupportedEncodingException;

	public void mergeInto(Hashtable table) {
	}

	/**
	 * Converts PDF quadding into the internal alignment code: Q 0 gives 2, Q 1 gives 0, Q 2 gives
	 * 4. A missing Q or any other number yields -1, meaning unset.
	 */
	public static int getTextAlignment(PdfDictionary fieldDict) throws PDFException {
		int align = -1;
		if (fieldDict.get("Q") != null) {
			// Q: 0 left, 1 centered, 2 right
			int intAlign = PdfUtil.toInt(fieldDict.get("Q"));
			if (intAlign == 0) {
				align = 2;
			} else if (intAlign == 1) {
				align = 0;
			} else if (intAlign == 2) {
				align = 4;
			}
		}
		return align;
	}

	/**
	 * Joins partial names up the Parent chain with dots. For a parent T "a" and a child T "b" the
	 * result is "a.b". A child without T yields just "a", and a blank parent name adds no dot, so
	 * the result is "b". With no names at all it is an empty string.
	 */
	public static String buildFullName(PdfDictionary dict) throws PDFException {
		String parentName = null;
		String partialName;
		if (dict.get("T") != null) {
			partialName = ((PdfString) dict.get("T")).getText();
		} else {
			partialName = null;
		}
		if (dict.get("Parent") != null) {
			parentName = buildFullName((PdfDictionary) dict.get("Parent"));
		}
		StringBuffer buffer = new StringBuffer();
		boolean hasParentName = false;
		if (!PdfUtil.isBlank(parentName)) {
			buffer.append(parentName);
			hasParentName = true;
		}
		if (partialName != null) {
			if (hasParentName) {
				buffer.append(".");
			}
			buffer.append(partialName);
		}
		return buffer.toString();
	}

	public void addKid(BaseFormField kid) {
		kids.addElement(kid);
	}

	protected abstract void loadFromDict(BaseFormField parent, PdfDictionary fieldDict) throws PDFException;

	/**
	 * Fills name, flags, alignment and trigger actions, then calls loadFromDict last so subclasses
	 * see these values. Flags are inherited from the parent only when Ff is absent and no flags
	 * are already set.
	 */
	protected void initFromDict(BaseFormField parent, PdfDictionary dict, Destinations dests, PageContext pageContext) throws PDFException {
		PdfString s = (PdfString) dict.get("T");
		if (s != null) {
			fieldName = s.getText();
		}

		if (dict.get("Ff") != null) { //$NON-NLS-1$
			fieldFlags = PdfUtil.toInt(dict.get("Ff")); //$NON-NLS-1$
		} else if (fieldFlags == 0 && this.parent != null) {
			// inherit the flags from the parent field
			fieldFlags = this.parent.getFieldFlags();
		}
		horzTextAlign = getTextAlignment(dict);

		// Each AA key maps to a list of parsed actions, which stays empty for a null entry. If
		// parsing reports JavaScript, the whole document is marked as containing it. A new
		// TriggerActions object replaces the old one only when AA exists.
		PdfDictionary actionsDict = (PdfDictionary) dict.getEntry("AA");
		if (actionsDict != null) {
			TriggerActions triggerActions = new TriggerActions();
			Enumeration<?> keys = actionsDict.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				PdfDictionary action = (PdfDictionary) actionsDict.get(key);
				Vector actions = new Vector();
				if (action != null) {
					if (ActionDictionaryUtil.collectActions(action, actions, dests, pageContext.getOptionalContent())) {
						getAcroForm().getDocument().setContainsJavaScript(true);
					}
				}
				triggerActions.put(key, actions);
			}

			this.triggerActions = triggerActions;
		}

		loadFromDict(parent, dict);
	}

	@Override
	public String getUserName() {
		try {
			// Reads TU and returns null when the entry is absent or reading it throws, logging the
			// error in that case.
			PdfValue alt = fieldDict.get("TU"); //$NON-NLS-1$
			if (alt != null) {
				return alt.getText();
			}
		} catch (PDFException e1) {
			AppLog.log(e1);
		}
		return null;
	}

	@Override
	public String getAltFieldName() {
		try {
			// Reads the same TU entry as getUserName, so both return the same text.
			PdfValue alt = fieldDict.get("TU"); //$NON-NLS-1$
			if (alt != null) {
				return alt.getText();
			}
		} catch (PDFException e1) {
			AppLog.log(e1);
		}

		return null;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	@Override
	public String getFullFieldName() {
		// Joins partial names from the root down. For a root "form" with a kid "total" the result
		// is "form.total".
		return parent == null ? getFieldName() : parent.getFullFieldName() + "." + getFieldName(); //$NON-NLS-1$
	}

	/**
	 * Resolves alignment from the nearest level that sets one: this field, then its ancestors
	 * recursively, then the form's quadding.
	 */
	public int getHorzTextAlign() {
		if (horzTextAlign != -1) {
			return horzTextAlign;
		}
		if (parent != null && parent.getHorzTextAlign() != -1) {
			return parent.getHorzTextAlign();
		}

		return acroForm.getQuadding();
	}

	@Override
	public Vector getKids() {
		return kids;
	}

	@Override
	public String getMapFieldName() {
		try {
			// TM supplies the export or mapping name and also serves as the last lookup key in
			// resolveNodes.
			PdfValue map = fieldDict.get("TM"); //$NON-NLS-1$
			if (map != null) {
				return map.getText();
			}
		} catch (PDFException e1) {
			AppLog.log(e1);
		}
		return null;
	}

	@Override
	public TriggerActions getTriggerActions() {
		return triggerActions;
	}

	@Override
	public Vector getWidgets() {
		return widgets;
	}

	public FieldInfo getFieldInfo() {
		FieldInfo info;
		try {
			// Falls back to an empty FieldInfo when building it from the dictionary throws.
			info = new FieldInfo(fieldDict, resources, pageContext, acroForm.getDefaultAppearance());
		} catch (PDFException e) {
			info = new FieldInfo();
		}
		return info;
	}

	/**
	 * Produces an identifier-like name. Everything from the first '[' on is cut when a ']' follows
	 * it, then every character other than a letter, digit, '_', '-' or '.' is dropped. For
	 * "1st[2]" the steps give "1st" and then "_1st", because a leading character that is neither a
	 * letter nor '_' gets a '_' prefix. "#@" leaves nothing and becomes "InvalidName", and a null
	 * name gives "".
	 */
	protected String getSafeName() {
		String newName = fieldName;
		if (newName != null) {
			int openBracketIx = newName.indexOf('[');
			int closedBracketIx = newName.indexOf(']');
			if (openBracketIx != -1 && closedBracketIx != -1 && openBracketIx < closedBracketIx) {
				newName = newName.substring(0, openBracketIx);
			}
			char[] buf = new char[newName.length()];
			int cnt = 0;
			for (int i = 0; i < newName.length(); i++) {
				char ch = newName.charAt(i);
				if (Character.isDigit(ch) || Character.isLetter(ch) || ch == '_' || ch == '-' || ch == '.') {
					buf[cnt] = ch;
					cnt++;
				}
			}
			newName = new String(buf, 0, cnt);

			if (newName.length() > 0 && !Character.isLetter(newName.charAt(0)) && newName.charAt(0) != '_') {
				newName = "_" + newName; //$NON-NLS-1$
			}

			if (newName.length() == 0) {
				newName = "InvalidName"; //$NON-NLS-1$
			}

			return newName;
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	public boolean hasWidgets() {
		return widgets != null && widgets.size() > 0;
	}

	@Override
	public boolean isNoExport() {
		return (getFieldFlags() & FLAG_NO_EXPORT) != 0;
	}

	@Override
	public boolean isReadOnly() {
		return (getFieldFlags() & FLAG_READ_ONLY) != 0;
	}

	@Override
	public boolean isRequired() {
		return (getFieldFlags() & FLAG_REQUIRED) != 0;
	}

	public PdfDictionary getDictionary() {
		return fieldDict;
	}

	public BaseFormField getParent() {
		return parent;
	}

	public abstract void recalculate() throws PDFException;

	/**
	 * Runs each JavaScript calculate action in order and skips the other kinds. When the script's
	 * rc is true, a returned value is applied through applyValue, and a null value only redraws
	 * the widgets. A false rc leaves the field unchanged. Nothing runs without a script handler or
	 * trigger actions.
	 */
	public void runCalculateActions(FormField sourceField) throws PDFException {
		FormScripting jsHandler = getScriptHandler();

		if (jsHandler == null || getTriggerActions() == null) {
			return;
		}

		Vector actions = getTriggerActions().getCalculateActions();

		if (actions == null) {
			return;
		}

		for (int i = 0; i < actions.size(); i++) {
			Action action = (Action) actions.get(i);
			if (action instanceof JSAction) {
				ScriptFormField sourceFormField = null;
				if (sourceField != null) {
					sourceFormField = jsHandler.wrapFormField(sourceField);
				}

				JsEvent response = jsHandler.fireCalculate((JSAction) action, jsHandler.wrapFormField(this), sourceFormField, this.getFullFieldName());

				if (response.jsGet_rc()) {
					if (response.jsGet_value() != null) {
						applyValue(response.jsGet_value());
					} else {
						refreshWidgets();
					}
				}
			}
		}
	}

	public abstract String getFieldType();

	/**
	 * Unlike bindValues, this also loads the value right away. It keeps the current nodes when the
	 * source is null or no binding matches.
	 */
	public void applyBinding(ValueSource source) throws PDFException {
		TemplateNode nodes = null;
		if (source != null) {
			nodes = BaseFormField.resolveNodes(this, source);
		}
		if (nodes != null) {
			configNode = nodes.getTemplate();
			valueNode = nodes.getData();

			if (valueNode == null) {
				applyDefaultValue();
			} else {
				loadFromNodes(valueNode, configNode);
			}
		}
	}

	void setAcroForm(AcroFormImpl form) {
		acroForm = form;
	}

	public AcroFormImpl getAcroForm() {
		return acroForm;
	}

	public boolean hasKids() {
		return kids != null && kids.size() > 0;
	}

	@Override
	public void reset() throws PDFException {
		// Resets only the kids here, recursively, so a subclass that holds a value must clear it
		// itself.
		for (int i = 0; i < kids.size(); i++) {
			((BaseFormField) kids.get(i)).reset();
		}
	}

	protected abstract boolean isValueEmpty();

	/**
	 * An empty value is exported only when the caller asks for empties.
	 */
	protected boolean shouldExport(boolean exportEmpty) {
		return !isValueEmpty() || exportEmpty;
	}

	@Override
	public void setAltFieldName(String name) {
		fieldDict.put("TU", new PdfString(name));
	}

	/**
	 * Keeps the cached flags and the Ff entry in sync. The boolean setters below go through here,
	 * so they also update the dictionary.
	 */
	@Override
	public void setFieldFlags(int ff) {
		fieldFlags = ff;
		if (fieldDict != null) {
			fieldDict.put("Ff", new PdfInteger(ff));
		}
	}

	@Override
	public void setFieldName(String name) {
		this.fieldName = name;
		if (fieldDict != null) {
			fieldDict.put("T", new PdfString(name));
		}
	}

	@Override
	public void setHidden(boolean hidden) {
		// Applies to every widget of this field only, not to the widgets of its kids.
		for (int i = 0; i < widgets.size(); i++) {
			((FormWidget) widgets.elementAt(i)).setHidden(hidden);
		}
	}

	/**
	 * Maps the internal code back to PDF Q: 0 becomes 1 (centered), 4 becomes 2 (right), and any
	 * other value, including 2, becomes 0 (left). Widgets redraw only when the value changes.
	 */
	public void setHorzTextAlign(int newTextAlignment) throws PDFException {
		if (horzTextAlign != newTextAlignment) {
			horzTextAlign = newTextAlignment;
			if (fieldDict != null) {
				int jsAlignment = 0; // default is left text alignment
				if (newTextAlignment == 0) {
					jsAlignment = 1;
				} else if (newTextAlignment == 4) {
					jsAlignment = 2;
				}

				fieldDict.put("Q", new PdfInteger(jsAlignment));
			}
			refreshWidgets();
		}
	}

	@Override
	public void setMapFieldName(String name) {
		fieldDict.put("TM", new PdfString(name));
	}

	@Override
	public void setNoExport(boolean noexport) {
		if (noexport) {
			// Read-modify-write on the flag bits. For flags 3 (read-only and required), setting
			// no-export gives 7, and clearing it afterwards gives 3 again.
			setFieldFlags(getFieldFlags() | FLAG_NO_EXPORT);
		} else {
			setFieldFlags(getFieldFlags() & (~FLAG_NO_EXPORT));
		}
	}

	@Override
	public void setPrintable(boolean printable) {
		for (int i = 0; i < widgets.size(); i++) {
			((FormWidget) widgets.get(i)).setPrintable(printable);
		}
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		if (readOnly) {
			setFieldFlags(getFieldFlags() | FLAG_READ_ONLY);
		} else {
			setFieldFlags(getFieldFlags() & (~FLAG_READ_ONLY));
		}
	}

	@Override
	public void setRequired(boolean required) {
		if (required) {
			setFieldFlags(getFieldFlags() | FLAG_REQUIRED);
		} else {
			setFieldFlags(getFieldFlags() & (~FLAG_REQUIRED));
		}
	}

	@Override
	public void setTriggerActions(TriggerActions triggerActions) {
		this.triggerActions = triggerActions;
	}

	@Override
	public void setUserName(String name) {
		fieldDict.put("TU", new PdfString(name));
	}

	/**
	 * Flattens this subtree into a table keyed by full name. Kids' entries are merged after this
	 * field's own, so a descendant with the same full name replaces the earlier entry.
	 */
	public Hashtable getFieldTable() {
		Hashtable result = new Hashtable();

		if (getFullFieldName() != null) {
			result.put(getFullFieldName(), this);
		}

		for (int i = 0; i < kids.size(); i++) {
			result.putAll(((BaseFormField) kids.get(i)).getFieldTable());
		}

		return result;
	}

	@Override
	public String toString() {
		return "[Field FullName=" + getFullFieldName() + " Type=" + getFieldType() + "]";
	}

	/**
	 * Appends kids to the tab order depth-first, each kid followed by its own descendants. Without
	 * a template, kids keep dictionary order. With one, they are sorted by position and then
	 * chained by traversal refs, starting at the "first" ref or at index 0.
	 */
	public void collectTabOrder(Vector tabOrderVector) {
		if (hasKids()) {
			if (configNode == null) {
				for (int i = 0; i < kids.size(); i++) {
					BaseFormField kidField = (BaseFormField) kids.get(i);
					tabOrderVector.add(kidField);
					kidField.collectTabOrder(tabOrderVector);
				}
			} else {
				// order the kids by position, then follow the traversal references

				Vector<BaseFormField> orderedKids = new Vector<BaseFormField>();
				orderedKids.addAll(kids);
				Collections.sort(orderedKids, new PositionComparator());
				// find the start
				int currentIx = 0;
				String currentRef = null;
				if (configNode.getChild("traversal") != null) {
					currentRef = findTraversalRef(configNode, "first", false); //$NON-NLS-1$
					if (currentRef != null) {
						currentIx = indexOfFieldName(currentRef, orderedKids);
						if (currentIx == -1) {
							currentIx = 0;
						}
					}
				}

				BaseFormField currentField;
				while (orderedKids.size() > 0) {
					currentField = orderedKids.remove(currentIx);
					tabOrderVector.add(currentField);
					currentField.collectTabOrder(tabOrderVector);
					// After removing the last item, the index would point past the end. For sorted
					// kids [A, B, C] at index 2, removing C leaves size 2, so the index wraps to
					// 0. Otherwise the index already names the next kid by position.
					if (currentIx == orderedKids.size()) {
						currentIx = 0; // we've removed one item from the list, so the size has changed
					}
					currentRef = findTraversalRef(currentField.configNode, "next", true); //$NON-NLS-1$
					int nextIx;
					// When a next ref names no remaining kid, this field's own template "next" ref
					// is tried. The loop ends when that ref is absent or the same as the current
					// one, and the position-based index is then kept.
					while (currentRef != null) {
						nextIx = indexOfFieldName(currentRef, orderedKids);
						if (nextIx == -1) {
							TemplateNode nodes = BaseFormField.resolveNodes(this, acroForm.getXfaForm());
							if (nodes != null) {
								String parentRef = findTraversalRef(nodes.getTemplate(), "next", true); //$NON-NLS-1$
								currentRef = currentRef.equalsIgnoreCase(parentRef) ? null : parentRef;
							} else {
								currentRef = null;
							}
						} else {
							currentIx = nextIx;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the index of the first field whose partial name equals the given name ignoring case,
	 * or -1. Fields with no name never match.
	 */
	private int indexOfFieldName(String fullFieldName, Vector possiblesSent) {
		int foundIx = -1;
		BaseFormField dbf;
		for (int i = 0; i < possiblesSent.size(); i++) {
			dbf = (BaseFormField) possiblesSent.get(i);
			if (dbf.getFieldName() != null && fullFieldName.equalsIgnoreCase(dbf.getFieldName())) {
				foundIx = i;
				break;
			}
		}

		return foundIx;
	}

	/**
	 * Marks work as done through a one-element array used as an out parameter, and ignores a null
	 * array.
	 */
	protected void markDone(Integer[] done) {
		if (done != null) {
			done[0] = 1;
		}
	}

	/**
	 * Chains JavaScript validate actions: each one sees the value the previous one returned. The
	 * first event with rc false is returned at once. Otherwise the result is the last event, or
	 * null for a blank value, no handler, no validate actions or no JavaScript action.
	 */
	protected JsEvent validate(String value) {
		JsEvent result = null;

		if (!PdfUtil.isBlank(value)) {
			FormScripting jsHandler = getScriptHandler();

			if (jsHandler == null || getTriggerActions() == null || getTriggerActions().getValidateActions() == null) {
				return null;
			}

			Vector actions = getTriggerActions().getValidateActions();
			String validationValue = value;

			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction) {
					ScriptFormField formField = jsHandler.wrapFormField(this);

					result = jsHandler.fireValidate((JSAction) actions.get(i), formField, validationValue, validationValue, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
							this.getFullFieldName(), validationValue);

					if (result.jsGet_rc()) {
						validationValue = result.jsGet_value().toString();
					} else {
						return result;
					}
				}
			}
		}

		return result;
	}

	protected void refreshWidgets() throws PDFException {
		for (int i = 0; i < widgets.size(); i++) {
			((FormWidget) widgets.elementAt(i)).refresh();
		}
	}

	/**
	 * Adds a "field" child carrying the name attribute, then lets the subclass fill in its
	 * configuration.
	 */
	protected void writeNode(XmlNode dataModelNode) {
		XmlNode fieldNode = new XmlNode("field");
		dataModelNode.addChild(fieldNode);

		String fieldName = getFieldName();
		if (fieldName != null) {
			fieldNode.setAttribute("name", fieldName);
		}
		saveConfig(fieldNode);
	}

	/**
	 * The partial name is written before the subclass body, so T always precedes the rest of the
	 * entries.
	 */
	protected final void writeFieldHeader(PdfWriter writer) throws PDFException, IOException {
		if (getFieldName() != null) {
			writer.write("/T (" + getFieldName() + ")\n");
		}
		writeTo(writer);
	}

	/**
	 * Runs keystroke actions as one full-value change: the change runs from 0 to the value's
	 * length. Each action sees the value returned by the one before it. The first rejection is
	 * returned at once, and a blank value, no handler or no keystroke actions give null.
	 */
	protected JsEvent processKeystroke(String changedValue) {
		JsEvent result = null;

		if (PdfUtil.isBlank(changedValue)) {
			return result;
		}

		FormScripting jsHandler = getScriptHandler();
		if (jsHandler == null || getTriggerActions() == null || getTriggerActions().getKeystrokeActions() == null) {
			return null;
		}

		Vector actions = getTriggerActions().getKeystrokeActions();

		String ksValue = changedValue;

		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof JSAction) {
				ScriptFormField sfField = jsHandler.wrapFormField(this);

				result = jsHandler.fireKeystroke((JSAction) actions.get(i), sfField, Integer.valueOf(0), "", "", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Integer.valueOf(0),
						Integer.valueOf(ksValue.length()), this.getFullFieldName(), ksValue, Boolean.TRUE);

				if (result.jsGet_rc()) {
					ksValue = result.jsGet_value().toString();
				} else {
					return result;
				}
			}
		}

		return result;
	}

	protected abstract void saveConfig(XmlNode fieldNode);
	
	/**
	 * Walks up from this field, itself included, while the type matches and returns the first
	 * named field. It returns null when the type changes or the root is passed first.
	 */
	private BaseFormField findNamedAncestor() {
		// find an ancestor (possibly this field) with the same type that
		// has a non-null name.
		BaseFormField ancestor = this;
		while (ancestor != null && ancestor.getFieldType() == getFieldType()) {
			if (ancestor.getFieldName() != null) {
				return ancestor;
			}
			ancestor = ancestor.getParent();
		}
		
		if (AppLog.isDebug()) {
			System.out.println("Trying to add a widget to an 'empty field' and parent 'real field' could not be found");
		}
		
		return null;
	}

	/**
	 * Processes the Kids array of one field. An entry with neither T nor Kids is a bare widget and
	 * is attached to the nearest named ancestor of the same type, using the object and generation
	 * numbers from its reference. Any other entry becomes a kid field that is pushed onto the
	 * shared stack for the constructor loop. An exception while creating a kid is logged and that
	 * kid is skipped.
	 */
	private static void createKids(BaseFormField field, Destinations dests, Stack<BaseFormField> tempList) throws PDFException {
		PdfArray kids = (PdfArray) field.getDictionary().get("Kids");
		if (kids == null) {
			return;
		}
		for (int i = 0; i < kids.size(); i++) {
			PdfReference kidRef = (PdfReference) kids.getRaw(i);
			PdfDictionary kidDict = (PdfDictionary) kids.get(i);
			if (kidDict.get("T") == null && kidDict.get("Kids") == null) {
				// this is likely a FormWidget, so we won't be able to place it inside the field.
				BaseFormField ancestor = field.findNamedAncestor();
				if (ancestor != null) {
					FormWidget result = FormWidget.create(ancestor, kidDict, field.pageContext, dests, field.resources,
							kidRef.getObjectNumber(), kidRef.getGeneration());
					if (result != null) {
						ancestor.addWidget(result);
					}
				}
			} else {
				BaseFormField kidField = null;
				try {
					kidField = instantiateField(field.acroForm, field, kidDict, field.resources, field.pageContext,
							kidRef.getObjectNumber(), kidRef.getGeneration(), dests, false, tempList);
				} catch (Exception ex) {
					// continue without the kid
					Log.e("error creating field", Log.getStackTraceString(ex));
				}

				if (kidField != null) {
					field.addKid(kidField);
				} else if (AppLog.isDebug()) {
					System.out.println("Null Kid Field");
				}
			}
		}
	}

	/**
	 * Searches depth-first: this field's own widgets first, then each kid's subtree in order, and
	 * returns the first hit or null.
	 */
	public static FormWidget findWidget(BaseFormField field, int objNum, int gen) {
		if (field == null) {
			return null;
		}

		FormWidget resultWidget;

		Vector widgets = field.getWidgets();
		for (int i = 0; i < widgets.size(); i++) {
			resultWidget = (FormWidget) widgets.get(i);
			if (resultWidget.getFieldFlags() == objNum && resultWidget.getTabOrder() == gen) {
				return resultWidget;
			}
		}

		Vector kids = field.getKids();
		for (int i = 0; i < kids.size(); i++) {
			resultWidget = findWidget((BaseFormField) kids.get(i), objNum, gen);

			if (resultWidget != null) {
				return resultWidget;
			}
		}
		return null;
	}

	/**
	 * Merges every entry except Kids into the existing dictionary, overwriting values, then
	 * re-reads the field from the merged result. Kid dictionaries are applied recursively only to
	 * existing kids found by their T name, so no new kids are created here. Finally the data node
	 * is updated and the widgets redraw.
	 */
	public void applyDictionary(PdfDictionary dict) throws PDFException {
		if (dict == null) {
			return;
		}

		if (fieldDict != null) {
			String entryName;
			Enumeration<?> entries = dict.keys();
			while (entries.hasMoreElements()) {
				entryName = (String) entries.nextElement();
				if (!PdfUtil.equalsIgnoreCase(entryName, "Kids"))
					fieldDict.put(entryName, dict.get(entryName));
			}
		}

		if (fieldDict != null) {
			initFromDict(getParent(), fieldDict, acroForm.getDocument().getDestinations(), pageContext);
		} else {
			initFromDict(getParent(), dict, acroForm.getDocument().getDestinations(), pageContext);
		}

		PdfArray kidsArray = (PdfArray) dict.get("Kids");
		if (kidsArray != null && kidsArray.size() > 0) {
			for (int i = 0; i < kidsArray.size(); i++) {
				PdfDictionary kidDict = (PdfDictionary) kidsArray.get(i);
				if (kidDict != null) {
					PdfString s = (PdfString) kidDict.get("T");
					if (s != null && s.getTextValue() != null) {
						BaseFormField kidField = findKid(s.getTextValue());
						if (kidField != null) {
							kidField.applyDictionary(kidDict);
						}
					}
				}
			}
		}

		updateDataNode(valueNode);

		refreshWidgets();
	}

	protected abstract void applyDefaultValue() throws PDFException;

	public int getFieldFlags() {
		return fieldFlags;
	}

	/**
	 * Requires configNode to be set; true only when the template's bind element has
	 * match="global", ignoring case.
	 */
	protected boolean isGlobalBinding() {
		XmlNode bind = configNode.getChild("bind");
		return (bind != null && "global".equalsIgnoreCase(bind.getAttribute("match")));
	}

	/**
	 * Can return null, and every caller in this class checks for that before running scripts.
	 */
	protected FormScripting getScriptHandler() {
		return getAcroForm().getDocument().getJSHandler();
	}
}
