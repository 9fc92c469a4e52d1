/*
 * Exposes a PDF form field to Rhino scripts as a JavaScript Field object, using Rhino's jsGet_,
 * jsSet_ and jsFunction_ prefixes for properties and methods. Each wrapper holds a form field and,
 * optionally, one of its widgets. With a widget, appearance reads and writes touch only that
 * widget; without one, they touch every widget of the field. Value, option and flag members cast
 * the field to the form-field subtype they need. Script-side value writes go to the activity's UI
 * thread while the calling thread polls until they finish. The two nested classes supply the
 * constant tables Field.Border and Field.Display.
 */
package com.solvalio.notes.script;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.WidgetCheckBox;
import com.solvalio.android.pdf.annotations.WidgetText;
import com.solvalio.android.pdf.annotations.markup.FormWidget;
import com.solvalio.android.pdf.annotations.markup.RadioButtonWidget;
import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.form.ComboField;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.ListField;
import com.solvalio.android.pdf.form.PushButtonField;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.fields.ComboBoxField;
import com.solvalio.android.pdf.form.fields.CheckBoxBase;
import com.solvalio.android.pdf.form.fields.TextFormField;
import com.solvalio.android.pdf.form.fields.ListFormField;
import com.solvalio.android.pdf.form.fields.RadioGroupField;
import com.solvalio.android.pdf.form.fields.BaseFormField;
import com.solvalio.android.pdf.form.fields.ColoredField;
import com.solvalio.android.pdf.form.fields.ChoiceFormField;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.notes.javascript.format.FormScripting;
import com.solvalio.notes.javascript.format.ValueConverter;

import java.util.Arrays;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/**
 * Getters take their answer from the first widget and fall back to a neutral value when the field
 * is not of the needed subtype; setters of the same kind do nothing in that case.
 */
public class ScriptFormField extends ScriptableObject {

	/**
	 * Maps the script border names to the one-letter style codes stored on widgets, and back again
	 * in jsGet_borderStyle.
	 */
	public static class BorderStyle extends ScriptableObject {
		public static final String SOLID = "solid"; //$NON-NLS-1$
		public static final String BEVELED = "beveled"; //$NON-NLS-1$
		public static final String DASHED = "dashed"; //$NON-NLS-1$
		public static final String INSET = "inset"; //$NON-NLS-1$
		public static final String UNDERLINE = "underline"; //$NON-NLS-1$

		public String getClassName() {
			return "Field.Border"; //$NON-NLS-1$
		}

		/**
		 * The input is not checked for null, so callers run validate first, as jsSet_borderStyle
		 * does. Any name other than dashed, beveled, inset or underline maps to 'S', so "solid"
		 * and unknown names both give the solid code.
		 */
		public static char getBorderStyleChar(String type) {

			if (type.equals(DASHED))
				return 'D';
			else if (type.equals(BEVELED))
				return 'B';
			else if (type.equals(INSET))
				return 'I';
			else if (type.equals(UNDERLINE))
				return 'U';
			return 'S';
		}

		/**
		 * Returns true only for the five exact lowercase names. The match is case-sensitive, so
		 * "Solid" is rejected and a border write with it is ignored.
		 */
		public static boolean validate(String type) {
			if (type == null)
				return false;

			if (type.equals(SOLID) || type.equals(BEVELED) || type.equals(DASHED) || type.equals(INSET)
					|| type.equals(UNDERLINE)) {
				return true;
			}

			return false;
		}

		public String jsGet_s() {
			return SOLID;
		}

		public String jsGet_b() {
			return BEVELED;
		}

		public String jsGet_d() {
			return DASHED;
		}

		public String jsGet_i() {
			return INSET;
		}

		public String jsGet_u() {
			return UNDERLINE;
		}
	}

	/**
	 * Holds the four display codes 0 to 3. jsSet_display compares them with equals, so any Integer
	 * of the same value from a script matches.
	 */
	public static class DisplayMode extends ScriptableObject {
		public static final Integer visible = new Integer(0);
		public static final Integer hidden = new Integer(1);
		public static final Integer noView = new Integer(2);
		public static final Integer noPrint = new Integer(3);

		public String getClassName() {
			return "Field.Display"; //$NON-NLS-1$
		}

		public Integer jsGet_visible() {
			return visible;
		}

		public Integer jsGet_hidden() {
			return hidden;
		}

		public Integer jsGet_noView() {
			return noView;
		}

		public Integer jsGet_noPrint() {
			return noPrint;
		}
	};

	/**
	 * Null when the wrapper stands for the whole field. When set, it is one of the field's
	 * widgets, and appearance members act on it alone.
	 */
	private Widget widget;
	/**
	 * Always set after jsConstructor receives a FormField or a Widget. It is the widget's own
	 * field in the second case.
	 */
	private FormField field;

	/**
	 * Returns the wrapped widget if there is one, else the field's first widget. Returns null when
	 * the field has no widgets, which most getters below do not guard against.
	 */
	private Widget firstWidget() {
		if (widget != null)
			return widget;

		Vector vWidgets = field.getWidgets();
		return (vWidgets != null && vWidgets.size() > 0) ? (Widget) vWidgets.get(0) : null;
	}

