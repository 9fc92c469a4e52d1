package com.solvalio.android.pdfViewer.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.group.TransparencyGroup;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.path.PathPicture;
import com.solvalio.android.pdf.path.PathRenderer;
import com.solvalio.android.pdf.path.RenderState;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfValueUtils;
import com.solvalio.android.pdf.util.PeekInputStream;

/**
 * Draws a form XObject or an annotation appearance stream (PDF 32000 8.10, 12.5.5): its
 * /Matrix, the clip to its /BBox, its /Resources, and a transparency /Group drawn through an
 * offscreen layer when the group has to be composited with an alpha below 1.
 */
public class CustomRenderer {
	private final PdfStream form;
	private final PageResources parentResources;
	private final PageContext context;
	private RenderState parentState;
	private int depth;

	public CustomRenderer(PdfStream form, PageResources parentResources, PageContext context) {
		this.form = form;
		this.parentResources = parentResources;
		// A null context gets a fresh PageContext, whose caches are not shared with anything else.
		this.context = context != null ? context : new PageContext();
	}

	/**
	 * The state at the Do operator, which the form's content starts from.
	 */
	public void setParentState(RenderState state, int depth) {
		this.parentState = state;
		this.depth = depth;
	}

	public PdfStream getStream() {
		return form;
	}

	/**
	 * False when the form's /OC hides it.
	 */
	public boolean isVisible() {
		try {
			PdfValue oc = form.getEntry("OC");
			// Only an /OC dictionary is evaluated. Any other value, or a read error, leaves the
			// form visible.
			return !(oc instanceof PdfDictionary) || new OptionalContentGroup((PdfDictionary) oc, context.getOptionalContent()).isVisible();
		} catch (PDFException e) {
			return true;
		}
	}

	/** The form matrix, identity when absent. */
	public Matrix getMatrix() throws PDFException {
		Matrix m = new Matrix();
		PdfValue a = form.getEntry("Matrix");
		if (a instanceof PdfArray && ((PdfArray) a).size() >= 6) {
			float[] v = PdfUtil.toFloatArray((PdfArray) a);
			// PDF [a b c d e f] goes into the Android row-major 3x3 as a c e / b d f / 0 0 1.
			m.setValues(new float[] { v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1 });
		}
		return m;
	}

	/** The bounding box in form space (left/top = lower-left), or null. */
	public RectF getBBox() throws PDFException {
		PdfValue a = form.getEntry("BBox");
		if (!(a instanceof PdfArray) || ((PdfArray) a).size() < 4)
			return null;
		RectF r = PdfValueUtils.toRectF((PdfArray) a);
		if (r != null)
			r.sort();
		return r;
	}

	/**
	 * Draws the form on a canvas whose matrix is the user space at Do (y up).
	 *
	 * @param baseMatrix The page's base matrix, handed on to groups.
	 */
	public void render(Canvas canvas, Matrix baseMatrix) throws PDFException {
		// restoreToCount undoes the matrix and clip, even when drawing throws.
		int count = canvas.save();
		try {
			// The matrix is applied before the clip, so the BBox is taken in form space.
			canvas.concat(getMatrix());
			RectF bbox = getBBox();
			if (bbox != null)
				canvas.clipRect(bbox);
			PdfValue res = form.getEntry("Resources");
			// With its own /Resources the form looks up there first and falls back to the
			// parent's; without them it uses the parent's directly.
			PageResources resources = res instanceof PdfDictionary ? new PageResources(parentResources, (PdfDictionary) res)
					: parentResources;
			PathRenderer renderer = PathPicture.createRenderer(resources, context, canvas, baseMatrix);
			// The form's content starts from the graphics state at Do, so the state is inherited
			// before anything is drawn.
			renderer.inheritState(parentState, depth);
			TransparencyGroup group = null;
			PdfValue g = form.getEntry("Group");
			// An offscreen group is used only when the fill alpha at Do is below 1; otherwise the
			// content is drawn directly. /I and /K default to false.
			if (g instanceof PdfDictionary && parentState != null && parentState.getFillAlpha() < 1) {
				PdfDictionary gd = (PdfDictionary) g;
				PdfValue s = gd.getEntry("S");
				if (s != null && s.isName("Transparency")) {
					PdfValue i = gd.getEntry("I"), k = gd.getEntry("K");
					group = new TransparencyGroup(parentState.getFillAlpha(), i != null && i.booleanValue(),
							k != null && k.booleanValue());
				}
			}
			renderer.render(new PeekInputStream(form.getDecodedStream()), group);
		} finally {
			canvas.restoreToCount(count);
		}
	}

	/**
	 * Draws an annotation appearance into rect (PDF 32000 12.5.5): the form's bounding box, mapped by
	 * its matrix, is fitted to rect. rect is in the canvas coordinates with y down.
	 */
	public void render(Canvas canvas, RectF rect) throws PDFException {
		RectF bbox = getBBox();
		// Nothing is drawn without a BBox and a target rect, or when the mapped box is empty.
		if (bbox == null || rect == null)
			return;
		RectF box = new RectF();
		getMatrix().mapRect(box, bbox);
		if (box.width() <= 0 || box.height() <= 0)
			return;
		// Example: box 0,0..100,50 fitted to rect 10,20..210,120. x 0 goes to 10 and x 100 to 210;
		// y 50 goes to 20 and y 0 to 120.
		Matrix a = new Matrix();
		a.setTranslate(-box.left, -box.bottom); // upper-left corner of the box to 0,0 ...
		a.postScale(rect.width() / box.width(), -rect.height() / box.height()); // ... y down
		a.postTranslate(rect.left, rect.top);
		int count = canvas.save();
		try {
			canvas.concat(a);
			// The canvas matrix after the fit becomes the base matrix handed on to groups.
			render(canvas, canvas.getMatrix());
		} finally {
			canvas.restoreToCount(count);
		}
	}
}
