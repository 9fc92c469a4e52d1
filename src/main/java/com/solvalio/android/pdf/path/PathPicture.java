package com.solvalio.android.pdf.path;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PeekInputStream;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.content.CustomRenderer;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

/**
 * A page as a drawable: draw(canvas) runs the page's content through PathRenderer onto a canvas
 * whose coordinates are the rotated, unscaled view of the page (origin at the top left of the
 * crop box as shown, y down; the size is getWidth() x getHeight()).
 */
public class PathPicture {
	private final PDFPage page;
	private final PageContext context;
	private boolean drawAnnotations;

	public PathPicture(PDFPage page) {
		// Each picture gets its own context and caches.
		this(page, contextFor(page.getDocument()));
	}

	public PathPicture(PDFPage page, PageContext context) {
		this.page = page;
		this.context = context != null ? context : new PageContext();
	}

	/**
	 * A drawing context for a page of doc: the document's layers, with caches of its own (a map from
	 * documents to contexts would keep every document alive, as the caches refer to its objects).
	 */
	public static PageContext contextFor(PDFDocument doc) {
		// Without a document, the context has no layers.
		return doc == null ? new PageContext() : new PageContext(doc.getLayerManager());
	}

	/**
	 * A renderer drawing onto canvas; its transparency layers have the canvas's device size.
	 */
	public static PathRenderer createRenderer(PageResources resources, PageContext context, Canvas canvas, Matrix baseMatrix) {
		PathRenderer renderer = new PathRenderer(resources, context, canvas, baseMatrix);
		// A canvas without a size, such as a recording canvas, leaves the renderer's layer size as
		// it is.
		if (canvas != null && canvas.getWidth() > 0 && canvas.getHeight() > 0) {
			renderer.layerWidth = canvas.getWidth();
			renderer.layerHeight = canvas.getHeight();
		}
		return renderer;
	}

	public PDFPage getPage() {
		return page;
	}

	public PageContext getContext() {
		return context;
	}

	/** The width as shown (after rotation). */
	public float getWidth() {
		int r = page.getPageRotation();
		// A quarter turn swaps the sides. For example, a 612 x 792 page rotated 90 is shown 792
		// wide.
		return r == 90 || r == 270 ? page.getDisplayHeight() : page.getDisplayWidth();
	}

	/** The height as shown (after rotation). */
	public float getHeight() {
		int r = page.getPageRotation();
		return r == 90 || r == 270 ? page.getDisplayWidth() : page.getDisplayHeight();
	}

	/**
	 * The matrix from the page's default user space (PDF, y up) to the rotated view.
	 */
	public Matrix getPageMatrix() {
		RectF crop = page.getCropBox();
		Matrix m = new Matrix();
		m.setTranslate(-crop.left, -crop.bottom); // crop.bottom is the upper y
		// Flip after the translation, so the upper edge maps to y 0. With crop 0..612 x 0..792,
		// the point (0, 0) ends at (0, 792).
		m.postScale(1, -1);
		// Rotation comes last, acting on the y-down coordinates of crop size.
		m.postConcat(PdfUtil.buildRotationTransform(page.getPageRotation(), crop.width(), crop.height()).matrix);
		return m;
	}

	/**
	 * Whether draw() also draws the normal appearances of the page's annotations (for printing or
	 * thumbnails; the viewer draws annotations itself). Off by default.
	 */
	public void setDrawAnnotations(boolean drawAnnotations) {
		this.drawAnnotations = drawAnnotations;
	}

