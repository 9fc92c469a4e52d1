/*
 * Abstract base for the on-page widgets of PDF form fields. create picks a concrete subclass from
 * the field's class, then loads the widget dictionary and builds an appearance from its AP entry.
 * loadFromDictionary reads highlight mode, alignment and the MK colors, caption and rotation. Font
 * and default-appearance text are derived lazily from the field info. The appearance is recorded
 * into a Picture that draw replays, with optional field highlighting on top. JavaScript trigger
 * actions run through the document's FormScripting handler. State changes (AS, F, BS) are written
 * back into the shared widget dictionary, and document listeners are notified.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.actions.AppearanceHolder;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.fields.BaseFormField;
import com.solvalio.android.pdf.form.fields.CheckBoxBase;
import com.solvalio.android.pdf.form.fields.ColoredField;
import com.solvalio.android.pdf.form.fields.ComboBoxField;
import com.solvalio.android.pdf.form.fields.FieldInfo;
import com.solvalio.android.pdf.form.fields.ListFormField;
import com.solvalio.android.pdf.form.fields.RadioGroupField;
import com.solvalio.android.pdf.form.fields.SignatureFormField;
import com.solvalio.android.pdf.form.fields.TextFormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.content.CustomRenderer;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.notes.script.JsEvent;
import com.solvalio.notes.script.ScriptFormField;
import com.solvalio.notes.javascript.format.FormScripting;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Concrete subclasses are created only through create, which also fills the dictionary and
 * appearance before the widget is used.
 */
public abstract class FormWidget extends AnnotationImpl implements Widget {
	/**
	 * Shared by every widget, so changing it changes highlighting of all fields. The MULTIPLY
	 * transfer mode tints the content underneath instead of covering it, so the appearance stays
	 * readable.
	 */
	public static final Paint highlightPaint;
	/**
	 * A two-pixel red outline that draw adds over the highlight when the field's Required flag is
	 * set.
	 */
	public static final Paint borderPaint;
	/**
	 * US symbols keep the decimal separator a dot, as PDF operators need. The pattern keeps at
	 * least one and at most seven decimals, so 15 formats as "15.0" and 10.25 as "10.25".
	 */
	public static final DecimalFormat decimalFormat;
	protected static final double fontScale = 0.62;

	/**
	 * Tab navigation position, set by create from its tabOrder argument.
	 */
	private int tabOrder;
	/**
	 * Default-appearance operator text (font, size, color). It stays null until getAppearanceText
	 * or getFont computes it, or setTextColor or setAppearanceText sets it.
	 */
	private String appearanceText;
	/**
	 * Null until updateFontAndText derives it; getFont and getResolvedFont compute it on first
	 * access.
	 */
	private PdfFont font;
	private int borderColor;
	private int backgroundColor;
	private String caption;
	/**
	 * Encoded from the H entry: 0 for I, missing or unknown names, 2 for O, 3 for P and 4 for T.
	 */
	private int highlightMode;
	private int fieldFlags;
	/**
	 * -1 means the widget has no alignment of its own, and getHorzTextAlign then uses the field's
	 * alignment.
	 */
	private int horzTextAlign;
	/**
	 * Selects one sub-appearance, both in the AP N dictionary and in the appearance holder's
	 * states.
	 */
	protected String appearanceState;
	protected BaseFormField formField;
	/**
	 * Page resources kept from loadFromDictionary so getCachedAppearance can build the appearance
	 * later.
	 */
	protected PageResources renderContext;
	/**
	 * Built at most once from AP. It stays null when AP is missing or building throws, so the next
	 * call tries again.
	 */
	protected AppearanceHolder cachedAppearance;
	protected final int reservedFlags = 0;
	protected final int reservedMode = 0;
	protected final int reservedStyle = 0;
	/**
	 * Degrees from the MK R entry; updateFontAndText reads it to choose between rectangle height
	 * and width.
	 */
	protected int rotation;

	static {
		// These paints and the formatter are created once per class load and reused by all
		// instances.
		highlightPaint = new Paint();
		highlightPaint.setColor(Color.rgb(205, 213, 255));
		highlightPaint.setStyle(Paint.Style.FILL);
		highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

		borderPaint = new Paint();
		borderPaint.setColor(Color.rgb(255, 0, 0));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);

