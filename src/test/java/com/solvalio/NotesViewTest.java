/*
 * Drives the notes view inside ImageStampActivity with made-up touch events. openThroughPrompt
 * opens a three-page PDF through the toolbar's Open prompt before each test. drag and longPress
 * send gestures to mNotesView and idle the main looper, and px turns page coordinates into view
 * pixels using the handler's scale. annots and drawn read the first page's annotations and
 * rendered pixels back. Several tests set static annotation settings or activity fields before
 * acting, and some save and reopen through the same prompt to check that changes were written to
 * the file.
 */
package com.solvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.*;
import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.settings.HighlightAnnotSettings;
import com.solvalio.notes.settings.LineAnnotSettings;
import com.solvalio.notes.settings.SquareAnnotSettings;
import com.solvalio.notes.views.ToolbarNotes;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.viewer.AnnotationsTest;
import com.solvalio.viewer.ViewerTestSupport;
import com.solvalio.viewer.layout.ViewHandler;
import com.solvalio.viewer.views.PDFPageView;

import java.io.File;
import java.time.Duration;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The notes view as ImageStampActivity hosts it: drawing each kind, selecting, moving, resizing and deleting, the
 * image stamp, and new, add page, save and save as. The page is the red, green and blue three-page PDF, opened
 * through the toolbar's Open prompt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesViewTest {
	/**
	 * The activity, its notes view's handler and toolbar, and the path of the opened file are set
	 * before each test and shared by the helpers.
	 */
	ImageStampActivity activity;
	ViewHandler handler;
	ToolbarNotes toolbar;
	String path;

	@Before
	public void openThroughPrompt() throws Exception {
		activity = Robolectric.buildActivity(ImageStampActivity.class).setup().get();
		handler = activity.mNotesView.getViewHandler();
		toolbar = (ToolbarNotes) activity.mNotesView.getToolbar();
		// path is kept so that the save test can read the written file back.
		path = ViewerTestSupport.file(ViewerTestSupport.threePages());
		open(path);
	}

	void open(String file) {
		// The previous document is kept so the wait below ends only when a new document object is
		// in place, even when the same path is opened again.
		PDFDocument before = handler.getDocument();
		toolbar.getIbOpen().performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(file);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ViewerTestSupport.waitFor(() -> handler.getDocument() != before);
		ViewerTestSupport.idle();
	}

	Vector<Annotation> annots() throws Exception {
		// Only page 0 is read, since the tests draw near the top of the first page.
		return handler.getDocument().getPage(0).getAnnotations();
	}

	/** A drag through the notes view, in its pixels, with a pause at the end; from == to is a tap. */
	void drag(float x0, float y0, float x1, float y1) {
		// All events share the down time t. There are four moves at quarter steps, so 40,40 to
		// 80,80 passes 50,50, 60,60, 70,70 and 80,80. The up comes 400 ms after the down, followed
		// by 400 ms of looper time so that delayed handlers run.
		long t = SystemClock.uptimeMillis();
		View root = activity.mNotesView;
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A press held for a second: a long press. */
	void longPress(float x, float y) {
		long t = SystemClock.uptimeMillis();
		activity.mNotesView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A second of looper time between the down and the up passes the long-press timeout, so
		// the view sees a long press rather than a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		activity.mNotesView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Where a page point (display coordinates) shows in the view, at the top of the first page. */
	float px(float page) {
		// This holds only while the first page sits at the view's top left, as it does after
		// opening. For example, page point 40 at scale 2 is pixel 80.
		return page * handler.getScale();
	}

	/** OK on the props dialog that is showing. */
	void ok() {
		((AnnotationPropsDialog) ShadowDialog.getLatestDialog()).getBOk().performClick();
		ViewerTestSupport.idle();
	}

	@Test
	public void eachToolDrawsItsKindAndOpensItsDialog() throws Exception {
		// These static defaults apply to shapes drawn after they are set, so the square comes out
		// filled black and the line gets end style 4.
		SquareAnnotSettings.HAS_FILL_COLOR = true;
		SquareAnnotSettings.FILL_COLOR = Color.BLACK;
		LineAnnotSettings.LINEENDING_END = 4;
		View[] tools = { toolbar.getIbToolSquare(), toolbar.getIbToolCircle(), toolbar.getIbToolLine(), toolbar.getIbToolFreetext() };
		Class<?>[] kinds = { SquareAnnotation.class, CircleAnnotation.class, LineAnnot.class, LineAnnotation.class };
		for (int i = 0; i < tools.length; i++) {
			tools[i].performClick();
			assertTrue(tools[i].isSelected());
			// Shape i spans x from 20 + 40i to 50 + 40i, 30 units wide, so the four shapes do not
			// overlap.
			drag(px(20 + 40 * i), px(20), px(50 + 40 * i), px(60));
			Annotation annot = annots().lastElement();
			assertEquals(kinds[i], annot.getClass());
			// the line's rectangle holds its endings too
			assertEquals(i == 2 ? 30 + 2 * (6 + LineAnnotSettings.BORDER_WIDTH) : 30, annot.getRectangle().width(), 1.5);
			assertTrue(ShadowDialog.getLatestDialog() instanceof AnnotationPropsDialog);
			// Each shape tool works once: it is no longer selected after the drawing, and its
			// props dialog opens.
			assertFalse(tools[i].isSelected());
			ok();
		}
		assertEquals(4, annots().size());
		assertEquals(4, ((LineAnnot) annots().get(2)).getLineEndStyle());

		// ink: two strokes, ended by the ink button
		toolbar.getIbToolInk().performClick();
		drag(px(20), px(100), px(60), px(100));
		drag(px(20), px(110), px(60), px(120));
		// Clicking the ink button again ends the drawing, so both strokes go into one annotation.
		toolbar.getIbToolInk().performClick();
		InkAnnotation ink = (InkAnnotation) annots().lastElement();
		assertEquals(2, ink.getGestures().getGestureCount());
		ok();

		// free highlight: a wide see-through stroke in the highlight colour
		toolbar.getIbToolFreeHighlight().performClick();
		drag(px(80), px(100), px(120), px(100));
		toolbar.getIbToolFreeHighlight().performClick();
		InkAnnotation highlight = (InkAnnotation) annots().lastElement();
		// The colour is compared without its alpha, because the alpha comes from
		// HighlightAnnotSettings.ALPHA and is checked on the next line.
		assertEquals(HighlightAnnotSettings.COLOR & 0xffffff, highlight.getColor() & 0xffffff);
		assertEquals(HighlightAnnotSettings.ALPHA, Color.alpha(highlight.getColor()));
		ok();

		// a note is placed by a tap
		toolbar.getIbToolNote().performClick();
		// A drag with equal ends is a tap, and a tap places a note.
		drag(px(100), px(100), px(100), px(100));
		assertEquals(TextAnnotation.class, annots().lastElement().getClass());
		ok();

		// a new free text cancelled is gone; so is a typewriter left blank
		int count = annots().size();
		toolbar.getIbToolFreetext().performClick();
		drag(px(20), px(150), px(80), px(180));
		assertEquals(count + 1, annots().size());
		ShadowDialog.getLatestDialog().cancel();
		ViewerTestSupport.idle();
		assertEquals(count, annots().size());
		toolbar.getIbToolTypewriter().performClick();
		drag(px(20), px(200), px(20), px(200));
		assertEquals(TypewriterAnnotation.class, annots().lastElement().getClass());
		ok();
		assertEquals(count, annots().size());

		// the square, filled black from its defaults, is drawn on the red page
		assertEquals(Color.BLACK, drawn().getPixel((int) px(35), (int) px(40)));

		// tapping the selected tool again clears it
		toolbar.getIbToolSquare().performClick();
		// The first click chooses the tool again and the second clears it, leaving no active tool.
		toolbar.getIbToolSquare().performClick();
		assertFalse(toolbar.getIbToolSquare().isSelected());
		assertNull(handler.getActiveTool());
	}

	@Test
	public void cancelRemovesANewShapeAndKeepsAnOldOne() throws Exception {
		toolbar.getIbToolCircle().performClick();
		drag(px(40), px(40), px(80), px(80));
		ShadowDialog.getLatestDialog().cancel();
		ViewerTestSupport.idle();
		assertTrue(annots().isEmpty());

		toolbar.getIbToolCircle().performClick();
		drag(px(40), px(40), px(80), px(80));
		ok();
		// The long press opens the context list, and item 0 opens the props dialog. Cancelling the
		// dialog there must keep the existing circle.
		longPress(px(60), px(60));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		ViewerTestSupport.idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AnnotationPropsDialog);
		ShadowDialog.getLatestDialog().cancel();
		ViewerTestSupport.idle();
		assertEquals(1, annots().size());
	}

	@Test
	public void lockedDocumentStartsNoTool() throws Exception {
		File locked = File.createTempFile("locked", ".pdf");
		// The encrypted PDF is copied from the test resources to a temp file because loadDocument
		// takes a path.
		java.nio.file.Files.copy(getClass().getResourceAsStream("/pdf/aes256-passwords.pdf"), locked.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		PDFDocument before = handler.getDocument();
		activity.mNotesView.loadDocument(locked.getPath());
		// The load asks for a password in an alert titled Password. The test waits for that
		// dialog, enters user, and then waits for the new document.
		ViewerTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Password".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(password).getView()).setText("user");
		password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ViewerTestSupport.waitFor(() -> handler.getDocument() != before);

		toolbar.getIbToolSquare().performClick();
		// Opened this way, the document allows no annotation changes: the tool reports this in a
		// toast and stays off.
		assertEquals(ResourceStrings.getString("noannotationmodification"), ShadowToast.getTextOfLatestToast());
		assertNull(handler.getActiveTool());
	}

	@Test
	public void selectsMovesResizesAndDeletes() throws Exception {
		toolbar.getIbToolSquare().performClick();
		drag(px(40), px(40), px(80), px(80));
		ok();
		AnnotationImpl square = (AnnotationImpl) annots().lastElement();
		// The selection is cleared so that the tap below tests selecting by touch rather than the
		// selection left over from drawing.
		activity.mNotesView.clearAnnotationSelection();

		drag(px(60), px(60), px(60), px(60));
		assertTrue(activity.mNotesView.getSelectedAnnotation().get(0) instanceof AnnotComponentHideable);

		drag(px(60), px(60), px(70), px(80));
		// A drag that starts inside the selected shape moves it: 60,60 to 70,80 shifts the
		// rectangle 40,40,80,80 by 10 across and 20 down.
		assertEquals(new RectF(50, 60, 90, 100).toString(), square.getRectangle().toString());
		drag(px(88), px(98), px(108), px(108)); // the bottom right handle, from inside
		// Dragging the corner handle by 20 and 10 moves only the right and bottom edges, from
		// 90,100 to 110,110.
		assertEquals(new RectF(50, 60, 110, 110).toString(), square.getRectangle().toString());

		// a long press opens the context dialog: Delete
		longPress(px(70), px(80));
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(items).performItemClick(1);
		ViewerTestSupport.idle();
		assertFalse(annots().contains(square));
	}

	@Test
	public void movedPolygonStampAndCaretKeepDrawingAndSaving() throws Exception {
		String style = " /C [0 0.5 0.5] /BS << /W 3 >>";
		// The page holds a polygon, a polyline, a stamp whose appearance is a form filling its 80
		// by 50 box with green, and a caret, all in PDF coordinates.
		String file = ViewerTestSupport.file(AnnotationsTest.page(new String[] {
				"/Subtype /Polygon /Rect [20 100 80 160] /Vertices [25 105 75 105 50 155]" + style,
				"/Subtype /PolyLine /Rect [120 100 180 160] /Vertices [125 105 175 105 150 155]" + style,
				"/Subtype /Stamp /Rect [20 20 100 70] /Name /Approved /AP << /N 9 0 R >>", "/Subtype /Caret /Rect [120 30 140 50] /C [0 0 1]" },
				RenderSupport.stream("/Type /XObject /Subtype /Form /BBox [0 0 80 50]", "0 1 0 rg 0 0 80 50 re f")));
		open(file);
		// each selected by a tap and moved 10 right and 10 down (display coordinates, y = 400 - PDF y)
		float[][] points = { { 50, 270 }, { 150, 270 }, { 60, 355 }, { 130, 360 } };
		for (float[] p : points) {
			drag(px(p[0]), px(p[1]), px(p[0]), px(p[1]));
			drag(px(p[0]), px(p[1]), px(p[0] + 10), px(p[1] + 10));
			// The selection is cleared so that the next tap selects the next annotation rather
			// than acting on this one.
			activity.mNotesView.clearAnnotationSelection();
		}
		// the stamp's Properties, then OK
		drag(px(70), px(365), px(70), px(365));
		// The stamp is tapped first to select it, then long-pressed for the context list, whose
		// item 0 opens its props.
		longPress(px(70), px(365));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		ViewerTestSupport.idle();
		ok();
		assertMovedDrawn();
		// Saving and reopening the same path checks that the moves were written to the file and
		// not only kept in memory.
		toolbar.getIbSave().performClick();
		open(file);
		assertMovedDrawn();
		// the polygon's vertices moved with it
		PointF vertex = ((PolygonAnnotation) annots().get(0)).getVertices().getVertex(0);
		// Vertex 0 is 25,105 in PDF coordinates, which is 25,295 in display coordinates. Moved by
		// 10,10, it must be at 35,305.
		assertEquals(35, vertex.x, 0.01);
		assertEquals(305, vertex.y, 0.01);
	}

	void assertMovedDrawn() {
		Bitmap page = drawn();
		// After the move, the polygon's bottom edge lies near display y 305 and the caret spans
		// 360 to 380, so short vertical scans find them. The stamp at 70,365 must show its green
		// fill.
		assertTrue("polygon", inked(page, 60, 300, 310));
		assertTrue("polyline", inked(page, 160, 300, 310));
		assertEquals("stamp", Color.GREEN, page.getPixel((int) px(70), (int) px(365)));
		assertTrue("caret", inked(page, 140, 362, 378));
	}

	/** Whether anything is drawn on the white page on the vertical line x from y0 to y1. */
	boolean inked(Bitmap page, float x, float y0, float y1) {
		// Steps half a page unit at a time and stops at the first pixel that is not white.
		for (float y = y0; y <= y1; y += 0.5f) {
			if (page.getPixel((int) px(x), (int) px(y)) != Color.WHITE) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void imageStampIsPlacedMovedAndShown() throws Exception {
		// A 20 by 10 bitmap, all blue, is set directly as the stamp image.
		activity.mStampImage = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		activity.mStampImage.eraseColor(Color.BLUE);
		activity.mStampButton.performClick();
		drag(px(60), px(60), px(80), px(70));
		RubberStampAnnotation stamp = (RubberStampAnnotation) annots().lastElement();
		// The image keeps its 20 by 10 size, centred on the point where the drag ended, 80,70:
		// that gives 70 to 90 across and 65 to 75 down.
		assertEquals(new RectF(70, 65, 90, 75).toString(), stamp.getRectangle().toString());
		assertEquals(Color.BLUE, drawn().getPixel((int) px(80), (int) px(70)));
	}

	/** The first page view's drawing, once its tiles are rendered. */
	Bitmap drawn() {
		// Page views draw tiles that are rendered in the background, so the page is drawn over and
		// over for two seconds and the last drawing is kept.
		PDFPageView page = handler.getCurrentLayout().getPageView(0);
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		long end = System.currentTimeMillis() + 2000;
		ViewerTestSupport.waitFor(() -> {
			page.draw(new Canvas(bitmap));
			return System.currentTimeMillis() > end;
		});
		return bitmap;
	}

	@Test
	public void newAddPageSaveAndSaveAs() throws Exception {
		toolbar.getIbToolSquare().performClick();
		drag(px(40), px(40), px(80), px(80));
		ok();
		toolbar.getIbSave().performClick();
		// The saved file is read back through a new PDFDocument on path to check that the square
		// was written.
		PDFDocument saved = new PDFDocument(new FilePDFSource(path), null);
		assertEquals(SquareAnnotation.class, saved.getPage(0).getAnnotations().lastElement().getClass());

		PDFDocument before = handler.getDocument();
		toolbar.getIbNewDoc().performClick();
		ViewerTestSupport.waitFor(() -> handler.getDocument() != before);
		// New starts a document with one page, and addNewPage adds a second.
		assertEquals(1, handler.getDocument().getPageCount());
		activity.mNotesView.addNewPage();
		assertEquals(2, handler.getDocument().getPageCount());
		ViewerTestSupport.idle();
		handler.getCurrentLayout().goToPage(1);
		ViewerTestSupport.idle();
		toolbar.getIbToolCircle().performClick();
		drag(px(40), px(40), px(80), px(80));
		ok();

		// A unique name next to the test file, so that save as does not overwrite it.
		String other = new File(new File(path).getParentFile(), "notes-" + System.nanoTime() + ".pdf").getPath();
		toolbar.getIbSave().performClick(); // a new document has no file: Save asks for one
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(other);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Reopening the new file shows that both pages and the circle were written.
		open(other);
		assertEquals(2, handler.getDocument().getPageCount());
		assertEquals(CircleAnnotation.class, annots().lastElement().getClass());
	}

	@Test
	public void theImageButtonWithoutItsImageSaysSoAndPlacesNothing() throws Exception {
		activity.mStampImage = null;
		int before = annots().size();
		activity.mStampButton.performClick();
		drag(px(60), px(60), px(80), px(70));
		assertEquals(before, annots().size());
		// With mStampImage null, the button shows this toast and a drag adds no annotation.
		assertEquals("No image at /sdcard/stamp.png", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aToolButtonShowsItsIconAndNameAndLooksChosenOnceChosen() {
		View square = toolbar.getIbToolSquare();
		// The icon's vertical middle is halfway between the top and bottom padding, and the name
		// is drawn below the bottom padding.
		int iconY = (square.getPaddingTop() + square.getHeight() - square.getPaddingBottom()) / 2;
		// This colour is expected at the icon's centre while the tool is not chosen.
		assertEquals(Color.rgb(198, 40, 40), drawn(square).getPixel(square.getWidth() / 2, iconY));
		int nameTop = square.getHeight() - square.getPaddingBottom();
		square.performClick();
		// the chosen tool's name is white on blue
		assertEquals(Color.rgb(0, 99, 177), drawn(square).getPixel(square.getPaddingLeft() + 1, nameTop + 1));
	}

	Bitmap drawn(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