	/**
	 * Draws the page; errors are logged, and what was drawn before them stays.
	 */
	public void draw(Canvas canvas) {
		// restoreToCount in finally drops the clip and matrix even when rendering throws.
		int count = canvas.save();
		try {
			canvas.clipRect(0, 0, getWidth(), getHeight());
			canvas.concat(getPageMatrix());
			// The base matrix is the canvas matrix after the page matrix, so the renderer's CTM
			// starts at the page's default space.
			PathRenderer renderer = createRenderer(page.getResources(), context, canvas, canvas.getMatrix());
			InputStream content = openContents(page.getPageDict());
			if (content != null)
				renderer.render(new PeekInputStream(content));
			// Annotations are drawn after the content, so they lie on top of it.
			if (drawAnnotations)
				drawAnnotations(canvas);
		} catch (Exception e) {
			Log.w("PathPicture", "Error drawing " + page, e);
		} finally {
			canvas.restoreToCount(count);
		}
	}

	/**
	 * Draws the /N appearance (of the /AS state) of each annotation that is not hidden, on a canvas
	 * in the page's default space.
	 */
	private void drawAnnotations(Canvas canvas) throws PDFException {
		PdfValue annots = page.getPageDict().getEntry("Annots");
		if (!(annots instanceof PdfArray))
			return;
		PdfArray array = (PdfArray) annots;
		for (int k = 0; k < array.size(); ++k) {
			try {
				PdfValue a = array.get(k);
				if (!(a instanceof PdfDictionary))
					continue;
				PdfDictionary annot = (PdfDictionary) a;
				PdfValue flags = annot.getEntry("F");
				if (flags != null && (flags.intValue() & (2 | 32)) != 0) // Hidden, NoView
					continue;
				PdfValue ap = annot.getEntry("AP");
				PdfValue n = ap instanceof PdfDictionary ? ((PdfDictionary) ap).getEntry("N") : null;
				// A stream is also a dictionary. Only a plain dictionary holds appearance states,
				// and without /AS there is no appearance.
				if (n instanceof PdfDictionary && !(n instanceof PdfStream)) {
					PdfValue as = annot.getEntry("AS");
					n = as != null ? ((PdfDictionary) n).getEntry(as.getText()) : null;
				}
				PdfValue r = annot.getEntry("Rect");
				// Drawing needs a stream and a Rect of at least four numbers.
				if (!(n instanceof PdfStream) || !(r instanceof PdfArray) || ((PdfArray) r).size() < 4)
					continue;
				float[] v = PdfUtil.toFloatArray((PdfArray) r);
				CustomRenderer appearance = new CustomRenderer((PdfStream) n, page.getResources(), context);
				if (!appearance.isVisible())
					continue;
				int count = canvas.save();
				canvas.scale(1, -1); // render(Canvas, RectF) takes y down
				// Corners may come in any order, so take min and max and negate y. For example,
				// Rect [10 20 110 70] gives RectF(10, -70, 110, -20).
				appearance.render(canvas, new RectF(Math.min(v[0], v[2]), -Math.max(v[1], v[3]), Math.max(v[0], v[2]),
						-Math.min(v[1], v[3])));
				canvas.restoreToCount(count);
			} catch (Exception e) {
				Log.w("PathPicture", "Annotation not drawn: " + e);
			}
		}
	}

	/**
	 * The page's /Contents: one stream, or the streams of an array joined by line breaks.
	 */
	public static InputStream openContents(PdfDictionary pageDict) throws PDFException {
		PdfValue contents = pageDict.getEntry("Contents");
		if (contents instanceof PdfStream)
			return ((PdfStream) contents).getDecodedStream();
		// Missing /Contents gives null, and draw then renders no content.
		if (!(contents instanceof PdfArray))
			return null;
		PdfArray array = (PdfArray) contents;
		Vector<InputStream> parts = new Vector<InputStream>();
		for (int k = 0; k < array.size(); ++k) {
			PdfValue part = array.get(k);
			// Entries that are not streams are skipped. An empty array gives an empty stream, not
			// null.
			if (part instanceof PdfStream) {
				parts.add(((PdfStream) part).getDecodedStream());
				// The line break keeps the last token of one stream from joining the first token
				// of the next.
				parts.add(new ByteArrayInputStream(new byte[] { '\n' }));
			}
		}
		return new SequenceInputStream(parts.elements());
	}
}
