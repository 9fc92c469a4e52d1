package com.solvalio.notes.views.annotcomps.drawingtools;

import static com.solvalio.viewer.QPDFViewerViewTest.file;
import static com.solvalio.viewer.QPDFViewerViewTest.idle;
import static com.solvalio.viewer.QPDFViewerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.markup.TextMarkupAnnotation;
import com.solvalio.android.pdf.layout.Bounds;
import com.solvalio.android.pdf.layout.Glyph;
import com.solvalio.android.pdf.layout.GlyphCollector;
import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.views.PDFPageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The markup tool on a page in the viewer, through AnnotDrawingTool's first touch and drag (the notes view, which
 * adds the annotation on release, is not in this build yet): its annotation covers the glyphs dragged over and is kept when the page is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkupDrawingToolTest {
	@Test
	public void underlinesTheGlyphsDraggedOver() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		QPDFViewerView viewer = new QPDFViewerView(activity);
		viewer.setActivity(activity);
		activity.setContentView(viewer);
		idle();
		viewer.loadDocument(file(RenderSupport.buildPdf(new String[] { "<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				RenderSupport.stream("", "BT /F1 12 Tf 20 250 Td (Hello brave new world) Tj ET"),
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>" }, "<< /Size 6 /Root 1 0 R >>")));
		waitFor(() -> viewer.getViewHandler().getDocument() != null);
		idle();
		PDFPageView page = viewer.getViewHandler().getCurrentLayout().getPageView(0);
		List<Glyph> glyphs = GlyphCollector.collect(page.getPage());
		float s = viewer.getCurrentScale();

		// from the b of "brave" (glyph 6) to the n of "new" (glyph 12)
		MarkupDrawingTool tool = new MarkupDrawingTool(activity, "Underline");
		PointF b = glyphs.get(6).pointAt(null);
		PointF n = glyphs.get(12).pointAt(null);
		tool.startDrawing(new PointF(b.x * s, (300 - b.y) * s), page);
		long t = SystemClock.uptimeMillis();
		tool.dragged(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, n.x * s, (300 - n.y) * s, 0));

		TextMarkupAnnotation markup = (TextMarkupAnnotation) tool.m_Annot;
		assertEquals("Underline", markup.getSubtype());
		assertEquals(1, markup.getQuadList().size());
		PointF[] quad = (PointF[]) markup.getQuadList().get(0);
		Bounds first = glyphs.get(6).getBounds();
		Bounds last = glyphs.get(12).getBounds();
		assertEquals(first.getLeft(), quad[0].x, 0.01);
		assertEquals(300 - first.getTop(), quad[0].y, 0.01);
		assertEquals(last.getRight(), quad[3].x, 0.01);
		assertEquals(300 - last.getBottom(), quad[3].y, 0.01);

		// as finishDrawing adds it, then saved and read again
		page.getPage().addAnnotation(markup);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		page.getPage().getDocument().save(saved);
		TextMarkupAnnotation back = (TextMarkupAnnotation) new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(saved.toByteArray())), null)
				.getPage(0).getAnnotations().get(0);
		assertEquals("Underline", back.getSubtype());
		PointF[] read = (PointF[]) back.getQuadList().get(0);
		for (int i = 0; i < 4; i++) {
			assertEquals(quad[i].x, read[i].x, 0.01);
			assertEquals(quad[i].y, read[i].y, 0.01);
		}
	}
}
