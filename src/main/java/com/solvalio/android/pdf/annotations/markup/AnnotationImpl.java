package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.actions.ActionDictionaryUtil;
import com.solvalio.android.pdf.annotations.actions.AppearanceHolder;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.android.pdfViewer.content.CustomRenderer;
import com.solvalio.android.pdfViewer.content.LayerManager;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * The class behind the Annotation interface: the annotation's dictionary, its rectangle in the page's display
 * coordinates (y down, as PDFPage gives them), colour, border, flags, appearance and actions; loading from and
 * saving to the dictionary. Each kind draws itself (getDrawingPicture, draw) and writes its appearance content
 * (renderContent) and its own entries (saveToDictionary) through hooks that the kinds name differently.
 */
public abstract class AnnotationImpl implements Annotation {
	/**
	 * Bits of the /F entry as PDF numbers them: bit 1 is value 1, and bit 3 (Print) is value 4.
	 */
	public static final int FLAG_INVISIBLE = 1;
	public static final int FLAG_HIDDEN = 2;
	public static final int FLAG_PRINT = 4;
	public static final int FLAG_NOZOOM = 8;
	public static final int FLAG_NOROTATE = 16;

	protected PdfDictionary dictionary;
	protected RectF bounds = new RectF();
	protected float pageHeight;
	protected Picture drawingPicture;
	protected PopupAnnotation popup;
	protected AppearanceHolder appearanceHolder;
	protected Destinations destinations;
	protected PDFPage page;

	private String subtype;
	private int color = Color.BLACK;
	private float borderWidth = 1;
	/**
	 * A new annotation starts printable. load replaces this with /F, or with 0 when /F is missing.
	 */
	private int flags = FLAG_PRINT;
	private int rotation;
	private TriggerActions triggerActions;
	private boolean changed;

	/**
	 * @param pageHeight the height H of the page's display coordinates, y(display) = H - y(PDF)
	 */
	public AnnotationImpl(float pageHeight) {
		this.pageHeight = pageHeight;
		dictionary = new PdfDictionary();
	}

	/**
	 * Reads the entries every annotation has, then the kind's own through loadFromDictionary.
	 */
	public void load(PdfDictionary dict, PDFPage page) throws PDFException {
		this.dictionary = dict;
		this.page = page;
		// Taken again from the page, replacing the constructor's value, so Rect is flipped against
		// the page it is loaded onto.
		this.pageHeight = page.flipHeight();
		this.destinations = page.getDocument().getDestinations();
		PdfValue rect = dict.getEntry("Rect"); //$NON-NLS-1$
		if (rect instanceof PdfArray && ((PdfArray) rect).size() == 4) {
			PdfArray r = (PdfArray) rect;
			float x1 = r.get(0).floatValue(), y1 = r.get(1).floatValue(), x2 = r.get(2).floatValue(), y2 = r.get(3).floatValue();
			// Rect may list its corners in either order, so min and max normalise it before y is
			// flipped. Page height 800 and Rect [100 700 200 650] give left 100, top 100, right
			// 200, bottom 150.
			bounds.set(Math.min(x1, x2), pageHeight - Math.max(y1, y2), Math.max(x1, x2), pageHeight - Math.min(y1, y2));
		}
		PdfValue subtypeName = dict.getEntry("Subtype"); //$NON-NLS-1$
		if (subtypeName != null) {
			subtype = subtypeName.asString();
		}
		PdfValue c = dict.getEntry("C"); //$NON-NLS-1$
		if (c instanceof PdfArray && ((PdfArray) c).size() > 0) {
			try {
				// A colour that fails to parse leaves the default black.
				color = AppearanceBuilder.parseColor((PdfArray) c);
			} catch (ColorParseException e) {
			}
		}
		PdfValue ca = dict.getEntry("CA"); //$NON-NLS-1$
		if (ca != null) {
			// Opacity 0..1 is scaled to alpha 0..255, so CA 0.5 gives 128. This runs after C
			// because parsing C replaces the whole colour, alpha included.
			setAlpha(Math.round(ca.floatValue() * 255));
		}
		PdfValue bs = dict.getEntry("BS"); //$NON-NLS-1$
		PdfValue border = dict.getEntry("Border"); //$NON-NLS-1$
		// /BS /W takes precedence over the /Border array, whose third entry is the width.
		if (bs instanceof PdfDictionary && ((PdfDictionary) bs).getEntry("W") != null) { //$NON-NLS-1$
			borderWidth = ((PdfDictionary) bs).getEntry("W").floatValue(); //$NON-NLS-1$
		} else if (border instanceof PdfArray && ((PdfArray) border).size() >= 3) {
			borderWidth = ((PdfArray) border).get(2).floatValue();
		}
		PdfValue f = dict.getEntry("F"); //$NON-NLS-1$
		// A missing /F means no flags at all, not the default FLAG_PRINT.
		flags = f != null ? f.intValue() : 0;
		PageContext context = new PageContext(page.getDocument().getLayerManager());
		// The kind's entries are read once the page, height and destinations are set.
		loadFromDictionary(dict, context, page.getResources(), destinations, pageHeight);
		PdfValue ap = dict.getEntry("AP"); //$NON-NLS-1$
		if (ap instanceof PdfDictionary) {
			// Built last because setters called while reading clear appearanceHolder through
			// invalidateAppearance.
			setAppearanceHolder(AppearanceBuilder.buildAppearance((PdfDictionary) ap, context, page.getResources(), bounds));
		}
		// A freshly loaded annotation counts as unchanged, whatever the setters above marked.
		changed = false;
	}

