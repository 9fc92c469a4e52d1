/*
 * Drags across text with each of the three markup tools of the notes view, checks the annotation
 * each drag makes, then saves and reads the file back. A one-page 200 x 300 PDF with three
 * identical lines of Helvetica text is loaded, and its page's glyphs give the page points to drag
 * between. Each pass picks a tool, sends one gesture, checks the newest annotation against the
 * glyph bounds and confirms the properties dialog. A fresh PDFDocument read from the saved path
 * must then find all three markups in order with the same quads.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import static com.solvalio.viewer.ViewerTestSupport.file;
import static com.solvalio.viewer.ViewerTestSupport.idle;
import static com.solvalio.viewer.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.TextMarkupAnnotation;
import com.solvalio.android.pdf.layout.Glyph;
import com.solvalio.android.pdf.layout.GlyphCollector;
import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.dialogs.annotprops.MarkupPropsDialog;
import com.solvalio.notes.views.ToolbarNotes;
import com.solvalio.viewer.views.PDFPageView;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Highlight, Underline and StrikeOut tools of the notes view: dragging across text marks exactly the glyphs dragged
 * over, the MarkupPropsDialog opens, and the annotation is kept after saving and reopening.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkupDrawingToolTest {
	@Test
	public void marksTheGlyphsDraggedOver() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		QPDFNotesView notes = new QPDFNotesView(activity);
		notes.setActivity(activity);
		activity.setContentView(notes);
		idle();
		// The three Tj lines start at y 250, 210 and 170, since each 0 -40 Td moves down 40, so a
		// drag inside one line stays within it.
		String path = file(RenderSupport.buildPdf(new String[] { "<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				RenderSupport.stream("", "BT /F1 12 Tf 20 250 Td (Hello brave new world) Tj 0 -40 Td (Hello brave new world) Tj 0 -40 Td (Hello brave new world) Tj ET"),
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>" }, "<< /Size 6 /Root 1 0 R >>"));
		notes.loadDocument(path);
		// Loading finishes asynchronously, so the page and its glyphs are read only once a
		// document is set.
		waitFor(() -> notes.getViewHandler().getDocument() != null);
		idle();
		PDFPageView page = notes.getViewHandler().getCurrentLayout().getPageView(0);
		List<Glyph> glyphs = GlyphCollector.collect(page.getPage());
		float s = notes.getCurrentScale();
		ToolbarNotes toolbar = (ToolbarNotes) notes.getToolbar();
		View[] tools = { toolbar.getIbToolHighlight(), toolbar.getIbToolUnderline(), toolbar.getIbToolStrikethrough() };
		String[] subtypes = { "Highlight", "Underline", "StrikeOut" };

		for (int k = 0; k < 3; k++) {
			// on line k, from the b of "brave" (glyph 6) to the n of "new" (glyph 12)
			Glyph from = glyphs.get(21 * k + 6), to = glyphs.get(21 * k + 12);
			PointF b = from.pointAt(null), n = to.pointAt(null);
			tools[k].performClick();
			long t = SystemClock.uptimeMillis();
			// Page points are y-up on the 300-high media box while the view is y-down, so y
			// becomes (300 - y) * s; with s = 2, a point at y 250 lands at 100. All three events
			// share one down time and form one gesture.
			notes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, b.x * s, (300 - b.y) * s, 0));
			notes.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, n.x * s, (300 - n.y) * s, 0));
			notes.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, n.x * s, (300 - n.y) * s, 0));
			idle();

			// The tool appends its annotation, so the newest one is last.
			TextMarkupAnnotation markup = (TextMarkupAnnotation) page.getPage().getAnnotations().lastElement();
			assertEquals(subtypes[k], markup.getSubtype());
			assertEquals(1, markup.getQuadList().size());
			PointF[] quad = (PointF[]) markup.getQuadList().get(0);
			// The quad is y-up, top-left corner first and bottom-right last, while glyph bounds
			// are y-down, hence 300 - top for the first corner and 300 - bottom for the last.
			assertEquals(from.getBounds().getLeft(), quad[0].x, 0.01);
			assertEquals(300 - from.getBounds().getTop(), quad[0].y, 0.01);
			assertEquals(to.getBounds().getRight(), quad[3].x, 0.01);
			assertEquals(300 - to.getBounds().getBottom(), quad[3].y, 0.01);
			// Confirming closes the dialog so the next tool's click and drag reach the view.
			assertTrue(ShadowDialog.getLatestDialog() instanceof MarkupPropsDialog);
			((MarkupPropsDialog) ShadowDialog.getLatestDialog()).getBOk().performClick();
		}

		toolbar.getIbSave().performClick();
		Vector<Annotation> back = new PDFDocument(new FilePDFSource(path), null).getPage(0).getAnnotations();
		assertEquals(3, back.size());
		for (int k = 0; k < 3; k++) {
			TextMarkupAnnotation read = (TextMarkupAnnotation) back.get(k);
			assertEquals(subtypes[k], read.getSubtype());
			// The in-memory quads are the reference, so the round trip must keep order and
			// coordinates within 0.01.
			PointF[] quad = (PointF[]) ((TextMarkupAnnotation) page.getPage().getAnnotations().get(k)).getQuadList().get(0);
			for (int i = 0; i < 4; i++) {
				assertEquals(quad[i].x, ((PointF[]) read.getQuadList().get(0))[i].x, 0.01);
				assertEquals(quad[i].y, ((PointF[]) read.getQuadList().get(0))[i].y, 0.01);
			}
		}
	}
}