	/**
	 * Builds a new script-side Field through Rhino so the result gets the same parent scope and
	 * prototype as this wrapper. The args reach jsConstructor as a FormField, so the child is not
	 * bound to a widget. Context.exit in finally balances enterContext even if newObject throws.
	 */
	private ScriptFormField wrapField(FormField f) {
		Context cx = FormScripting.enterContext();
		try {
			Object[] args = new Object[] { f };
			ScriptFormField result = (ScriptFormField) cx.newObject(getParentScope(), "Field", args); //$NON-NLS-1$
			return result;
		} finally {
			Context.exit();
		}
	}

	/**
	 * Returns a new Vector rather than the field's own list, so callers can loop over it while the
	 * field's widget list changes. It holds just the bound widget, or all of the field's widgets.
	 */
	private Vector allWidgets() {
		Vector vWidgets = new Vector();

		if (widget != null) {
			vWidgets.add(widget);
		} else {
			vWidgets.addAll(field.getWidgets());
		}
		
		return vWidgets;
	}

	/**
	 * Mouse, focus and blur triggers live on a widget. The trigger set is created and attached to
	 * the first widget on first use so a later put is kept.
	 */
	private TriggerActions widgetTriggerActions() {
		TriggerActions ta = firstWidget().getTriggerActions();
		if (ta == null) {
			ta = new TriggerActions();
			firstWidget().setTriggerActions(ta);
		}

		return ta;
	}

	/**
	 * Keystroke, validate, calculate and format triggers live on the field itself, and their set
	 * is created on first use in the same way.
	 */
	private TriggerActions fieldTriggerActions() {
		TriggerActions ta = field.getTriggerActions();
		if (ta == null) {
			ta = new TriggerActions();
			field.setTriggerActions(ta);
		}

		return ta;
	}

	public String getClassName() {
		return "Field"; //$NON-NLS-1$
	}

	/**
	 * A FormField gives a field-wide wrapper. A Widget binds that widget and takes its field. Any
	 * other argument leaves both members null.
	 */
	public void jsConstructor(Object param) {
		if (param instanceof FormField) {
			field = (FormField) param;
		} else if (param instanceof Widget) {
			widget = (Widget) param;
			field = widget.getField();
		}
	}

	public String jsFunction_buttonGetCaption() {
		return firstWidget().getCaption();
	}

	/**
	 * The caption is written only when the face index i is 0 and the field is a ColoredField. It
	 * then goes on every widget in scope, while other faces are ignored.
	 */
	public void jsFunction_buttonSetCaption(String cap, Integer i) {
		Vector vWidgets = allWidgets();

		for (int x = 0; x < vWidgets.size(); x++) {
			if (field instanceof ColoredField) {
				if (i.intValue() == 0) {
					((Widget) vWidgets.get(x)).setCaption(cap);
				}
			}
		}
	}