	/**
	 * The kind's own entries; the name some kinds override.
	 */
	void loadFromDictionary(PdfDictionary dict, PageContext context, PageResources resources, Destinations destinations, float pageHeight) throws PDFException {
		// Each name calls the next, so a kind may override either. One that overrides this one
		// skips readFromDictionary unless it calls super.
		readFromDictionary(dict, context, resources, destinations, pageHeight);
	}

	/**
	 * The kind's own entries; the name the ink annotation overrides.
	 */
	protected void readFromDictionary(PdfDictionary dict, PageContext context, PageResources resources, Destinations destinations, float pageHeight) throws PDFException {
	}

	public PdfDictionary getDictionary() {
		return dictionary;
	}

	public PDFPage getPage() {
		return page;
	}

	public void setPage(PDFPage page) {
		this.page = page;
		setPageHeight(page.flipHeight());
	}

	public void setPageHeight(float pageHeight) {
		this.pageHeight = pageHeight;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getContents() {
		return null;
	}

	public String getDisplayType() {
		return getSubtype();
	}

	public String getLabel() {
		return getDisplayType();
	}

	public String getTypeName() {
		return getDisplayType();
	}

	public String getToolName() {
		return getDisplayType();
	}

	public boolean hasParent() {
		// Tests only that /Parent is present. getParentDictionary also needs it to be a
		// dictionary, so the two can disagree.
		return dictionary.getRaw("Parent") != null; //$NON-NLS-1$
	}

	public PdfDictionary getParentDictionary() {
		try {
			PdfValue parent = dictionary.getEntry("Parent"); //$NON-NLS-1$
			return parent instanceof PdfDictionary ? (PdfDictionary) parent : null;
		} catch (PDFException e) {
			return null;
		}
	}

	public void markModified() {
		dictionary.setModified(true);
	}

	/**
	 * Fits the rectangle to what the annotation draws; kinds made of points override it.
	 */
	public void revalidateRectangle() {
	}

	protected void prepare() {
	}

	// the rectangle, in the page's display coordinates

	@Override
	public RectF getRectangle() {
		return bounds;
	}

	public void setRectangle(RectF rect) {
		// Passing bounds itself skips the copy; the appearance is invalidated either way.
		if (rect != bounds) {
			bounds.set(rect);
		}
		invalidateAppearance();
	}

	/**
	 * Sets the rectangle from its left, top, width and height.
	 */
	public void setRectangle(float x, float y, float width, float height) {
		// Width and height are added to the corner: (10, 20, 30, 40) gives right 40 and bottom 60.
		setRectangle(new RectF(x, y, x + width, y + height));
	}

	public void setRectangle(int left, int top, int right, int bottom) {
		setRectangle(new RectF(left, top, right, bottom));
	}

	public void setBounds(float x, float y, float width, float height) {
		// Unlike setRectangle, this keeps the drawing and appearance and does not mark the
		// annotation changed.
		bounds.set(x, y, x + width, y + height);
	}

	public void shiftRectangle(float dx, float dy) {
		RectF rect = new RectF(bounds);
		rect.offset(dx, dy);
		setRectangle(rect);
	}

	public boolean containsPoint(float x, float y) {
		return bounds.contains(x, y);
	}

	// colour, border, flags

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		invalidateAppearance();
	}

