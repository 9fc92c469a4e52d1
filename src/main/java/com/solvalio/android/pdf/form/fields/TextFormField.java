/*
 * Models a PDF text field whose string value is mirrored into the dictionary's V entry and an XML
 * data node, with display formatting taken from the field's XML configuration. Each value change
 * goes through applyValueChecked. An equal value only refreshes, and a permission check may throw.
 * The value is then stored directly or, when a script handler exists, after keystroke and validate
 * scripts have run. User edits are queued on one background thread shared by all text fields,
 * while calculated values run inline. updateFormat turns picture patterns into a SimpleDateFormat
 * and FormatType, and the inset and line-height helpers convert configured lengths to PDF points.
 */
package com.solvalio.android.pdf.form.fields;

import android.util.Log;

import com.solvalio.android.xml.XmlNode;
import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoder;
import com.solvalio.notes.javascript.format.DateFormatUtil;
import com.solvalio.notes.javascript.format.FormScripting;
import com.solvalio.notes.javascript.format.ValueConverter;
import com.solvalio.notes.script.FormattedField;
import com.solvalio.notes.script.JsEvent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextFormField extends BaseFormField implements TextField, FormattedField {

	public static final String TEXT_TYPE = "Tx"; //$NON-NLS-1$

	public static final String FIELD_TYPE_NAME = "TextField"; //$NON-NLS-1$

	/**
	 * Bit masks within the field flags word; each getter tests its bit for non-zero and each
	 * setter sets or clears only that bit.
	 */
	private static final int MULTILINE_FLAG = 0x1000;
	private static final int PASSWORD_FLAG = 0x2000;
	private static final int FILE_SELECT_FLAG = 0x100000;
	private static final int DO_NOT_SPELL_CHECK_FLAG = 0x400000;
	private static final int DO_NOT_SCROLL_FLAG = 0x800000;
	private static final int COMB_FLAG = 0x1000000;

	// edits with scripts run one at a time, in the order they were made
	private static final ExecutorService edits = Executors.newSingleThreadExecutor();

	/**
	 * Written on the edit thread and read from other threads; volatile makes each stored value
	 * visible to later readers.
	 */
	private volatile String value;
	/**
	 * Loaded from MaxLen in loadFromDict and kept in step with the dictionary by setMaxLen.
	 */
	private int maxLength;

	/**
	 * Set by updateFormat; null until updateFormat first runs.
	 */
	private TextField.FormatType formatType;
	/**
	 * Assigned only when the configuration has a dateTimeEdit ui node and never cleared
	 * afterwards, so it may be null.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Filled lazily by getType from the keystroke script, then cached.
	 */
	private FormattedField.FormatType keystrokeType;
	String picturePattern;

	/**
	 * Order matters: findFirstStyle returns the first of these names present under the ui node.
	 */
	private static final String[] FORMAT_STYLE_NAMES = new String[] { "textEdit", "numericEdit", "dateTimeEdit", "passwordEdit",
			"barcode", "button", "checkButton", "choiceList", "defaultUi", "imageEdit", "signature" };

	public TextFormField(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary fieldDict, PageResources pageResources,
			PageContext pageContext, int objNum, int gen, Destinations destinations, boolean topLevelField, Stack<BaseFormField> fieldStack) throws PDFException {
		super(acroForm, parent, fieldDict, pageResources, pageContext, objNum, gen, destinations, topLevelField, fieldStack);
	}

	@Override
	public String getValue() {
		return value;
	}

	public boolean isPassword() {
		return (getFieldFlags() & PASSWORD_FLAG) > 0;
	}

	public void setPassword(boolean bPassword) {
		if (bPassword) {
			setFieldFlags(getFieldFlags() | PASSWORD_FLAG);
		} else {
			setFieldFlags(getFieldFlags() & ~PASSWORD_FLAG);
		}
	}

	@Override
	public boolean isMultiLine() {
		return (getFieldFlags() & MULTILINE_FLAG) > 0;
	}

	public boolean isFileSelect() {
		return (getFieldFlags() & FILE_SELECT_FLAG) > 0;
	}

	public void setFileSelect(boolean bFileSelect) {
		if (bFileSelect) {
			setFieldFlags(getFieldFlags() | FILE_SELECT_FLAG);
		} else {
			setFieldFlags(getFieldFlags() & ~FILE_SELECT_FLAG);
		}
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	public boolean isDoNotSpellCheck() {
		return (getFieldFlags() & DO_NOT_SPELL_CHECK_FLAG) > 0;
	}

	public void setDoNotSpellCheck(boolean bSpellCheck) {
		if (bSpellCheck) {
			setFieldFlags(getFieldFlags() | DO_NOT_SPELL_CHECK_FLAG);
		} else {
			setFieldFlags(getFieldFlags() & ~DO_NOT_SPELL_CHECK_FLAG);
		}
	}

	public boolean isDoNotScroll() {
		return (getFieldFlags() & DO_NOT_SCROLL_FLAG) > 0;
	}

	public void setDoNotScroll(boolean bDoNotScroll) {
		if (bDoNotScroll) {
			setFieldFlags(getFieldFlags() | DO_NOT_SCROLL_FLAG);
		} else {
			setFieldFlags(getFieldFlags() & ~DO_NOT_SCROLL_FLAG);
		}
	}

	public boolean isComb() {
		return (getFieldFlags() & COMB_FLAG) > 0;
	}

	public void setComb(boolean b) {
		if (b) {
			setFieldFlags(getFieldFlags() | COMB_FLAG);
		} else {
			setFieldFlags(getFieldFlags() & ~COMB_FLAG);
		}
	}

	/**
	 * Reads DV as a string; a read failure is logged and treated like a missing entry, giving
	 * null.
	 */
	@Override
	public String getDefaultValue() {
		try {
			PdfValue v = fieldDict.get("DV"); //$NON-NLS-1$

			if (v != null) {
				return v.stringValue();
			}

		} catch (PDFException e) {
			AppLog.log(e);
		}

		return null;
	}

	@Override
	public void setDefaultValue(String v) {
		// Null removes DV rather than storing an empty string.
		if (v != null) {
			fieldDict.put("DV", new PdfString(v)); //$NON-NLS-1$
		} else {
			fieldDict.remove("DV"); //$NON-NLS-1$
		}
	}

	@Override
	public void setMaxLen(int max) {
		this.maxLength = max;
		// The in-memory limit is updated even when there is no dictionary to write it to.
		if (fieldDict != null) {
			fieldDict.put("MaxLen", new PdfInteger(maxLength)); //$NON-NLS-1$
		}
	}

	@Override
	public void setValue(String value) throws PDFException {
		setValueInternal(value, true);
	}

	@Override
	public void clearValue() throws PDFException {
		// Clears to an empty string, so V stays present with empty text instead of being removed.
		setValue(""); //$NON-NLS-1$
	}

	public void setDateValue(int day, int month, int year, int hour, int minute, int second) throws PDFException {
		Calendar cal = Calendar.getInstance();
		// Calendar.set takes a zero-based month, so January is 0. dateFormat must already have
		// been set by updateFormat; otherwise the format call throws a NullPointerException.
		cal.set(year, month, day, hour, minute, second);

		setValue(dateFormat.format(cal.getTime()));
	}

	@Override
	public boolean isEmpty() {
		return isValueEmpty();
	}

	@Override
	public String getFieldType() {
		return TEXT_TYPE;
	}

	@Override
	public String getFieldTypeDesc() {
		return FIELD_TYPE_NAME;
	}

	@Override
	public void reset() throws PDFException {
		super.reset();

		// A missing DV gives null, and applying null removes V.
		setValue(getDefaultValue());
	}

	@Override
	protected boolean isValueEmpty() {
		return PdfUtil.isBlank(value);
	}

	@Override
	protected void loadFromDict(BaseFormField fParent, PdfDictionary fDict) throws PDFException {
		// Sets the value directly, with no scripts, permission check or dictionary write; a
		// missing V keeps the current value.
		if (fDict != null) {
			PdfValue v = fDict.get("V"); //$NON-NLS-1$
			if (v != null) {
				value = v.stringValue();
			}

			maxLength = PdfUtil.toInt(fDict.get("MaxLen")); //$NON-NLS-1$
		}
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		// Values set by scripts are converted to text and run inline (trapErrors off). Widgets are
		// refreshed even when the value is unchanged.
		applyValueChecked(ValueConverter.format(value), true, false, true, null);
	}

	@Override
	public void recalculate() throws PDFException {
		runCalculateActions(null);
	}

	@Override
	public void setPickedValue(String value, Calendar pendingFieldValue) throws PDFException {
		// The Calendar argument is ignored; only the string is applied.
		setValue(value);
	}

	public void setValueInternal(String value, boolean repaint) throws PDFException {
		applyValueChecked(value, repaint, true, false, null);
	}

	/**
	 * done is marked on every path, including just before the permission exception is thrown.
	 * equalsAsString decides equality, and an equal value skips scripts and storage.
	 */
	public void applyValueChecked(String value, boolean repaint, boolean trapErrors, boolean updateWidgets, Integer[] done) throws PDFException {
		if (PdfUtil.equalsAsString(value, this.value)) {
			markDone(done);

			if (updateWidgets)
				refreshWidgets();

			return;
		}

		PDFPermissions perms = getAcroForm().getDocument().getPermissions();
		// Filling is allowed when the document has no permissions object or the owner password was
		// entered. Otherwise the fill-form-fields permission must be granted.
		if (!(perms == null || perms.ownerPasswordEntered()) && !perms.isFillFormFieldsAllowed()) {
			markDone(done);
			throw new PDFPermissionException("No permission to fill form fields"); //$NON-NLS-1$
		}

		// Without a script handler the value is stored on the calling thread.
		if (getScriptHandler() == null) {
			applyValue(value, done);
		} else {
			setValueAsync(value, trapErrors, done);
		}

	}

	// a calculated value (trapErrors off) is set at once, so the next field in the calculation order reads it
	private void setValueAsync(final String value, final boolean trapErrors, final Integer[] done) {
		Runnable set = new Runnable() {
			@Override
			public void run() {
				String newValue = value;

				// The keystroke script runs first and may replace the text; validation then sees
				// the replaced text.
				JsEvent keyStrokeEvent = processKeystroke(newValue);
				if (keyStrokeEvent != null) {
					newValue = keyStrokeEvent.jsGet_value().toString();
				}

				JsEvent validateEvent = validate(newValue);
				if (validateEvent != null) {
					newValue = validateEvent.jsGet_value().toString();
				}

				// If either script sets rc to false the change is dropped: the value, V and the
				// data node stay as they were.
				if ((keyStrokeEvent != null && !keyStrokeEvent.jsGet_rc().booleanValue())
						|| (validateEvent != null && !validateEvent.jsGet_rc().booleanValue())) {
					markDone(done);
				} else {
					applyValue(newValue, done);

					// Only user edits (trapErrors on) start a recalculation, so a value set by the
					// calculation itself does not start another pass. calculateNow is posted to
					// the UI thread because this code runs on the edit thread.
					if (getScriptHandler() != null && trapErrors) {
						// recalculate on the UI thread
						FormScripting.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								getAcroForm().getDocument().calculateNow(TextFormField.this);
							}
						});

					}
				}
			}
		};
		// Queued edits run one at a time on the static executor, in submission order across all
		// text fields.
		if (trapErrors) {
			edits.execute(set);
		} else {
			set.run();
		}
	}

	private void applyValue(String value, Integer[] done) {
		// done is marked right after the in-memory value changes, before V, the data node and the
		// widgets are updated.
		this.value = value;

		markDone(done);

		// Password text is held only in memory and is never written to V or to the data node.
		if (fieldDict != null && !isPassword()) {
			if (value != null) {
				fieldDict.put("V", new PdfString(value)); //$NON-NLS-1$
			} else {
				fieldDict.remove("V"); //$NON-NLS-1$
			}
		}

		if (!isPassword()) {
			updateDataNode(valueNode);
		}

		try {
			// A widget refresh failure is printed and swallowed, so the stored value stands.
			refreshWidgets();
		} catch (PDFException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void updateDataNode(XmlNode dataNode) {
		if (dataNode != null) {
			dataNode.setText(value);

			// A globally bound field asks the whole form to refresh its appearances, not just this
			// field's widgets.
			if (isGlobalBinding()) {
				acroForm.refreshAppearances();
			}
		}
	}

	@Override
	protected void loadFromNodes(XmlNode xfaValue, XmlNode configNode) throws PDFException {
		// value either comes from the PDF or from the xml configuration.
		if (xfaValue != null && !PdfUtil.equalsIgnoreCase(value, xfaValue.getText())) {
			setValue(xfaValue.getText());
		}

		updateFormat();
	}

	// Takes the first child of the configuration's value node when the field has no value yet.
	@Override
	protected void applyDefaultValue() throws PDFException {
		// Applies only when the current value is blank and the value node has at least one child;
		// the first child's text is used.
		if (configNode != null && PdfUtil.isBlank(getValue())) {
			XmlNode valueParent = configNode.getChild("value"); //$NON-NLS-1$
			if (valueParent != null && valueParent.getChildCount() > 0) {
				String configValue = ((XmlNode) valueParent.getChildren().get(0)).getText();
				if (!PdfUtil.equalsIgnoreCase(value, configValue)) {
					setValue(configValue);
				}
			}
		}

		updateFormat();
	}

	@Override
	protected void loadFromConfig(XmlNode configNode) throws PDFException {
		// Restore value from configuration
		XmlNode valueNode = configNode.getChild("value"); //$NON-NLS-1$
		// The text passes through toStringOrNull and then setValue, so the normal script and
		// permission path applies.
		if (valueNode != null) {
			setValue(PdfUtil.toStringOrNull(valueNode.getText()));
		}
	}

	@Override
	protected void saveConfig(XmlNode fieldNode) {
		// Writes the current value as a "value" child, which is the shape loadFromConfig reads
		// back.
		XmlNode valueNode = new XmlNode("value"); //$NON-NLS-1$
		valueNode.setText(getValue());
		fieldNode.addChild(valueNode);
	}

	@Override
	protected void writeDataNode(XmlNode fieldNode, boolean writeNew) {
		// The element is named by getSafeName rather than by the field's full name.
		XmlNode valueNode = new XmlNode(getSafeName());
		valueNode.setText(getValue());
		fieldNode.addChild(valueNode);
	}

	@Override
	protected void writeTo(PdfWriter writer) throws IOException {
		String v = getValue();
		// A null value writes no V entry. Otherwise the text is encoded by FontEncoder and written
		// as a PDF string, followed by a newline.
		if (v != null) {
			byte[] bytes = FontEncoder.getInstance().encode(v, false);
			PdfString s = PdfString.encode(bytes, true, false);
			writer.writeText("/V "); //$NON-NLS-1$
			writer.write(s);
			writer.writeText("\n"); //$NON-NLS-1$
		}
	}

	@Override
	protected void appendValue(StringBuffer b, boolean exportEmpty) throws UnsupportedEncodingException {
		String value = getValue();
		if (value == null) {
			value = ""; //$NON-NLS-1$
		}

		// Name and value are both form-URL-encoded in UTF-8; for example, name "a b" with value
		// "x&y" gives "a+b=x%26y". A null value is sent as empty.
		b.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
	}
	
	@Override
	public TextField.FormatType getFormatType() {
		return formatType;
	}

	@Override
	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	private void updateFormat() {
		// formatType is reset to NORMAL on each call, but dateFormat keeps its last value when no
		// date branch runs.
		formatType = TextField.FormatType.NORMAL;
		if (configNode == null) {
			return;
		}

		XmlNode ui = configNode.getChild("ui"); 
		if (ui == null) {
			return;
		}

		// numericEdit is checked first, so it wins when numericEdit and dateTimeEdit are both
		// present.
		XmlNode formatNode = ui.getChild("numericEdit"); //$NON-NLS-1$
		if (formatNode != null) {
			formatType = TextField.FormatType.NUMERIC;
			return;
		}

		formatNode = ui.getChild("dateTimeEdit"); 
		if (formatNode != null) {
			// This default applies when the picture pattern is blank, and it is kept by
			// date.medium and date.default, which assign nothing.
			dateFormat = new SimpleDateFormat("MMM d, yyyy"); 

			formatType = TextField.FormatType.DATE;

			picturePattern = readPicturePattern();

			if (PdfUtil.isBlank(picturePattern)) {
				return;
			}

			// Named picture patterns map to fixed formats: time.* sets TIME, datetime.* sets
			// DATETIME, and date.* stays DATE.
			if (picturePattern.equals("date.short{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("MM/dd/yy"); //$NON-NLS-1$
			} else if (picturePattern.equals("date.medium{}")) { //$NON-NLS-1$
			} else if (picturePattern.equals("date.default{}")) { //$NON-NLS-1$
			} else if (picturePattern.equals("date.long{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("MMMM dd, yyyy"); //$NON-NLS-1$
			} else if (picturePattern.equals("date.full{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy"); //$NON-NLS-1$
			} else if (picturePattern.equals("time.short{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("hh:mm a"); //$NON-NLS-1$
				formatType = TextField.FormatType.TIME;
			} else if (picturePattern.equals("time.medium{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("hh:mm:ss a"); //$NON-NLS-1$
				formatType = TextField.FormatType.TIME;
			} else if (picturePattern.equals("time.default{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("hh:mm:ss a"); //$NON-NLS-1$
				formatType = TextField.FormatType.TIME;
			} else if (picturePattern.equals("time.long{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("hh:mm:ss a"); //$NON-NLS-1$
				formatType = TextField.FormatType.TIME;
			} else if (picturePattern.equals("time.full{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("hh:mm:ss a Z"); //$NON-NLS-1$
				formatType = TextField.FormatType.TIME;
			} else if (picturePattern.equals("datetime.default{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a"); //$NON-NLS-1$
				formatType = TextField.FormatType.DATETIME;
			} else if (picturePattern.equals("datetime.medium{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a"); //$NON-NLS-1$
				formatType = TextField.FormatType.DATETIME;
			} else if (picturePattern.equals("datetime.short{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("MM/dd/yy a hh:mm a"); //$NON-NLS-1$
				formatType = TextField.FormatType.DATETIME;
			} else if (picturePattern.equals("datetime.long{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss a"); //$NON-NLS-1$
				formatType = TextField.FormatType.DATETIME;
			} else if (picturePattern.equals("datetime.full{}")) { //$NON-NLS-1$
				dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm:ss a Z"); //$NON-NLS-1$
				formatType = TextField.FormatType.DATETIME;
			} else {
				// In a custom picture every H becomes h before any branch runs, so hours are
				// always read on the 12-hour clock.
				String pattern = picturePattern.replaceAll("H", "h"); //$NON-NLS-1$ //$NON-NLS-2$

				// For example, "time{HH:MM:SS A}" becomes "time{hh:MM:SS A}", loses "time" and the
				// braces, then maps A, S and M to give "hh:mm:ss a".
				if (pattern.startsWith("time{")) { //$NON-NLS-1$
					formatType = TextField.FormatType.TIME;

					pattern = pattern.replace("time", ""); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replace("{", ""); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replace("}", ""); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replaceAll("A", "a"); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replaceAll("S", "s"); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replaceAll("M", "m"); //$NON-NLS-1$ //$NON-NLS-2$

					// An invalid pattern makes SimpleDateFormat throw; each branch then falls back
					// to a fixed format and logs the stack trace.
					try {
						dateFormat = new SimpleDateFormat(pattern);
					} catch (Throwable t) {
						dateFormat = new SimpleDateFormat("hh:mm:ss a"); //$NON-NLS-1$
						Log.e("error", Log.getStackTraceString(t)); //$NON-NLS-1$ 
					}

				} else if (pattern.startsWith("h:") || pattern.startsWith("hh:")) { //$NON-NLS-1$
					formatType = TextField.FormatType.TIME;

					pattern = pattern.replaceAll("A", "a"); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replaceAll("S", "s"); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replaceAll("M", "m"); //$NON-NLS-1$ //$NON-NLS-2$

					try {
						dateFormat = new SimpleDateFormat(pattern);
					} catch (Throwable t) {
						dateFormat = new SimpleDateFormat("hh:mm:ss a"); //$NON-NLS-1$
						Log.e("error", Log.getStackTraceString(t)); //$NON-NLS-1$ 
					}

				} else if (pattern.contains("time")) { //$NON-NLS-1$
					formatType = TextField.FormatType.DATETIME;

					int timeIdx = pattern.indexOf("time"); //$NON-NLS-1$

					char[] patternChars = pattern.toCharArray();
					for (int i = 0; i < patternChars.length; i++) {
						if (patternChars[i] == 'M' && i > timeIdx) {
							patternChars[i] = 'm';
						}
					}

					pattern = new String(patternChars);
					pattern = pattern.replaceAll("Y", "y"); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replaceAll("D", "d"); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replaceAll("A", "a"); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replaceAll("S", "s"); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replace("time", ""); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replace("date", ""); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replace("{", ""); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replace("}", ""); //$NON-NLS-1$ //$NON-NLS-2$

					try {
						dateFormat = new SimpleDateFormat(pattern);
					} catch (Throwable t) {
						dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a"); //$NON-NLS-1$
						Log.e("error", Log.getStackTraceString(t)); //$NON-NLS-1$ 
					}

				} else {
					// Plain date patterns map only Y and D, so "date{DD.MM.YYYY}" gives
					// "dd.MM.yyyy" and M stays month.
					formatType = TextField.FormatType.DATE;

					pattern = pattern.replace("date", ""); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replace("{", ""); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replace("}", ""); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replaceAll("Y", "y"); //$NON-NLS-1$ //$NON-NLS-2$
					pattern = pattern.replaceAll("D", "d"); //$NON-NLS-1$ //$NON-NLS-2$

					try {
						dateFormat = new SimpleDateFormat(pattern);
					} catch (Throwable t) {
						dateFormat = new SimpleDateFormat("MMM d, yyyy"); //$NON-NLS-1$
						Log.e("error", Log.getStackTraceString(t)); //$NON-NLS-1$ 
					}
				}
			}
		}
	}

	/**
	 * Returns null when there is no configuration or no ui node; otherwise it returns the first
	 * style node found in FORMAT_STYLE_NAMES order.
	 */
	private XmlNode getUiStyle() {
		if (configNode == null) {
			return null;
		}

		XmlNode ui = configNode.getChild("ui"); //$NON-NLS-1$
		if (ui == null) {
			return null;
		}

		return findFirstStyle(ui, FORMAT_STYLE_NAMES);
	}

	private XmlNode findFirstStyle(XmlNode ui, String[] names) {
		for (int i = 0; i < names.length; i++) {
			XmlNode styleNode = ui.getChild(names[i]);
			if (styleNode != null) {
				return styleNode;
			}
		}

		return null;
	}

	private String readPicturePattern() {
		String pattern = ""; //$NON-NLS-1$

		// format/picture is preferred, and ui/picture is read only when that is blank. configNode
		// and its ui child must be non-null, which updateFormat checks before calling.
		XmlNode formatNode = configNode.getChild("format"); //$NON-NLS-1$

		if (formatNode != null) {
			XmlNode pictureNode = formatNode.getChild("picture");
			if (pictureNode != null) {
				pattern = pictureNode.getText();
			}
		}

		if (PdfUtil.isBlank(pattern)) {
			XmlNode pictureNode = configNode.getChild("ui").getChild("picture");
			if (pictureNode != null) {
				pattern = pictureNode.getText();
			}
		}

		return pattern;
	}

	public boolean hasSpecialFormat() {
		// Decided by the type detected from the keystroke script, not by the XML-derived
		// formatType.
		return !getType().equals(FormattedField.FormatType.NORMAL) && !getType().equals(FormattedField.FormatType.NUMERIC);
	}

	/**
	 * The parsed lineHeight is taken as millimetres and scaled by 72/25.4, so a parsed 25.4 gives
	 * 72 points. Without a para node or the attribute, the default comes back unchanged.
	 */
	public double resolveLineHeight(double defVal) {
		if (configNode == null) {
			return defVal;
		}

		// we treat mm as default scale
		// PDF default is 1/72 inch.
		XmlNode para = configNode.getChild("para");
		if (para != null) {
			String tmp = para.getAttribute("lineHeight");
			if (tmp != null) {
				double xfaLineHeightMM = NumberParser.parseLength(tmp);
				defVal = (xfaLineHeightMM / 25.4) * 72;
			}
		}
		
		return defVal;
	}

	public int resolveVAlign(int defVAlign) {
		if (configNode == null) {
			return defVAlign;
		}

		// Once a configuration exists the caller's default is ignored: the result starts at 1,
		// "middle" gives 0, "bottom" gives 3, and any other value keeps 1.
		int vAlign = 1;

		XmlNode para = configNode.getChild("para");
		if (para != null) {
			String align = para.getAttribute("vAlign");
			if (align != null) {
				if (align.equalsIgnoreCase("middle")) {
					vAlign = 0;
				} else if (align.equalsIgnoreCase("bottom")) {
					vAlign = 3;
				}
			}
		}

		return vAlign;
	}

	/**
	 * A margin attribute wins and is converted from millimetres to points; otherwise the inset
	 * comes from the border. Without a ui style node the default is returned unchanged.
	 */
	private double computeInset(double defaultInset, String insetName, int edgeIdx) {
		XmlNode uiSty = getUiStyle();
		if (uiSty != null) {
			XmlNode marginNode = uiSty.getChild("margin");
			if (marginNode != null) {
				String mValue = marginNode.getAttribute(insetName);
				if (mValue != null) {
					double mm = NumberParser.parseLength(mValue);
					defaultInset = (mm / 25.4) * 72;
					return defaultInset;
				}
			}

			XmlNode border = uiSty.getChild("border"); //$NON-NLS-1$
			// A missing or hidden border gives zero inset.
			if (border == null || PdfUtil.equalsIgnoreCase(border.getAttribute("presence"), "hidden")) { //$NON-NLS-1$
				defaultInset = 0;
			} else {
				// defaults to 0.5pt, in millimetres.
				defaultInset = 0.17638888888888887;

				// The edge at edgeIdx is used, or the last edge when fewer are listed. Embossed,
				// etched, lowered and raised strokes double the thickness.
				Vector edges = border.getChildren("edge"); //$NON-NLS-1$
				if (edges != null && edges.size() > 0) {
					XmlNode edge = null;
					if (edgeIdx < edges.size()) {
						edge = (XmlNode) edges.get(edgeIdx);
					} else {
						edge = (XmlNode) edges.get(edges.size() - 1);
					}

					String strValue = edge.getAttributeOr("thickness", "0.5pt"); //$NON-NLS-1$ //$NON-NLS-2$
					double edgeThickness = NumberParser.parseLength(strValue);

					String stroke = edge.getAttributeOr("stroke", "solid"); //$NON-NLS-1$ //$NON-NLS-2$

					if (stroke.equalsIgnoreCase("embossed") || stroke.equalsIgnoreCase("etched") || //$NON-NLS-1$ //$NON-NLS-2$
							stroke.equalsIgnoreCase("lowered") || stroke.equalsIgnoreCase("raised")) { //$NON-NLS-1$ //$NON-NLS-2$
						edgeThickness = edgeThickness * 2.0;
					}

					defaultInset = edgeThickness;
				}

				// convert to points.
				defaultInset = defaultInset / 25.4 * 2.0 * 72.0;
			}

		}
		return defaultInset;
	}

	/*
	 * Gives the top inset in pdf user space.
	 */
	public double getTopInset(double dflt) {
		// Reads the first border edge when the margin gives no topInset.
		return computeInset(dflt, "topInset", 0);
	}

	/*
	 * Gives the left inset in pdf user space.
	 */
	public double getLeftInset(double dflt) {
		// Reads the fourth border edge, or the last one when fewer are listed.
		return computeInset(dflt, "leftInset", 3);
	}

	public Calendar getCalendarValue() {
		Calendar ret = null;
		// Returns null without a date format, for a blank value, or when the text does not parse
		// with the current dateFormat.
		if (dateFormat != null && !PdfUtil.isBlank(value)) {
			try {
				Date value = dateFormat.parse(this.value);
				if (value != null) {
					ret = Calendar.getInstance();
					ret.setTime(value);
				}
			} catch (ParseException e) {
				// do nothing
			}
		}

		return ret;
	}
	
	@Override
	public FormattedField.FormatType getType() {
		// Computed once and cached. Detection runs only when there is exactly one keystroke action
		// and it is a JSAction; otherwise, or if reading the script fails, the type stays NORMAL.
		// Later changes to the actions are not seen.
		if (keystrokeType == null) {
			keystrokeType = FormattedField.FormatType.NORMAL;
			
			if(getTriggerActions() != null) {			
				Vector keyStrokeActions = getTriggerActions().getKeystrokeActions();				
				if (keyStrokeActions != null){
					if(keyStrokeActions.size() == 1 && keyStrokeActions.get(0) instanceof JSAction)	{
						try {
							keystrokeType = DateFormatUtil.detectFormatType(((JSAction) keyStrokeActions.get(0)).getJavascript());
						} catch (PDFException e) {
							//ignore
						}
					}
	
				}				
			}
		}

		return keystrokeType;
	}

}