	/**
	 * Passing null for both option lists removes all items. Any exception is printed and
	 * swallowed, so the script sees no error.
	 */
	public void jsFunction_clearItems() {
		try {
			if (field instanceof ChoiceField) {
				((ChoiceField) field).setOptions(null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each list is trimmed against its own size. For example, index 2 on a field with three
	 * display options but two export options removes only the third display option. setOptions
	 * then takes export values first and display values second.
	 */
	public void jsFunction_deleteItemAt(Integer itemIndex) {
		if (field instanceof ChoiceFormField) {

			ChoiceField field = (ChoiceField) this.field;

			int index = itemIndex.intValue();

			java.util.Vector displayOpts = field.getDisplayOptions();
			if (index > -1 && index < displayOpts.size())
				displayOpts.remove(index);

			java.util.Vector storageOpts = field.getExportOptions();
			if (index > -1 && index < storageOpts.size())
				storageOpts.remove(index);

			field.setOptions(storageOpts, displayOpts);
		}
	}

	/**
	 * A field with kids returns one newly built wrapper per kid. A leaf field returns an array
	 * holding only this wrapper.
	 */
	public ScriptFormField[] jsFunction_getArray() {
		ScriptFormField[] result;

		Vector vKids = field.getKids();
		if (vKids != null && vKids.size() > 0) {
			result = new ScriptFormField[vKids.size()];
			for (int x = 0; x < vKids.size(); x++) {
				result[x] = wrapField((FormField) vKids.get(x));
			}
			return result;
		} else {
			result = new ScriptFormField[] { this };
		}

		return result;
	}

	/**
	 * A null index reads as 0 and a null flag reads as false. Index -1 picks the last item, so on
	 * display options A, B, C the results are "C" for -1, "B" for 1 and "" for 3. Asking for
	 * export values when the export list is null or empty falls through to the display list.
	 */
	public String jsFunction_getItemAt(Integer idx, Boolean exportValue) {
		int index = 0;
		boolean useExportValue = false;

		if (idx != null)
			index = idx.intValue();

		if (exportValue != null)
			useExportValue = exportValue.booleanValue();

		if (field instanceof ChoiceField) {
			ChoiceField field = (ChoiceField) this.field;

			if (useExportValue && field.getExportOptions() != null && field.getExportOptions().size() > 0) {
				if (index == -1) {
					return (String) field.getExportOptions().get(field.getExportOptions().size() - 1);
				} else if (index >= 0 && index < field.getExportOptions().size()) {
					return (String) field.getExportOptions().get(index);
				}
			} else {
				if (field.getDisplayOptions() != null && field.getDisplayOptions().size() > 0) {
					if (index == -1) {
						return (String) field.getDisplayOptions().get(field.getDisplayOptions().size() - 1);
					} else if (index >= 0 && index < field.getDisplayOptions().size()) {
						return (String) field.getDisplayOptions().get(index);
					}
				}
			}
		}

		return ""; //$NON-NLS-1$
	}

	/**
	 * When the field has no export list, one is made as a copy of the display options before the
	 * insert, so both lists keep the same length and order. A storage value of null or the text
	 * "undefined" takes the display value. Index -1 appends to both lists, and any index past the
	 * display size inserts nothing, though setOptions still runs.
	 */
	public void jsFunction_insertItemAt(String displayValue, String storageValue, Integer i) {
		if (field instanceof ChoiceField) {
			ChoiceField field = (ChoiceField) this.field;

			Vector vDisplayOptions = field.getDisplayOptions();
			if (vDisplayOptions == null)
				vDisplayOptions = new Vector();

			Vector vExportOptions = field.getExportOptions();
			if (vExportOptions == null) {
				vExportOptions = new Vector();
				vExportOptions.addAll(vDisplayOptions);
			}

			if (storageValue == null || storageValue.equals("undefined")) //$NON-NLS-1$
				storageValue = displayValue;

			int index = 0;
			if (i != null)
				index = i.intValue();

			if (index == -1) {
				vDisplayOptions.insertElementAt(displayValue, vDisplayOptions.size());
				vExportOptions.insertElementAt(storageValue, vExportOptions.size());
			} else if (index >= 0 && index <= vDisplayOptions.size()) {
				vDisplayOptions.insertElementAt(displayValue, index);
				vExportOptions.insertElementAt(storageValue, index);
			}

			field.setOptions(vExportOptions, vDisplayOptions);
		}
	}

	/**
	 * A check box counts as checked for any value except "Off", compared without regard to case,
	 * including a null value's string form. For a radio group, the index picks a widget, and the
	 * result is true only when the group's value equals that widget's on value.
	 */
	public Boolean jsFunction_isBoxChecked(Integer index) {

		if (field instanceof CheckBoxField) {
			return jsGet_value().toString().equalsIgnoreCase("Off") ? Boolean.FALSE : Boolean.TRUE; //$NON-NLS-1$
		} else if (field instanceof RadioButtonGroupField) {
			RadioButtonGroupField rField = (RadioButtonGroupField) field;
			RadioButtonWidget widget = (RadioButtonWidget) rField.getWidgets().get(index);
			if (rField.getValue() != null && rField.getValue().equals(widget.getOnValue()))
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}

		return Boolean.FALSE;
	}

	/**
	 * Trigger names match without regard to case, and an unknown name returns without change. The
	 * chosen trigger's action list is replaced by a single JSAction holding the script, so a
	 * second setAction for the same trigger discards the first.
	 */
	public void jsFunction_setAction(String trigger, String script) {
		String tType = null;
		TriggerActions ta = null;
		if (trigger.equalsIgnoreCase("Keystroke")) { //$NON-NLS-1$
			tType = TriggerActions.KEYSTROKE;
			ta = fieldTriggerActions();
		} else if (trigger.equalsIgnoreCase("Validate")) { //$NON-NLS-1$
			tType = TriggerActions.VALIDATE;
			ta = fieldTriggerActions();
		} else if (trigger.equalsIgnoreCase("Calculate")) { //$NON-NLS-1$
			tType = TriggerActions.CALCULATE;
			ta = fieldTriggerActions();
		} else if (trigger.equalsIgnoreCase("Format")) { //$NON-NLS-1$
			tType = TriggerActions.FORMAT;
			ta = fieldTriggerActions();
		} else if (trigger.equalsIgnoreCase("MouseUp")) { //$NON-NLS-1$
			tType = TriggerActions.MOUSE_UP;
			ta = widgetTriggerActions();
		} else if (trigger.equalsIgnoreCase("MouseDown")) { //$NON-NLS-1$
			tType = TriggerActions.MOUSE_DOWN;
			ta = widgetTriggerActions();
		} else if (trigger.equalsIgnoreCase("MouseEnter")) { //$NON-NLS-1$
			tType = TriggerActions.MOUSE_ENTERED;
			ta = widgetTriggerActions();
		} else if (trigger.equalsIgnoreCase("MouseExit")) { //$NON-NLS-1$
			tType = TriggerActions.MOUSE_EXITED;
			ta = widgetTriggerActions();
		} else if (trigger.equalsIgnoreCase("OnFocus")) { //$NON-NLS-1$
			tType = TriggerActions.FOCUS;
			ta = widgetTriggerActions();
		} else if (trigger.equalsIgnoreCase("OnBlur")) { //$NON-NLS-1$
			tType = TriggerActions.BLUR;
			ta = widgetTriggerActions();
		} else
			return;

		Vector vActions = new Vector();

		vActions.add(new JSAction(script));

		ta.put(tType, vActions);
	}

	/**
	 * Each element that is itself an array gives display text from item 0 and export text from
	 * item 1. A plain element gives the same text for both. For example, [["Yes","Y"],"No"] yields
	 * display Yes, No and export Y, No.
	 */
	public void jsFunction_setItems(Object items) throws PDFException {
		if (field instanceof ChoiceField) {
			ChoiceField field = (ChoiceField) this.field;
			Vector vDisplay = new Vector();
			Vector vStorage = new Vector();

			Object[] arr = null;
			if (items instanceof NativeArray) {
				arr = ((NativeArray) items).toArray();
			} else if (items instanceof Object[])
				arr = (Object[]) items;

			for (int i = 0; i < arr.length; ++i) {
				if (arr[i] instanceof NativeArray) {
					Object[] arr2 = ((NativeArray) arr[i]).toArray();
					vDisplay.add(arr2[0].toString());
					vStorage.add(arr2[1].toString());
				} else if (arr[i] instanceof Object[]) {
					Object[] arr2 = (Object[]) arr[i];
					vDisplay.add(arr2[0].toString());
					vStorage.add(arr2[1].toString());
				} else {
					vDisplay.add(arr[i].toString());
					vStorage.add(arr[i].toString());
				}
			}

			field.setOptions(vStorage, vDisplay);
		}
	}

	public String jsGet_borderStyle() {
		Widget w = firstWidget();
		if (w == null)
			// Field does not have a widget
			return null;

		char wStyle = firstWidget().getBorderStyle();
		switch (wStyle) {
		case 'B':
			return BorderStyle.BEVELED;
		case 'D':
			return BorderStyle.DASHED;
		case 'I':
			return BorderStyle.INSET;
		case 'U':
			return BorderStyle.UNDERLINE;
		default:
			return BorderStyle.SOLID;
		}
	}

	/**
	 * Border width and line width are the same widget value read through jsGet_lineWidth.
	 */
	public Integer jsGet_borderWidth() {
		return jsGet_lineWidth();
	}

	/**
	 * Walks the form's calculation order and compares full field names, so the position found is
	 * that of the first entry with this name. Returns null when the form has no order list or the
	 * field is not in it.
	 */
	public Integer jsGet_calcOrderIndex() {

		Vector vCalcOrder = ((BaseFormField) field).getAcroForm().getCalculationOrder();
		if (vCalcOrder != null) {
			for (int i = 0; i < vCalcOrder.size(); ++i) {
				if (((BaseFormField) vCalcOrder.get(i)).getFullFieldName().equals(field.getFullFieldName())) {
					return new Integer(i);
				}
			}
		}

		return null;
	}

	public Integer jsGet_charLimit() {
		if (field instanceof TextFormField) {
			return new Integer(((TextFormField) field).getMaxLength());
		}

		return null;
	}

	public Boolean jsGet_comb() {
		if (field instanceof TextFormField && ((TextFormField) field).isComb()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public Boolean jsGet_commitOnSelChange() {
		if (field instanceof ChoiceFormField) {
			return ((ChoiceFormField) field).isCommitOnSelChange() ? Boolean.TRUE : Boolean.FALSE;
		}
		return Boolean.FALSE;
	}

	/**
	 * One selected index returns a single Integer. Several, or none, return an Integer array,
	 * which is empty when no value matches an option. A non-choice field or a null value list
	 * gives -1.
	 */
	public Object jsGet_currentValueIndices() {

		if (field instanceof ChoiceFormField) {

			Vector vCurrentValues = ((ChoiceFormField) field).getValues();
			if (vCurrentValues != null) {

				int[] iSelected = ((ChoiceFormField) field).getSelectedIndices(vCurrentValues);

				if (iSelected.length == 1) {
					return new Integer(iSelected[0]);
				} else {
					Integer[] intArray = new Integer[iSelected.length];
					for (int i = 0; i < iSelected.length; ++i) {
						intArray[i] = new Integer(iSelected[i]);
					}
					return intArray;
				}
			}
		}

		return new Integer(-1);
	}

	/**
	 * Tries the subtypes in a fixed order and returns null for any field that matches none of
	 * them, such as a push button.
	 */
	public String jsGet_defaultValue() {
		if (field instanceof CheckBoxBase) {
			return ((CheckBoxBase) field).getDefaultValue();
		} else if (field instanceof RadioGroupField) {
			return ((RadioGroupField) field).getDefaultValue();
		} else if (field instanceof ChoiceFormField) {
			return ((ChoiceFormField) field).getDefaultValue();
		} else if (field instanceof TextFormField) {
			return ((TextFormField) field).getDefaultValue();
		}

		return null;
	}

	public Boolean jsGet_delay() {
		return Boolean.FALSE;
	}

	/**
	 * The checks run in order hidden, not printable, no view. A widget that is hidden and also
	 * non-printable therefore reports hidden, matching the flags jsSet_display writes for the
	 * hidden mode.
	 */
	public Integer jsGet_display() {
		Widget w = firstWidget();

		if (w.isHidden()) {
			return DisplayMode.hidden;
		}

		if (!w.isPrintable()) {
			return DisplayMode.noPrint;
		}

		if (w.isNoView()) {
			return DisplayMode.noView;
		}

		return DisplayMode.visible;
	}

	public Boolean jsGet_doNotScroll() {
		return field instanceof TextFormField && ((TextFormField) field).isDoNotScroll() ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Combo boxes store the opposite flag, so their spell-check setting is inverted to answer this
	 * property.
	 */
	public Boolean jsGet_doNotSpellCheck() {

		if (field instanceof TextFormField) {
			return ((TextFormField) field).isDoNotSpellCheck() ? Boolean.TRUE : Boolean.FALSE;
		} else if (field instanceof ComboBoxField) {
			return !((ComboBoxField) field).isSpellCheck() ? Boolean.TRUE : Boolean.FALSE;
		}

		return Boolean.FALSE;
	}

	public Object jsGet_doc() {
		return null;
	}

	public Boolean jsGet_editable() {
		return field instanceof ComboBoxField && ((ComboBoxField) field).isEditable() ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * For check boxes, each widget's on value is returned in widget order. For radio groups, each
	 * option is returned in its string form. Any other field returns an empty array, not null.
	 */
	public String[] jsGet_exportValues() {
		String[] values;

		if (field instanceof CheckBoxBase) {
			Vector vKids = ((CheckBoxBase) field).getWidgets();
			values = new String[vKids.size()];

			for (int x = 0; x < vKids.size(); x++) {
				values[x] = ((WidgetCheckBox) vKids.get(x)).getOnValue();
			}
		} else if (field instanceof RadioGroupField) {
			Vector vKids = ((RadioGroupField) field).getOptions();
			values = new String[vKids.size()];
			for (int x = 0; x < vKids.size(); x++) {
				values[x] = vKids.get(x).toString();
			}
		} else {
			values = new String[0];
		}

		return values;
	}

	public Boolean jsGet_fileSelect() {
		return field instanceof TextFormField && ((TextFormField) field).isFileSelect() ? Boolean.TRUE : Boolean.FALSE;
	}

	public Object[] jsGet_fillColor() {
		return JsColor.getJSColorArray(firstWidget().getBackground());
	}

	/**
	 * A field-wide wrapper reports true if any one of the field's widgets is hidden, and false
	 * when it has no widgets.
	 */
	public Boolean jsGet_hidden() {

		if (widget == null) {
			boolean isHidden = false;

			for (int i = 0; i < field.getWidgets().size(); ++i) {
				if (((Widget) field.getWidgets().get(i)).isHidden()) {
					isHidden = true;
				}
			}

			return isHidden;
		}

		return widget.isHidden();
	}

	/**
	 * The float border width is truncated to an int, so 1.5 reads back as 1.
	 */
	public Integer jsGet_lineWidth() {
		return new Integer((int) firstWidget().getBorderWidth());
	}

	public Boolean jsGet_multiline() {
		return field instanceof TextFormField && ((TextFormField) field).isMultiLine() ? Boolean.TRUE : Boolean.FALSE;
	}

	public Boolean jsGet_multipleSelection() {
		return field instanceof ListFormField && ((ListFormField) field).isMultiSelect() ? Boolean.TRUE
				: Boolean.FALSE;
	}

	/**
	 * A widget wrapper on a field with more than one widget gets its list position added, so the
	 * widget at position 1 of field addr is named "addr.1". Matching uses equals. With a single
	 * widget, or on a field-wide wrapper, the plain full name is returned.
	 */
	public String jsGet_name() {

		if (widget != null) {
			if (field.getWidgets().size() > 1) {

				Vector vWidgets = field.getWidgets();
				for (int i = 0; i < vWidgets.size(); ++i) {
					if (vWidgets.get(i).equals(widget)) {
						return field.getFullFieldName() + "." + i;
					}
				}
			}
		}

		return field.getFullFieldName();
	}

	public Integer jsGet_numItems() {
		if (field instanceof ChoiceFormField) {
			Vector vOpts = ((ChoiceFormField) field).getDisplayOptions();
			if (vOpts != null) {
				return new Integer(vOpts.size());
			}
		}

		return new Integer(0);
	}

	/**
	 * One widget returns its page index as an Integer. Several widgets return an Integer array in
	 * widget order. A null or empty widget list gives -1.
	 */
	public Object jsGet_page() throws PDFException {

		Vector vWidgets = field.getWidgets();
		if (vWidgets != null && vWidgets.size() == 1) {
			FormWidget fw = (FormWidget) vWidgets.get(0);
			return new Integer(fw.getPage().getPageIndex());
		} else if (vWidgets != null && vWidgets.size() > 1) {
			Integer[] pages = new Integer[vWidgets.size()];

			for (int i = 0; i < vWidgets.size(); ++i) {
				FormWidget fw = (FormWidget) vWidgets.get(i);
				pages[i] = new Integer(fw.getPage().getPageIndex());
			}

			// A field with several widgets returns the page index of each widget.
			return pages;
		}

		return new Integer(-1);
	}

	public Boolean jsGet_password() {
		return field instanceof TextFormField && ((TextFormField) field).isPassword() ? Boolean.TRUE : Boolean.FALSE;
	}

	public Boolean jsGet_readonly() {
		return field.isReadOnly() ? Boolean.TRUE : Boolean.FALSE;
	}

	public Boolean jsGet_required() {
		return field.isRequired() ? Boolean.TRUE : Boolean.FALSE;
	}

	public Object[] jsGet_strokeColor() {
		return JsColor.getJSColorArray(firstWidget().getBorderColor());
	}

	public String jsGet_submitName() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * The text color is read from the field's info rather than from a widget, so it is the same
	 * for every widget wrapper of the field.
	 */
	public Object[] jsGet_textColor() {
		return JsColor.getJSColorArray(((BaseFormField) field).getFieldInfo().getTextColor());
	}

	/**
	 * Subtypes are tested in this order, and the first match decides. A field matching none of
	 * them reports "unknown".
	 */
	public String jsGet_type() {

		if (field instanceof TextField) {
			return "text"; //$NON-NLS-1$
		} else if (field instanceof CheckBoxField) {
			return "checkbox"; //$NON-NLS-1$
		} else if (field instanceof RadioButtonGroupField) {
			return "radiobutton"; //$NON-NLS-1$
		} else if (field instanceof SignatureField) {
			return "signature"; //$NON-NLS-1$
		} else if (field instanceof ComboField) {
			return "combobox"; //$NON-NLS-1$
		} else if (field instanceof ListField) {
			return "listbox"; //$NON-NLS-1$
		} else if (field instanceof PushButtonField) {
			return "button"; //$NON-NLS-1$
		} else {
			return "unknown"; //$NON-NLS-1$
		}
	}

	public String jsGet_userName() {
		return field.getUserName();
	}

	/**
	 * Text values pass through ValueConverter.parse, so numeric-looking text can reach the script
	 * as a number. A choice field with more than one value returns an array. With one value, it
	 * returns that value parsed, and with none, the parse of null. A signature field gives
	 * "signature" only when it has been signed, and other types give null.
	 */
	public Object jsGet_value() {
		Object result = null;

		if (field instanceof TextField) {
			result = ValueConverter.parse(((TextField) field).getValue());
		} else if (field instanceof CheckBoxField) {
			result = ((CheckBoxField) field).getValue();
		} else if (field instanceof RadioButtonGroupField) {
			result = ((RadioButtonGroupField) field).getValue();
		} else if (field instanceof SignatureField) {
			result = ((SignatureField) field).hasBeenSigned() ? "signature" : null; //$NON-NLS-1$
		} else if (field instanceof ChoiceField) {
			Vector vValues = ((ChoiceField) field).getValues();
			if (vValues != null && vValues.size() > 1) {
				// MultiSelect. Return an array of values
				result = vValues.toArray();
			} else {
				result = ValueConverter.parse(vValues == null || vValues.isEmpty() ? null : vValues.get(0).toString());
			}
		}

		return result;
	}

	/**
	 * Unlike jsGet_value, signature fields return "signature" whether signed or not. Multiple
	 * choice values are combined by ValueConverter.join, and an empty choice gives "".
	 */
	public String jsGet_valueAsString() {

		if (field instanceof TextField) {
			return ((TextField) field).getValue();
		} else if (field instanceof CheckBoxField) {
			return ((CheckBoxField) field).getValue();
		} else if (field instanceof RadioButtonGroupField) {
			return ((RadioButtonGroupField) field).getValue();
		} else if (field instanceof SignatureField) {
			return "signature"; //$NON-NLS-1$
		} else if (field instanceof ChoiceField) {
			Vector vValues = ((ChoiceField) field).getValues();
			return vValues == null || vValues.isEmpty() ? "" : ValueConverter.join(vValues.toArray());
		}

		return null;
	}

	/**
	 * Names that fail validate are dropped without effect, so an unsupported style leaves every
	 * widget unchanged.
	 */
	public void jsSet_borderStyle(String style) {
		Vector vAllWidgets = allWidgets();

		if (BorderStyle.validate(style)) {
			for (int i = 0; i < vAllWidgets.size(); ++i) {
				((Widget) vAllWidgets.get(i)).setBorderStyle(BorderStyle.getBorderStyleChar(style));
			}
		}
	}

	public void jsSet_borderWidth(Integer borderWidth) {
		jsSet_lineWidth(borderWidth);
	}

	/**
	 * The limit is stored on the field and copied to each text widget, so the two stay equal after
	 * a change.
	 */
	public void jsSet_charLimit(Integer limit) {
		if (field instanceof TextFormField) {
			((TextFormField) field).setMaxLen(limit);

			// Also set the max length on the text widgets.
			Vector vWidgets = field.getWidgets();
			for (int i = 0; i < vWidgets.size(); ++i) {
				if (vWidgets.get(i) instanceof WidgetText) {
					((WidgetText) vWidgets.get(i)).setMaxLength(limit);
				}
			}
		}
	}

	public void jsSet_comb(Boolean comb) {
		if (field instanceof TextFormField && comb != null) {
			((TextFormField) field).setComb(comb.booleanValue());
		}
	}

	public void jsSet_commitOnSelChange(Boolean commit) {
		if (field instanceof ChoiceFormField) {
			((ChoiceFormField) field).setCommitOnSelChange(commit);
		}
	}

	/**
	 * Accepts one number, a Java Number array or a script array of numbers. Other types return
	 * without change. The indices are turned into export values by the field and stored as its
	 * current values, so one index of 1 selects the second option's export value.
	 */
	public void jsSet_currentValueIndices(Object indices) throws PDFException {
		if (field instanceof ChoiceFormField) {
			int[] iArr;

			ChoiceFormField field = (ChoiceFormField) this.field;

			if (indices instanceof Number) {
				iArr = new int[] { ((Number) indices).intValue() };
			}

			else if (indices instanceof Number[]) {
				Number[] nArr = (Number[]) indices;
				iArr = new int[nArr.length];
				for (int i = 0; i < nArr.length; ++i) {
					iArr[i] = nArr[i].intValue();
				}
			} else if (indices instanceof NativeArray) {
				Object[] arr = ((NativeArray) indices).toArray();
				iArr = new int[arr.length];

				for (int i = 0; i < arr.length; ++i) {
					iArr[i] = ((Number) arr[i]).intValue();
				}
			} else {
				// Unsupported value type
				return;
			}

			Vector exports = field.indicesToValues(iArr);
			field.setValues(exports);
		}
	}

	public void jsSet_defaultValue(String val) {
		if (field instanceof CheckBoxBase) {
			((CheckBoxBase) field).setDefaultValue(val);
		} else if (field instanceof RadioGroupField) {
			((RadioGroupField) field).setDefaultValue(val);
		} else if (field instanceof ChoiceFormField) {
			((ChoiceFormField) field).setDefaultValue(val);
		} else if (field instanceof TextFormField) {
			((TextFormField) field).setDefaultValue(val);
		}
	}

	public void jsSet_delay(Boolean b) {

		// Does not have any effect
	}

	/**
	 * Each mode sets three widget flags. Visible gives not hidden, viewable and printable. Hidden
	 * gives hidden, no view and not printable. noView gives viewable off but printable. noPrint
	 * gives visible on screen but not printable. A value outside 0 to 3 leaves a widget visible
	 * but not printable.
	 */
	public void jsSet_display(Integer dm) {
		Vector allWidgets = allWidgets();
		for (int i = 0; i < allWidgets.size(); ++i) {
			((Widget) allWidgets.get(i)).setHidden(DisplayMode.hidden.equals(dm));

			boolean noView = (DisplayMode.noView.equals(dm) || DisplayMode.hidden.equals(dm));
			((Widget) allWidgets.get(i)).setNoView(noView);

			boolean print = (DisplayMode.visible.equals(dm) || DisplayMode.noView.equals(dm));
			((Widget) allWidgets.get(i)).setPrintable(print);
		}
	}

	public void jsSet_doNotScroll(Boolean donotScroll) {
		if (field instanceof TextFormField && donotScroll != null) {
			((TextFormField) field).setDoNotScroll(donotScroll.booleanValue());
		}
	}

	public void jsSet_doNotSpellCheck(Boolean donotSpellCheck) {
		if (field instanceof TextFormField && donotSpellCheck != null) {
			((TextFormField) field).setDoNotSpellCheck(donotSpellCheck);
		} else if (field instanceof ComboBoxField && donotSpellCheck != null) {
			((ComboBoxField) field).setDoNotSpellCheck(donotSpellCheck.booleanValue());
		}
	}

	public void jsSet_editable(Boolean editable) {
		if (field instanceof ComboBoxField && editable != null) {
			((ComboBoxField) field).setEditable(editable.booleanValue());
		}
	}

	/**
	 * A script array is converted with toArray, and anything else is cast to Object[]. For a radio
	 * group, the existing option list is cleared and refilled in place with the new values, in
	 * order.
	 */
	public void jsSet_exportValues(Object exports) {
		Object[] arr = null;

		if (exports instanceof NativeArray) {
			arr = ((NativeArray) exports).toArray();
		} else
			arr = (Object[]) exports;

		if (field instanceof CheckBoxField) {
			Vector vWidgets = ((CheckBoxField) field).getWidgets();

			// Export values of check boxes are left unchanged.
			int exportSize = Math.max(arr.length, vWidgets.size());
			for (int i = 0; i < exportSize; ++i) {

			}
		} else if (field instanceof RadioButtonGroupField) {
			Vector vOpts = ((RadioButtonGroupField) field).getOptions();
			vOpts.removeAllElements();

			for (int i = 0; i < arr.length; ++i) {
				vOpts.add(arr[i]);
			}
		}
	}

	public void jsSet_fileSelect(Boolean fileSelect) {
		if (field instanceof TextFormField && fileSelect != null) {
			((TextFormField) field).setFileSelect(fileSelect.booleanValue());
		}
	}

	/**
	 * The color is converted once per widget from the script value, and every widget in scope gets
	 * the same background.
	 */
	public void jsSet_fillColor(Object fill) {
		Vector vWidgets = allWidgets();
		for (int i = 0; i < vWidgets.size(); ++i) {
			((Widget) vWidgets.get(i)).setBackground(JsColor.getJavaColor(ValueConverter.toArray(fill)));
		}
	}

	/**
	 * A widget wrapper changes only its widget. A field-wide wrapper sets the same flag on every
	 * widget, so jsGet_hidden then reports that flag.
	 */
	public void jsSet_hidden(Boolean hidden) {
		if (widget != null)
			widget.setHidden(hidden.booleanValue());
		else {
			for (int i = 0; i < field.getWidgets().size(); ++i) {
				((Widget) field.getWidgets().get(i)).setHidden(hidden.booleanValue());
			}
		}
	}

	public void jsSet_lineWidth(Integer width) {
		Vector vWidgets = allWidgets();
		for (int i = 0; i < vWidgets.size(); ++i) {
			((Widget) vWidgets.get(i)).setBorderWidth(width.floatValue());
		}
	}

	public void jsSet_multipleSelection(Boolean multi) {
		if (field instanceof ListFormField && multi != null) {
			((ListFormField) field).setMultiSelect(multi);
		}
	}

	public void jsSet_password(Boolean password) {
		if (field instanceof TextFormField && password != null) {
			((TextFormField) field).setPassword(password.booleanValue());
		}
	}

	/**
	 * Null leaves the read-only flag as it was, and any Boolean value is applied to the field as a
	 * whole.
	 */
	public void jsSet_readonly(Boolean readOnly) {

		if (readOnly != null)
			field.setReadOnly(readOnly);
	}

	public void jsSet_required(Boolean req) {
		if (req != null)
			((BaseFormField) field).setRequired(req);
	}

	public void jsSet_strokeColor(Object color) {
		Vector vWidgets = allWidgets();
		for (int i = 0; i < vWidgets.size(); ++i) {
			((Widget) vWidgets.get(i)).setBorderColor(JsColor.getJavaColor(ValueConverter.toArray(color)));
		}
	}

	public void jsSet_submitName(String name) {
		// Has no effect
	}

	/**
	 * Only ColoredField fields take a new text color, and others ignore the write.
	 */
	public void jsSet_textColor(Object color) {
		if (field instanceof ColoredField) {
			((ColoredField) field).setTextColor(JsColor.getJavaColor(ValueConverter.toArray(color)));
		}
	}

	public void jsSet_userName(String userName) {
		field.setUserName(userName);
	}

	/**
	 * The write runs on the activity's UI thread while the calling script thread waits. The
	 * one-element arrays let the Runnable report back through final locals. success[0] is set to 1
	 * by this code in the unsupported-type and failure branches, and is otherwise handed to the
	 * apply call.
	 */
	public void jsSet_value(final Object value) {
		final Integer[] success = new Integer[] { 0 };
		final PDFException[] failure = new PDFException[1];

		FormScripting.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try {
					String strValue = null;
					if (value == null) {
						strValue = null;
					} else {
						strValue = value.toString();
					}

					// Text values pass through ValueConverter.format before being applied, while
					// the other types use the plain string form of the value, or null.
					if (field instanceof TextField) {
						((TextFormField) field).applyValueChecked(ValueConverter.format(value), false, true, false, success);
					} else if (field instanceof CheckBoxField) {
						((CheckBoxBase) field).applyValue(strValue, true, success);
					} else if (field instanceof RadioButtonGroupField) {
						((RadioGroupField) field).applyValue(strValue, true, success);
					} else if (field instanceof ChoiceField) {

						// Java and script arrays are copied into a Vector so a multi-select choice
						// gets all values in one applyValues call. Single values use applyValue.
						if (value instanceof Object[]) {
							Vector values = new Vector(Arrays.asList((Object[]) value));
							((ChoiceFormField) field).applyValues(values, true, false, success);
						} else if (value instanceof NativeArray) {
							Vector values = new Vector(Arrays.asList(((NativeArray) value).toArray()));
							((ChoiceFormField) field).applyValues(values, true, false, success);
						} else {
							((ChoiceFormField) field).applyValue(strValue, true, false, success);
						}

					} else {
						success[0] = 1;
					}
				} catch (PDFException e) {
					e.printStackTrace();
					failure[0] = e;
					// Setting success here as well ends the caller's wait loop at once after a
					// failure instead of after the timeout.
					success[0] = 1;
				}
			}
		});

		synchronized (this) {
			long timeStart = System.currentTimeMillis();
			// Polls every 100 ms and gives up after 60000 ms, or at once on interrupt. A timeout
			// returns normally without throwing, so the script cannot tell a slow write from a
			// finished one.
			while (success[0].intValue() != 1 && System.currentTimeMillis() - timeStart < 60000) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
		// the script learns that the value was not set
		if (failure[0] != null)
			throw failure[0];
	}
}