	public boolean hasFillColor() {
		return false;
	}

	public void setAlpha(int alpha) {
		// Keeps the RGB and replaces only the alpha.
		color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		invalidateAppearance();
	}

	public float getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
		invalidateAppearance();
	}

	public int getFlags() {
		return flags;
	}

	private void setFlag(int flag, boolean on) {
		// /F is written into the dictionary at once. Flag changes neither invalidate the
		// appearance nor mark the annotation changed.
		flags = on ? flags | flag : flags & ~flag;
		if (dictionary != null) {
			dictionary.put("F", new PdfNumber(flags)); //$NON-NLS-1$
		}
	}

	public boolean isHidden() {
		return (flags & FLAG_HIDDEN) != 0;
	}

	public void setHidden(boolean hidden) {
		setFlag(FLAG_HIDDEN, hidden);
	}

	public boolean isInvisible() {
		return (flags & FLAG_INVISIBLE) != 0;
	}

	public boolean isVisible() {
		return !isHidden() && !isInvisible();
	}

	public boolean isPrintable() {
		return (flags & FLAG_PRINT) != 0;
	}

	public void setPrintable(boolean printable) {
		setFlag(FLAG_PRINT, printable);
	}

	public void setNoZoom(boolean noZoom) {
		setFlag(FLAG_NOZOOM, noZoom);
	}

	public void setNoRotate(boolean noRotate) {
		setFlag(FLAG_NOROTATE, noRotate);
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public PopupAnnotation getPopup() {
		return popup;
	}

	// drawing

	/**
	 * Draws the annotation into its rectangle, at the canvas origin: through its appearance stream where it has one,
	 * else through its own drawing. Hidden annotations are not drawn.
	 */
	@Override
	public void paint(Canvas canvas, boolean printing) {
		// Hidden always suppresses drawing. Invisible suppresses it only when there is no
		// appearance holder.
		if (isHidden() || isInvisible() && appearanceHolder == null) {
			return;
		}
		CustomRenderer renderer = getAppearanceRenderer();
		if (renderer != null) {
			try {
				// A render that throws falls back to the annotation's own drawing.
				renderer.render(canvas, new RectF(0, 0, bounds.width(), bounds.height()));
				return;
			} catch (PDFException e) {
			}
		}
		draw(canvas, printing);
	}

	private CustomRenderer getAppearanceRenderer() {
		if (appearanceHolder == null) {
			return null;
		}
		if (appearanceHolder.getRenderer() instanceof CustomRenderer) {
			return (CustomRenderer) appearanceHolder.getRenderer();
		}
		// With per-state appearances, /AS names the one to draw. A missing /AS, or a name with no
		// entry, falls back to draw.
		if (appearanceHolder.getStates() instanceof java.util.Hashtable && dictionary != null) {
			try {
				PdfValue state = dictionary.getEntry("AS"); //$NON-NLS-1$
				return state == null ? null : (CustomRenderer) ((java.util.Hashtable) appearanceHolder.getStates()).get(state.asString());
			} catch (PDFException e) {
			}
		}
		return null;
	}

	public void draw(Canvas canvas, boolean printing) {
		drawAnnotation(canvas, printing);
	}

	public void drawAnnotation(Canvas canvas, boolean printing) {
		Picture picture = getDrawingPicture();
		if (picture != null) {
			canvas.drawPicture(picture);
		}
	}

	/**
	 * The annotation drawn in its rectangle, at the origin, y down.
	 */
	public Picture getDrawingPicture() {
		return drawingPicture;
	}

	public void setAppearanceHolder(AppearanceHolder holder) {
		appearanceHolder = holder;
		setAppearance(holder);
	}

	protected void setAppearance(AppearanceHolder holder) {
	}

	/**
	 * The drawing and the appearance no longer match the annotation: both are made again.
	 */
	public void invalidateAppearance() {
		// Until writeAppearance or setAppearanceHolder builds a new holder, paint uses draw.
		drawingPicture = null;
		appearanceHolder = null;
		changed = true;
	}

	/**
	 * Whether the annotation changed since its dictionary was last written.
	 */
	public boolean isChanged() {
		return changed;
	}

	public void refreshAppearance() {
		invalidateAppearance();
		if (dictionary != null && page != null) {
			writeAppearance(page.getDocument());
		}
	}

	// the appearance content, one hook under the names the kinds override

	protected void renderContent(PageContentWriter writer, ContentPainter painter) throws PDFException {
		// Each hook calls the next, ending in an empty exportImage, so a kind can override any one
		// of them. By default nothing is written.
		buildAppearance(writer, painter);
	}

	protected void buildAppearance(PageContentWriter writer, ContentPainter painter) throws PDFException {
		drawGestures(writer, painter);
	}

	protected void drawGestures(PageContentWriter writer, ContentPainter painter) {
		exportImage(writer, painter);
	}

	protected void exportImage(PageContentWriter writer, ContentPainter painter) {
	}

	/**
	 * Writes /AP /N: a form of the rectangle's size drawn by the kind's appearance hook, when the hook writes any.
	 */
	private void writeAppearance(PDFDocument doc) {
		try {
			Matrix flip = new Matrix();
			flip.setTranslate(0, bounds.height());
			PageContentWriter writer = new PageContentWriter(flip, page);
			// The writer's length before the hook runs. An unchanged length afterwards means the
			// kind wrote nothing.
			int empty = writer.getDecodedBytes().length;
			renderContent(writer, new ContentPainter(doc, page, new RectF(0, 0, bounds.width(), bounds.height())));
			if (writer.getDecodedBytes().length == empty) {
				// the kind writes no appearance: it keeps the one it has, or with none draws itself
				PdfValue kept = dictionary.getEntry("AP"); //$NON-NLS-1$
				if (kept instanceof PdfDictionary) {
					setAppearanceHolder(AppearanceBuilder.buildAppearance((PdfDictionary) kept, new PageContext(doc.getLayerManager()), page.getResources(), bounds));
				}
				return;
			}
			// The Q operator restores the graphics state before the stream becomes a form.
			writer.appendQ();
			writer.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
			writer.put("Subtype", new PdfName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
			// The BBox is the rectangle's size at the origin, the same box paint renders into.
			writer.put("BBox", numbers(0, 0, bounds.width(), bounds.height())); //$NON-NLS-1$
			PdfDictionary ap = new PdfDictionary();
			// The new /AP replaces the old one whole, holding only /N.
			dictionary.put("AP", ap); //$NON-NLS-1$
			ap.put("N", doc.createReference(writer)); //$NON-NLS-1$
			// Rebuilt from the dictionary just written, so paint shows what the saved file holds.
			setAppearanceHolder(AppearanceBuilder.buildAppearance(ap, new PageContext(doc.getLayerManager()), page.getResources(), bounds));
		} catch (PDFException e) {
		}
	}

	// saving

	/**
	 * Fills the annotation's dictionary (a new one the first time) with its entries and its appearance.
	 */
	public PdfDictionary createDictionary(PDFDocument doc, boolean addToDoc) {
		if (dictionary == null) {
			dictionary = new PdfDictionary();
		}
		PdfDictionary dict = dictionary;
		dict.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Subtype", new PdfName(getSubtype())); //$NON-NLS-1$
		// Flipped back to y-up: page height 800, top 100 and bottom 150 give Rect [left, 650,
		// right, 700].
		dict.put("Rect", numbers(bounds.left, pageHeight - bounds.bottom, bounds.right, pageHeight - bounds.top)); //$NON-NLS-1$
		// RGB is scaled to 0..1. The alpha is written to /CA only when it is not opaque.
		dict.put("C", numbers(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f)); //$NON-NLS-1$
		if (Color.alpha(color) != 255) {
			dict.put("CA", new PdfNumber(Color.alpha(color) / 255f)); //$NON-NLS-1$
		}
		PdfDictionary bs = new PdfDictionary();
		bs.put("W", new PdfNumber(borderWidth)); //$NON-NLS-1$
		// /BS /W is always written, and load prefers it over /Border.
		dict.put("BS", bs); //$NON-NLS-1$
		dict.put("F", new PdfNumber(flags)); //$NON-NLS-1$
		if (getContents() != null) {
			dict.put("Contents", new PdfString(getContents())); //$NON-NLS-1$
		}
		try {
			// The kind's entries come after the common ones, so a kind can overwrite them. A
			// failure there still lets the appearance be written.
			saveToDictionary(dict);
			writeQuadPoints(pageHeight);
		} catch (PDFException e) {
		}
		if (addToDoc) {
			// Only with addToDoc is an appearance stream made as an object of doc.
			writeAppearance(doc);
		}
		// The dictionary now matches the annotation.
		changed = false;
		return dict;
	}

	public PdfDictionary prepareForDocument(PDFDocument doc, boolean addToDoc) {
		return createDictionary(doc, addToDoc);
	}

	/**
	 * The kind's own entries, under the names the kinds override.
	 */
	public void saveToDictionary(PdfDictionary dict) throws PDFException {
		fillDictionary(dict);
	}

	public void fillDictionary(PdfDictionary dict) throws PDFException {
		writeAnnotationData(dict);
	}

	public void writeAnnotationData(PdfDictionary dict) throws PDFException {
	}

	public void writeQuadPoints(float pageHeight) {
	}

	static PdfArray numbers(float... values) {
		PdfArray array = new PdfArray();
		for (float value : values) {
			array.add(new PdfNumber(value));
		}
		return array;
	}

	// copying

	public void copyTo(AnnotationImpl annot) {
		copyInto(annot);
	}

	public void copyInto(AnnotationImpl annot) {
		// Copies geometry, colour, border, flags and subtype only. The dictionary, page, popup,
		// appearance and actions of the target stay its own.
		annot.bounds.set(bounds);
		annot.pageHeight = pageHeight;
		annot.color = color;
		annot.borderWidth = borderWidth;
		annot.flags = flags;
		annot.subtype = subtype;
	}

	// actions

	/**
	 * The actions of /A (and of a link's /Dest), or null.
	 */
	public List<Action> getActions(PDFPage page) throws PDFException {
		if (dictionary == null) {
			return null;
		}
		Vector<Action> actions = new Vector<Action>();
		PdfValue a = dictionary.getEntry("A"); //$NON-NLS-1$
		if (a instanceof PdfDictionary) {
			collectActions((PdfDictionary) a, actions, page.getDocument().getDestinations(), page.getDocument().getLayerManager());
		}
		PdfValue dest = dictionary.getEntry("Dest"); //$NON-NLS-1$
		// /Dest is wrapped in a GoTo action and listed after /A's actions.
		if (dest != null) {
			PdfDictionary goTo = new PdfDictionary();
			goTo.put("S", new PdfName("GoTo")); //$NON-NLS-1$ //$NON-NLS-2$
			goTo.put("D", dest); //$NON-NLS-1$
			collectActions(goTo, actions, page.getDocument().getDestinations(), page.getDocument().getLayerManager());
		}
		// Returns null rather than an empty list when there are no actions.
		return actions.isEmpty() ? null : actions;
	}

	public void collectActions(PdfDictionary actionDict, Vector<Action> actions, Destinations destinations, LayerManager layers) throws PDFException {
		ActionDictionaryUtil.collectActions(actionDict, actions, destinations, layers);
	}

	/**
	 * The actions of /AA by trigger.
	 */
	public TriggerActions getTriggerActions() {
		// Read once and cached. Without /AA the result stays null and is read again on the next
		// call; a page is needed for the destinations.
		if (triggerActions == null && dictionary != null && page != null) {
			try {
				PdfValue aa = dictionary.getEntry("AA"); //$NON-NLS-1$
				if (aa instanceof PdfDictionary) {
					triggerActions = new TriggerActions();
					for (Enumeration keys = ((PdfDictionary) aa).keys(); keys.hasMoreElements();) {
						String key = (String) keys.nextElement();
						PdfValue action = ((PdfDictionary) aa).getEntry(key);
						if (action instanceof PdfDictionary) {
							Vector<Action> actions = new Vector<Action>();
							collectActions((PdfDictionary) action, actions, page.getDocument().getDestinations(), page.getDocument().getLayerManager());
							// Keyed by the /AA trigger names as they stand; entries that are not
							// dictionaries are skipped.
							triggerActions.put(key, actions);
						}
					}
				}
			} catch (PDFException e) {
			}
		}
		return triggerActions;
	}

	public void setTriggerActions(TriggerActions triggerActions) {
		// Replaces the cache only; nothing is written to /AA here.
		this.triggerActions = triggerActions;
	}
}
