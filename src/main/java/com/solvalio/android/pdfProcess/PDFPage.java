package com.solvalio.android.pdfProcess;

import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.AnnotationFactory;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.path.PathPicture;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfValueUtils;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.content.PageTree;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One page of a PDFDocument.  The page attributes (MediaBox, CropBox, Rotate, Resources)
 * are taken from the page dictionary or inherited through the page tree.
 *
 * Boxes are RectF with left/top = lower-left x/y and right/bottom = upper-right x/y of the PDF box.
 * Display coordinates have y pointing down: x stays, y = H - y(PDF) with H = media box lower + upper y,
 * so an unrotated media box [0 0 w h] maps onto (0,0)-(w,h).
 */
public class PDFPage {
	private final PDFDocument document;
	private final PdfDictionary pageDict;
	private final int pageIndex;
	private final RectF mediaBox;
	private final RectF cropBox;
	private final int rotation;
	private final PageResources resources;
	private final Hashtable<String, String> extGStateNames = new Hashtable<String, String>();
	private Vector<Annotation> annotations;

	/**
	 * @param parent The page tree node that holds the page (its inherited attributes), or null.
	 */
	public PDFPage(PDFDocument document, PdfDictionary pageDict, PageTree parent, int pageIndex) throws PDFException {
		this.document = document;
		this.pageDict = pageDict;
		this.pageIndex = pageIndex;

		// array() drops anything that is not an array of at least four entries, so a malformed box
		// falls back to the parent's box and then to the default.
		RectF media = PdfValueUtils.toRectF(array(pageDict.lookup("MediaBox")));
		if (media == null && parent != null)
			media = parent.getMediaBox();
		if (media == null)
			media = new RectF(0, 0, 612, 792); // US Letter, as viewers do for a missing box
		mediaBox = media;

		RectF crop = PdfValueUtils.toRectF(array(pageDict.lookup("CropBox")));
		// The parent's box is copied because intersect() below changes its RectF in place, which
		// would otherwise alter the parent's crop box.
		if (crop == null && parent != null && parent.getCropBox() != null)
			crop = new RectF(parent.getCropBox());
		// intersect() clips crop to the media box in place and returns false when they do not
		// overlap; an empty or disjoint crop box becomes the whole media box.
		if (crop == null || !crop.intersect(media) || crop.width() <= 0 || crop.height() <= 0)
			crop = new RectF(media);
		cropBox = crop;

		PdfValue rotate = pageDict.lookup("Rotate");
		int r = rotate != null ? PdfUtil.toInt(rotate) : (parent != null ? parent.getRotation() : 0);
		// Integer division truncates toward zero, so 100 becomes 90, 450 becomes 90, and -100
		// becomes -90, which is then turned into 270.
		r = ((r / 90) * 90) % 360;
		rotation = r < 0 ? r + 360 : r;

		PdfValue res = pageDict.lookup("Resources");
		// The page's own /Resources sit over the resources inherited from the parent; a
		// non-dictionary value counts as absent.
		resources = new PageResources(parent != null ? parent.getResources() : null, res instanceof PdfDictionary ? (PdfDictionary) res : null);
	}

	private static PdfArray array(PdfValue obj) {
		return obj instanceof PdfArray && ((PdfArray) obj).size() >= 4 ? (PdfArray) obj : null;
	}

	public PDFDocument getDocument() {
		return document;
	}

	public PdfDictionary getPageDict() {
		return pageDict;
	}

	public PageResources getResources() {
		return resources;
	}

	/**
	 * @return The 0-based page index.
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * @return The rotation in degrees clockwise: 0, 90, 180 or 270.
	 */
	public int getPageRotation() {
		return rotation;
	}

	public RectF getMediaBox() {
		// A copy, so callers cannot change the page's box.
		return new RectF(mediaBox);
	}

	/**
	 * @return The crop box (clipped to the media box) in PDF coordinates.
	 */
	public RectF getCropBox() {
		return new RectF(cropBox);
	}

	/**
	 * @return The visible width before rotation.
	 */
	public float getDisplayWidth() {
		return cropBox.width();
	}

	/**
	 * @return The visible height before rotation.
	 */
	public float getDisplayHeight() {
		return cropBox.height();
	}

	/**
	 * @return The left of the crop box in display coordinates.
	 */
	public float getDisplayX() {
		return cropBox.left;
	}

	/**
	 * @return The top of the crop box in display coordinates.
	 */
	public float getDisplayY() {
		// cropBox.bottom holds the upper y of the box. For media [0 0 612 792] and crop [0 0 612
		// 700], H = 792 and the top is 92.
		return flipHeight() - cropBox.bottom;
	}

	/**
	 * The height H of display coordinates: y(display) = H - y(PDF).
	 */
	public float flipHeight() {
		// Using lower + upper y keeps the flipped box in the same range: for media [0 100 w 900],
		// H = 1000, so y = 100 maps to 900 and y = 900 maps to 100.
		return mediaBox.top + mediaBox.bottom;
	}