		decimalFormat = new DecimalFormat("0.0######", new DecimalFormatSymbols(Locale.US));
	}

	/**
	 * Until loadFromDictionary runs, the widget has highlight mode 0, rotation 0 and alignment -1,
	 * so alignment defers to the field.
	 */
	public FormWidget(float pageHeight, BaseFormField field) {
		super(pageHeight);
		this.highlightMode = 0;
		this.horzTextAlign = -1;
		this.rotation = 0;
		setField(field);
	}

	/**
	 * Editing is refused only when the owner password was not entered and filling form fields is
	 * not permitted. When the field's form has no document, editing is allowed.
	 */
	public boolean canEdit() {
		PDFDocument doc = ((BaseFormField) getField()).getAcroForm().getDocument();
		if (doc != null) {
			PDFPermissions permissions = doc.getPermissions();
			if (!permissions.ownerPasswordEntered()
					&& !permissions.isFillFormFieldsAllowed()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The instanceof tests run in order, so a field matching several types gets the first match; a
	 * ColoredField becomes an ImagePushButton only when it is a push button. A null field type
	 * returns null, and any unmatched class throws PDFException. Every subclass is built with page
	 * height 0.
	 */
	public static FormWidget create(BaseFormField field, PdfDictionary widgetDict, PageContext cntxt, Destinations dests,
			PageResources resources, int flags, int tabOrder) throws PDFException {
		FormWidget widget = null;

		String type = field.getFieldType();

		if (type != null) {
			if (field instanceof RadioGroupField) {
				widget = new RadioButtonWidget(0, field);
			} else if (field instanceof CheckBoxBase) {
				widget = new CheckBoxWidget(0, field);
			} else if (field instanceof ColoredField) {
				if (((ColoredField) field).isPushButton()) {
					widget = new ImagePushButton(0, field);
				} else {
					widget = new ColoredWidget(0, field);
				}
			} else if (field instanceof TextFormField) {
				widget =  new TextFieldWidget(0, field);
			} else if (field instanceof ComboBoxField) {
				widget =  new ComboBoxWidget(0, field);
			} else if (field instanceof ListFormField) {
				widget = new ListBoxAnnotation(0, field);
			} else if (field instanceof SignatureFormField) {
				widget = new SignatureWidget(0, field);
			} else {
				throw new PDFException("Unsupported widget type: " + type);
			}
		}

		if (widget == null) {
			return null;
		}

		// Initialize the common settings
		widget.dictionary = widgetDict;
		// The dictionary is assigned first because loadFromDictionary reads the H entry through
		// the dictionary field.
		widget.loadFromDictionary(widgetDict, cntxt, resources, dests, 0);
		widget.setFieldFlags(flags);
		widget.setTabOrder(tabOrder);
		// With an AP entry, the appearance is built now using the caller's page context. Without
		// one, nothing is built here, and getDrawingPicture later asks getCachedAppearance.
		PdfDictionary appearances = (PdfDictionary) widgetDict.get("AP");//$NON-NLS-1$
		if (appearances != null) {
			widget.setAppearanceHolder(AppearanceBuilder.buildAppearance(appearances, cntxt,
					resources, widget.getRectangle()));
		}

		return widget;
	}

	/**
	 * An explicit font size keeps the field's font and appearance string as they are. A size of 0
	 * means auto size: the point size is 0.75 of the rectangle height, e.g. height 20 gives 15,
	 * and it is written into the Tf operator. Example: "/Helv 0 Tf 0 g" with font name Helv gives
	 * tfpos 1 and terPos 7, producing "/Helv 15.0 Tf 0 g". When the font name or appearance string
	 * is blank, appearanceText is left as it was.
	 */
	private void updateFontAndText() {
		PdfFont fieldFont = formField.getFieldInfo().getFont();
		if (formField.getFieldInfo().getFontSize() == 0f) {

			// point size from the field height, or its width when turned by 90 or 270 degrees
			float ptsize;
			ptsize = (float)(this.getRectangle().height() * 0.75);

			// True for 90 and 270 (90 % 180 is 90) but not 0 or 180. The text then runs along the
			// height, so the width bounds the glyph size.
			if (this.getRotation() % 90 == 0 && this.getRotation() % 180 != 0) {
				ptsize = (float)(this.getRectangle().width() * 0.75);
			}

			// auto-sized text is capped at 12pt for multi-line fields and 42pt otherwise
			if (formField instanceof TextFormField && ((TextFormField) formField).isMultiLine()) {
				ptsize = Math.min(12f, ptsize);
			} else {
				ptsize = Math.min(42f, ptsize);
			}

			font = fieldFont.deriveFont(ptsize);

			// put the computed size into the font operator of the appearance string
			FieldInfo info = formField.getFieldInfo();
			String astxt = info.getAppearanceString();
			if (!PdfUtil.isBlank(formField.getFieldInfo().getFontName()) && !PdfUtil.isBlank(astxt)) {
				int tfpos = astxt.indexOf(formField.getFieldInfo().getFontName());
				int terPos = astxt.indexOf(" Tf"); //$NON-NLS-1$
				if(tfpos == -1) {
					// When the font name is not found, a new "/Name size" prefix is built. It
					// replaces everything before " Tf" when that exists; otherwise " Tf " and the
					// whole old string follow.
					this.appearanceText = "/" + info.getFontName() + " " + decimalFormat.format(ptsize) + (terPos == -1 ? " Tf " + astxt : astxt.substring(terPos)); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					this.appearanceText = astxt.substring(0, tfpos) + formField.getFieldInfo().getFontName() + " " + decimalFormat.format(ptsize) + astxt.substring(terPos); //$NON-NLS-1$
				}
			}

		} else {
			this.font = fieldFont;
			this.appearanceText = formField.getFieldInfo().getAppearanceString();
		}
	}

	public void onInitialize() {
	}

	/**
	 * Drops the current appearance, renders it again, then notifies listeners. A PDFException from
	 * either step is caught here and ends the method before the event fires.
	 */
	public void refresh() throws PDFException {
		try {
			invalidateAppearance();
			renderContent(null, null);
			fireModifiedEvent();
		} catch (PDFException e) {
		}
	}

	/**
	 * Only forced calls re-render, and hidden widgets are skipped. Render failures are logged, and
	 * the result is always null.
	 */
	@Override
	public PdfDictionary prepareForDocument(PDFDocument oDocument,
			boolean bForced) {
		try {
			if (bForced && !isHidden()) {
				renderContent(null, null);
			}
		} catch (PDFException e) {
			AppLog.log(e);
		}
		return null;
	}

	/**
	 * Passes an empty change and supplies newChar as the current value.
	 */
	public String applyKeystrokeActions(String value, String newChar, int selectStart) {
		return this.applyKeystroke(value, "", newChar, selectStart); //$NON-NLS-1$
	}

	/**
	 * Runs each JavaScript keystroke action in list order and skips other action types. The
	 * selection start and end are both selectStart, i.e. a caret with no selection. Without a
	 * handler or keystroke actions, value comes back unchanged.
	 */
	public String applyKeystroke(String value, String change, String current, int selectStart) {
		String newValue = value;

		FormScripting fs = this.getJSHandler();
		if (fs != null && this.getField().getTriggerActions() != null && this.getField().getTriggerActions().getKeystrokeActions() != null) {
			Vector<Action> actions = this.getField().getTriggerActions().getKeystrokeActions();
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction) {
					JsEvent event = fs.fireKeystroke((JSAction) actions.get(i), fs.wrapFormField(getField()), new Integer(0),
							newValue, change, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, new Integer(selectStart), new Integer(selectStart),
							getField().getFullFieldName(), current, Boolean.FALSE);

					// A rejected keystroke empties the result and stops the remaining actions.
					if (!event.jsGet_rc()) {
						newValue = ""; //$NON-NLS-1$
						break;
					} else {
						// The next action receives this action's change as its value, so the
						// scripts chain.
						newValue = event.jsGet_change();
					}
				}
			}
		}

		return newValue;
	}

	public void setRotation(int i) {
		rotation = i;
	}

	/**
	 * Replays the appearance picture, which getDrawingPicture may build on demand. When global
	 * field highlighting is on and the widget is highlightable, it tints a rectangle from the
	 * canvas origin sized to bounds; required fields also get the red outline.
	 */
	@Override
	public void draw(Canvas gc, boolean printing) {
		if (this.getDrawingPicture() != null) {
			gc.drawPicture(this.getDrawingPicture());
		}

		if (PDFRenderHints.isHighlightFields() && this.isHighlightable()) {
			gc.drawRect(0, 0, this.bounds.width(), this.bounds.height(), highlightPaint);

			if (this.isRequired()) {
				gc.drawRect(0, 0, this.bounds.width(), this.bounds.height(), borderPaint);
			}
		}
	}

	/**
	 * When the holder keeps states in a Hashtable and the widget has a state, only that state's
	 * renderer is recorded into a new Picture. The size is the rectangle truncated to int. If the
	 * state has no renderer, drawingPicture is left unchanged and the superclass is not called.
	 */
	@Override
	public void setAppearanceHolder(AppearanceHolder appearanceHolder) {
		if (appearanceHolder != null && appearanceHolder.getStates() instanceof Hashtable<?,?> && this.getAppearanceState() != null) {
			// First make sure the given appearance state exists
			CustomRenderer patt = (CustomRenderer)((Hashtable<?, ?>)appearanceHolder.getStates()).get(this.getAppearanceState());

			if (patt != null) {
				// Generate the appearance graphics
				drawingPicture = new Picture();
				Canvas gc = drawingPicture.beginRecording((int)this.getRectangle().width(), (int)this.getRectangle().height());
				try {
					patt.render(gc, new RectF(0, 0, this.getRectangle().width(), this.getRectangle().height()));
				} catch (PDFException e) {
					Log.d("Exception on appearance stream geneeration", Log.getStackTraceString(e));
				}
				// Runs after the catch, so recording is closed even when rendering fails, leaving
				// a possibly partial picture.
				drawingPicture.endRecording();
			}
		} else {
			super.setAppearanceHolder(appearanceHolder);
		}
	}

	/**
	 * With no Resources on the stream, it receives a copy of the widget resources; otherwise the
	 * two are merged. Null widget resources leave the stream untouched.
	 */
	protected void applyResources(PdfStream appearanceStream, PdfDictionary widgetResources) throws PDFException {
		if (widgetResources != null) {
			PdfDictionary resources = (PdfDictionary)appearanceStream.get("Resources"); //$NON-NLS-1$

			if (resources == null) {
				appearanceStream.put("Resources", widgetResources.copy()); //$NON-NLS-1$
			} else {
				PdfDictionary.merge(resources, widgetResources);
			}
		}
	}

	/**
	 * The superclass loads the common annotation entries first; then the widget-specific entries
	 * are read. A color that fails to parse keeps its previous value, which is 0 on a fresh
	 * widget.
	 */
	@Override
	void loadFromDictionary(PdfDictionary annotationDict,
			PageContext pageContext, PageResources resources,
			Destinations named, float pageHeight) throws PDFException {
		super.loadFromDictionary(annotationDict, pageContext, resources, named, pageHeight);

		// Load in custom attributes
		renderContext = resources;
		PdfName highlightMode = (PdfName)dictionary.get("H");  //$NON-NLS-1$
		// highlighting mode from the H entry, 0 when missing or unknown
		int mode;
		if (highlightMode != null) {
			if (highlightMode.matches("I")) { //$NON-NLS-1$
				mode = 0;
			} else if (highlightMode.matches("O")) { //$NON-NLS-1$
				mode = 2;
			} else if (highlightMode.matches("P")) { //$NON-NLS-1$
				mode = 3;
			} else if (highlightMode.matches("T")) { //$NON-NLS-1$
				mode = 4;
			} else {
				mode = 0;
			}
		} else {
			mode = 0;
		}
		this.highlightMode = mode;

		this.horzTextAlign = BaseFormField.getTextAlignment(annotationDict);

		PdfDictionary mk = (PdfDictionary)annotationDict.getEntry("MK"); //$NON-NLS-1$
		if (mk != null) {
			// Read colors
			try {
				// The width is forced to 1 only after BC parses, so a border color with a missing
				// or zero width still shows a border.
				this.borderColor = AppearanceBuilder.parseColor((PdfArray)mk.getEntry("BC")); //$NON-NLS-1$
				float borderWidth = this.getBorderWidth();
				if (borderWidth == -1 || borderWidth == 0) {
					this.setBorderWidth(1);
				}
			} catch (ColorParseException e) {
			}

			try {
				this.backgroundColor = AppearanceBuilder.parseColor((PdfArray)mk.getEntry("BG")); //$NON-NLS-1$
			} catch (ColorParseException e) {
			}

			// Read other properties
			if (mk.getEntry("CA") != null) { //$NON-NLS-1$
				this.caption = ((PdfString)mk.getEntry("CA")).getText(); //$NON-NLS-1$
			}

			if (mk.getEntry("R") != null) { //$NON-NLS-1$
				// Overrides the constructor's 0. The font size is computed lazily, so it uses this
				// value as long as it is first read after loading.
				this.rotation = ((PdfNumber)mk.getEntry("R")).intValue(); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Marks the document as containing JavaScript when the collected actions include scripts.
	 */
	@Override
	public void collectActions(PdfDictionary annotationDict, Vector<Action> actions, Destinations namedDests,
			com.solvalio.android.pdfViewer.content.LayerManager oLMInst) throws PDFException {

		// The utility appends into actions; its boolean result, not the list contents, decides
		// whether the document is marked.
		if (com.solvalio.android.pdf.annotations.actions.ActionDictionaryUtil.collectActions(annotationDict, actions, namedDests, oLMInst)) {
			((BaseFormField) this.getField()).getAcroForm().getDocument().setContainsJavaScript(true);
		}
	}

	/**
	 * Returns the normal (N) appearance. N is either a stream itself or a dictionary keyed by
	 * appearance state, e.g. N with Yes and Off and state "Yes" returns the Yes stream. Returns
	 * null when the dictionary, AP, N or the state's entry is missing or not a stream.
	 */
	public PdfStream findAppearanceStream() throws PDFException {
		if (dictionary != null) {
			PdfDictionary apDict = (PdfDictionary)dictionary.get("AP"); //$NON-NLS-1$
			if (apDict != null) {
				PdfValue obj = apDict.get("N"); //$NON-NLS-1$
				if (obj instanceof PdfStream) {
					return (PdfStream)obj;
				} else if (obj instanceof PdfDictionary) {
					obj = ((PdfDictionary)obj).get(this.getAppearanceState());
					if (obj instanceof PdfStream) {
						return (PdfStream)obj;
					}
				}
			}
		}

		return null;
	}

	public void setFont(PdfFont font) {
		this.font = font;
	}

	/**
	 * JavaScript mouse-down actions run in order on the calling thread; other action types are
	 * skipped.
	 */
	public void runMouseDownActions(Boolean shiftKey, Boolean ctrlKey) {
		FormScripting fs = this.getJSHandler();

		if (fs != null && this.getTriggerActions() != null && this.getTriggerActions().getMouseDownActions() != null) {
			Vector<Action> actions = this.getTriggerActions().getMouseDownActions();

			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction) {
					fs.fireMouseDown((JSAction) actions.get(i), fs.wrapWidget(this), shiftKey, ctrlKey, getField().getFullFieldName());
				}
			}
		}
	}

	/**
	 * Read-only widgets never report a hit, so taps on them are not treated as hits on this
	 * widget.
	 */
	@Override
	public boolean containsPoint(float x, float y) {
		if (!this.isEditable()) {
			return false;
		}

		return super.containsPoint(x, y);
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * Keeps the height h and sets top to y minus (old top plus h). Example: top 100, h 20 and y
	 * 800 give top 680 and bottom 700.
	 */
	public void setY(float y) {
		float h = this.bounds.height();

		this.bounds.top = y - (this.bounds.top + h);
		this.bounds.bottom = h + this.bounds.top;

	}

	public void setTabOrder(int tabOrder) {
		this.tabOrder = tabOrder;
	}

	@Override
	public String getValueText() {
		return ""; //$NON-NLS-1$
	}

	public void runMouseEnteredActions(Boolean shiftKey, Boolean ctrlKey) {
		FormScripting fs = this.getJSHandler();

		if (fs != null && this.getTriggerActions() != null && this.getTriggerActions().getMouseEnteredActions() != null) {
			Vector<Action> actions = this.getTriggerActions().getMouseEnteredActions();
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction) {
					fs.fireMouseEnter((JSAction) actions.get(i), fs.wrapWidget(this), shiftKey, ctrlKey, getField().getFullFieldName());
				}
			}
		}
	}

	public int getTabOrder() {
		return tabOrder;
	}

	public void setFieldFlags(int fieldFlags) {
		this.fieldFlags = fieldFlags;
	}

	/**
	 * Actions from getActions on the page take precedence whenever that list is non-null, even if
	 * empty. The trigger mouse-up list is used only when getActions returns null or throws, and
	 * exceptions print only in debug mode.
	 */
	public void runMouseUpActions(Boolean shiftKey, Boolean ctrlKey) {
		FormScripting fs = this.getJSHandler();

		if (fs != null) {
			Vector<Action> actions = new Vector<Action>();

			List<Action> wActions = null;
			try {
				wActions = getActions(this.getPage());
			} catch (PDFException e) {
				if (AppLog.isDebug()) {
					e.printStackTrace();
				}
			}
			if (wActions != null) {
				actions.addAll(wActions);
			} else if (this.getTriggerActions() != null && this.getTriggerActions().getMouseUpActions() != null) {
				actions.addAll(this.getTriggerActions().getMouseUpActions());
			}

			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction) {
					fs.fireMouseUp((JSAction) actions.get(i), fs.wrapWidget(this), shiftKey, ctrlKey, getField().getFullFieldName());
				}
			}
		}
	}

	/**
	 * Event type 17 carries the document, page index and this widget. Nothing fires while the
	 * widget has no page.
	 */
	protected void fireModifiedEvent() {
		// notify document listeners that this widget changed
		PDFDocument doc = ((BaseFormField)this.getField()).getAcroForm().getDocument();
		if(this.getPage() != null) {
			DocumentEvent evt = new DocumentEvent(doc, 17, this.getPage().getPageIndex(), this);
			((BaseFormField)this.getField()).getAcroForm().getDocument().fireDocumentEvent(evt);
		}
	}

	/**
	 * Format scripts chain, each receiving the previous result. The value goes through
	 * toStringOrNull, so the result can be null. Without a handler or format actions, labelText is
	 * returned unchanged.
	 */
	protected String formatValue(String labelText) {
		String str = labelText;
		FormScripting jshandler = ((BaseFormField) this.getField()).getAcroForm().getDocument().getJSHandler();
		if (jshandler != null && this.getField().getTriggerActions() != null
				&& this.getField().getTriggerActions().getFormatActions() != null &&
				this.getField().getTriggerActions().getFormatActions().size() > 0) {
			ScriptFormField wrappedField = jshandler.wrapFormField(this.getField());
			Vector<Action> actions = this.getField().getTriggerActions().getFormatActions();
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction) {
					JsEvent event = jshandler.fireFormat((JSAction) actions.get(i), wrappedField, new Integer(0),
							this.getField().getFullFieldName(), Boolean.FALSE, str);
					str = PdfUtil.toStringOrNull(event.jsGet_value());
				}
			}
		}

		return str;
	}

	/**
	 * Components are scaled to 0..1, e.g. Color.rgb(255, 0, 128) gives "1.0 0.0 0.5019607843137255
	 * rg". The field's own appearance string is the base, so any size rewritten by
	 * updateFontAndText is not kept. A null appearance string changes nothing.
	 */
	public void setTextColor(int value) {
		// DeviceRGB fill color operator for the given color
		String textColor = Color.red(value)/255d + " " + Color.green(value)/255d  //$NON-NLS-1$
				+ " " + Color.blue(value)/255d + " " + "rg"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		FieldInfo fi = formField.getFieldInfo();
		String apTxt = fi.getAppearanceString();
		if (apTxt != null) {
			if (PdfUtil.isBlank(fi.getColorString())) {
				appearanceText = apTxt + " " + textColor; //$NON-NLS-1$
			} else {
				appearanceText = apTxt.replace(fi.getColorString(), textColor);
			}
		}
	}

	public void runMouseExitedActions(Boolean shiftKey, Boolean ctrlKey) {
		FormScripting fs = this.getJSHandler();

		if (fs != null && this.getTriggerActions() != null && this.getTriggerActions().getMouseExitedActions() != null) {
			Vector<Action> actions = this.getTriggerActions().getMouseExitedActions();
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction) {
					fs.fireMouseExit((JSAction) actions.get(i), fs.wrapWidget(this), shiftKey, ctrlKey, getField().getFullFieldName());
				}
			}
		}
	}

	/**
	 * In draw, only editable widgets get the highlight.
	 */
	protected boolean isHighlightable() {
		return this.isEditable();
	}

	public void setAppearanceText(String aptext) {
		appearanceText = aptext;
	}

	/**
	 * Uses a fresh PageContext together with the resources kept from loadFromDictionary.
	 */
	protected AppearanceHolder getCachedAppearance() {
		if (cachedAppearance == null && dictionary != null) {
			try {
				PdfDictionary dict = (PdfDictionary) dictionary.get("AP");
				if (dict != null) {
					cachedAppearance = AppearanceBuilder.buildAppearance(dict, new PageContext(), renderContext,
							getRectangle());
				}
			} catch (PDFException e) {
			}
		}

		return cachedAppearance;
	}

	/**
	 * Each call starts a new thread, so this returns before the blur scripts finish. The action
	 * list is read again inside the thread, and shift and ctrl are passed as false.
	 */
	public void runBlurActions() {
		final FormScripting fs = this.getJSHandler();

		if (fs != null && this.getTriggerActions() != null && this.getTriggerActions().getBlurActions() != null) {
			// blur scripts run on a separate thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					Vector<Action> actions = FormWidget.this.getTriggerActions().getBlurActions();
					for (int i = 0; i < actions.size(); i++) {
						if (actions.get(i) instanceof JSAction) {
							fs.fireBlur((JSAction) actions.get(i), fs.wrapWidget(FormWidget.this), Boolean.FALSE, Boolean.FALSE, getField().getFullFieldName());
						}
					}
				}
			}).start();
		}
	}

	@Override
	public String getAppearanceState() {
		return appearanceState;
	}

	@Override
	public int getBackground() {
		return backgroundColor;
	}

	@Override
	public int getBorderColor() {
		return borderColor;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	/**
	 * Built on first request. If no matching state renderer exists, it stays null and the build is
	 * attempted again on every call.
	 */
	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			this.setAppearanceHolder(this.getCachedAppearance());
		}

		return drawingPicture;
	}

	@Override
	public com.solvalio.android.pdf.form.FormField getField() {
		return formField;
	}

	@Override
	public int getHighlightMode() {
		return highlightMode;
	}

	@Override
	public int getHorzTextAlign() {
		return (horzTextAlign == -1) ? formField.getHorzTextAlign() : horzTextAlign;
	}

	@Override
	public String getSubtype() {
		return "Widget"; //$NON-NLS-1$
	}

	public int getFieldFlags() {
		return fieldFlags;
	}

	/**
	 * Bit 1 of the field flags is ReadOnly in the PDF field flag layout; a clear bit means
	 * editable.
	 */
	@Override
	public boolean isEditable() {
		return (formField.getFieldFlags() & 1) == 0;
	}

	protected PdfDictionary getAppearanceStream() throws PDFException {
		return findAppearanceStream();
	}

	public void runFocusActions() {
		FormScripting fs = this.getJSHandler();

		if (fs != null && this.getTriggerActions() != null && this.getTriggerActions().getFocusActions() != null) {
			Vector<Action> actions = this.getTriggerActions().getFocusActions();
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof JSAction) {
					fs.fireFocus((JSAction) actions.get(i), fs.wrapWidget(this), Boolean.FALSE, Boolean.FALSE, getField().getFullFieldName());
				}
			}
		}
	}

	/**
	 * Writes AS so the saved document keeps the state. drawingPicture is not rebuilt here.
	 */
	@Override
	public void setAppearanceState(String name) {
		appearanceState = name;
		if (dictionary != null) {
			dictionary.put("AS", new PdfName(name)); //$NON-NLS-1$
		}
	}

	@Override
	public void setBackground(int color) {
		backgroundColor = color;
	}

	@Override
	public void setBorderColor(int value) {
		borderColor = value;
	}

	@Override
	public void setCaption(String value) {
		caption = value;
	}

	@Override
	public void setField(com.solvalio.android.pdf.form.FormField field) {
		formField = (BaseFormField) field;
	}

	/**
	 * Copies the updated annotation flags into the F entry, then notifies listeners.
	 */
	@Override
	public void setHidden(boolean arg0) {
		super.setHidden(arg0);
		if (dictionary != null) {
			dictionary.put("F", new PdfNumber(this.getFlags())); //$NON-NLS-1$
		}
		fireModifiedEvent();
	}

	/**
	 * Takes the first character of the BS S name, e.g. /D gives 'D'. Returns 'S' when the
	 * dictionary, BS or S is absent or reading fails.
	 */
	@Override
	public char getBorderStyle() {
		try {
			PdfValue bs = dictionary != null ? dictionary.get("BS") : null; //$NON-NLS-1$
			PdfValue s = bs instanceof PdfDictionary ? ((PdfDictionary) bs).get("S") : null; //$NON-NLS-1$
			return s != null ? s.asString().charAt(0) : 'S';
		} catch (PDFException e) {
			return 'S';
		}
	}

	/**
	 * Replaces the whole BS dictionary with only W, the current width, and S, so any other BS
	 * entries are dropped.
	 */
	@Override
	public void setBorderStyle(char style) {
		PdfDictionary bs = new PdfDictionary();
		bs.put("W", new PdfNumber(getBorderWidth())); //$NON-NLS-1$
		bs.put("S", new PdfName(String.valueOf(style))); //$NON-NLS-1$
		dictionary.put("BS", bs); //$NON-NLS-1$
	}

	/**
	 * Whether the widget does not show on the screen; the viewer hides it.
	 */
	@Override
	public boolean isNoView() {
		return isHidden();
	}

	@Override
	public void setNoView(boolean noView) {
		setHidden(noView);
	}

	@Override
	public void setHighlightMode(int value) {
		highlightMode = value;
	}

	/**
	 * Syncs F like setHidden, but fires no modified event.
	 */
	@Override
	public void setPrintable(boolean arg0) {
		super.setPrintable(arg0);
		if (dictionary != null) {
			dictionary.put("F", new PdfNumber(this.getFlags())); //$NON-NLS-1$
		}
	}

	/**
	 * Bit 2 of the field flags is Required in the PDF field flag layout.
	 */
	public boolean isRequired() {
		return (formField.getFieldFlags() & 2) != 0;
	}

	/**
	 * Recomputed only while null. If auto sizing leaves it null (blank font name or appearance
	 * string), every call recomputes it.
	 */
	public String getAppearanceText() {
		if (appearanceText == null) {
			updateFontAndText();
		}
		return appearanceText;
	}

	public PdfFont getFont() {
		if (font == null) {
			updateFontAndText();
		}
		return font;
	}

	/**
	 * Same lazy result as getFont.
	 */
	public PdfFont getResolvedFont() {
		if (font == null) {
			updateFontAndText();
		}
		return font;
	}

	/**
	 * May return null; every caller in this class checks for null before firing scripts.
	 */
	protected FormScripting getJSHandler() {
		return ((BaseFormField)this.getField()).getAcroForm().getDocument().getJSHandler();
	}
}