	/**
	 * Converts a point of the rotated, unscaled view of the page (origin at the top left of
	 * what is shown) to display coordinates of the page: the inverse of
	 * PdfUtil.buildRotationTransform(rotation, w, h) followed by a translation by -(displayX, displayY).
	 */
	public PointF convPoint(float x, float y) {
		float w = getDisplayWidth();
		float h = getDisplayHeight();
		float px, py;
		// For example, at rotation 90 with w = 612 and h = 792, view point (0,0) maps to (0,792)
		// before the offset is added.
		switch (rotation) {
		case 90:
			px = y;
			py = h - x;
			break;
		case 180:
			px = w - x;
			py = h - y;
			break;
		case 270:
			px = w - y;
			py = x;
			break;
		default:
			px = x;
			py = y;
		}
		return new PointF(px + getDisplayX(), py + getDisplayY());
	}

	/**
	 * Adds an ExtGState with these alphas and blend mode (null for Normal) to the page resources
	 * and returns its resource name.  Equal requests share one entry.
	 */
	public String useExtGState(float strokeAlpha, float fillAlpha, String blendMode) throws PDFException {
		// Alphas are keyed by their float text. The cache lives in this object only, so another
		// PDFPage over the same dictionary adds new entries.
		String key = strokeAlpha + "/" + fillAlpha + "/" + blendMode;
		String name = extGStateNames.get(key);
		if (name == null) {
			PdfDictionary gs = new PdfDictionary();
			gs.put("Type", new PdfName("ExtGState"));
			gs.put("CA", new PdfNumber(strokeAlpha));
			gs.put("ca", new PdfNumber(fillAlpha));
			if (blendMode != null)
				gs.put("BM", new PdfName(blendMode));
			PdfReference ref = document.createReference(gs);
			name = resources.addExtGStateName(pageDict, ref);
			extGStateNames.put(key, name);
		}
		return name;
	}

	/**
	 * The page as a drawable: its content (all /Contents streams) clipped to the crop box and turned
	 * by the rotation, drawn onto a canvas in the coordinates of the page as shown.
	 */
	public PathPicture getPicture() {
		return new PathPicture(this);
	}

	/**
	 * The page's annotations, read from /Annots the first time, each as its kind.
	 */
	public synchronized Vector<Annotation> getAnnotations() throws PDFException {
		// Loaded only once. Changes to /Annots made other than through addAnnotation and
		// removeAnnotation are not seen afterwards.
		if (annotations == null) {
			annotations = new Vector<Annotation>();
			PdfValue annots = pageDict.getEntry("Annots"); //$NON-NLS-1$
			// A missing or non-array /Annots gives an empty list. Entries that are not
			// dictionaries, and those the factory returns null for, are skipped.
			for (int i = 0; annots instanceof PdfArray && i < ((PdfArray) annots).size(); i++) {
				PdfValue dict = ((PdfArray) annots).get(i);
				AnnotationImpl annot = dict instanceof PdfDictionary ? AnnotationFactory.create((PdfDictionary) dict, this) : null;
				if (annot != null) {
					annotations.add(annot);
				}
			}
		}
		return annotations;
	}

	/**
	 * Adds the annotation to the page: its dictionary, with its appearance, goes into /Annots.
	 */
	public void addAnnotation(AnnotationImpl annot) throws PDFException {
		// Loads the existing annotations before /Annots is changed; loading afterwards would read
		// the new entry from the array and add it a second time.
		Vector<Annotation> loaded = getAnnotations();
		annot.setPage(this);
		PdfDictionary dict = annot.createDictionary(document, true);
		PdfValue annots = pageDict.getEntry("Annots"); //$NON-NLS-1$
		// A missing or non-array /Annots is replaced by a new array.
		if (!(annots instanceof PdfArray)) {
			annots = new PdfArray();
			pageDict.put("Annots", annots); //$NON-NLS-1$
		}
		((PdfArray) annots).addReference(dict);
		loaded.add(annot);
	}

	/**
	 * Removes the annotation from the page and from /Annots.
	 */
	public void removeAnnotation(AnnotationImpl annot) throws PDFException {
		PdfValue annots = pageDict.getEntry("Annots"); //$NON-NLS-1$
		for (int i = 0; annots instanceof PdfArray && i < ((PdfArray) annots).size(); i++) {
			// Matches by identity and removes only the first entry holding that dictionary.
			if (((PdfArray) annots).get(i) == annot.getDictionary()) {
				((PdfArray) annots).remove(i);
				break;
			}
		}
		getAnnotations().remove(annot);
	}

	/**
	 * The annotation whose rectangle holds this point of the page, or null.
	 */
	public Annotation annotationAt(float x, float y) throws PDFException {
		// Where rectangles overlap, the first annotation in list order wins.
		for (Annotation annot : getAnnotations()) {
			if (annot.getRectangle().contains(x, y)) {
				return annot;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "PDFPage[" + pageIndex + "]";
	}
}
