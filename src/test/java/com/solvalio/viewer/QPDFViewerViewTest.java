/*
 * Drives a QPDFViewerView hosted by ViewerTestSupport through the inputs a user or host gives it:
 * toolbar clicks, dialog entries, synthesized touch streams and direct loadDocument calls. It then
 * checks the toolbar's page counter text, the handler's scale and document, and the pixels page
 * views draw. Helpers build the MotionEvent sequences and fill the latest dialog. Each test loads
 * a document before it touches the current layout, page views or fit scale, and runs the main
 * looper through idle or waitFor after every step before asserting.
 */
package com.solvalio.viewer;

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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.QPDFViewerView.VIEW_MODE;
import com.solvalio.viewer.layout.DocumentLoadTask;
import com.solvalio.viewer.views.PDFPageView;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The viewer as a host shows it: open, draw, page through, zoom and the toolbar, on three pages filled red, green and blue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QPDFViewerViewTest extends ViewerTestSupport {
	/**
	 * Expected centre colours of pages 0, 1 and 2, in the same order as the fills threePages
	 * writes.
	 */
	static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };

	/**
	 * The counter reads "current / count", so after one Next on the three-page file it is "2 / 3".
	 */
	String pages() {
		return viewer.getToolbar().getTvPages().getText().toString();
	}

	/** The colour at the middle of a page's view, once its tiles are drawn. */
	int colorOf(int pageIndex) {
		// Views are drawn at their laid-out size, so the bitmap matches whatever zoom is current.
		PDFPageView view = handler.getCurrentLayout().getPageView(pageIndex);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Tiles render in the background, so the view is redrawn on each looper pass until the
		// centre is no longer white; waitFor fails after 20 s.
		waitFor(() -> {
			view.draw(new Canvas(bitmap));
			return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) != Color.WHITE;
		});
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/**
	 * Assumes the latest dialog's view is an EditText; the cast throws for any other dialog.
	 */
	void clickDialogOk(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Touch events from (x0, y0) to (x1, y1) through the viewer, held still at the end. */
	void drag(float x0, float y0, float x1, float y1) {
		// Five moves 20 ms apart split the path evenly, e.g. drag(300, 200, 20, 200) moves through
		// x = 244, 188, 132, 76 and 20.
		long t = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++) {
			viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		// Repeating the end point 300 ms after the last step leaves no movement in the gesture's
		// final stretch before the release.
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x1, y1, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	/**
	 * No idle here, so the caller decides how much looper time passes after the tap.
	 */
	void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Two taps 150 ms apart. */
	void doubleTap(float x, float y) {
		// Both taps share one base time; the second down comes 150 ms after the first, inside
		// Android's default 300 ms double-tap timeout.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			viewer.dispatchTouchEvent(MotionEvent.obtain(t + 150 * i, t + 150 * i, MotionEvent.ACTION_DOWN, x, y, 0));
			viewer.dispatchTouchEvent(MotionEvent.obtain(t + 150 * i, t + 150 * i + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		idle();
	}

	/**
	 * Clicking the page counter opens the dialog whose text field takes the page number.
	 */
	void inputPage(String number) {
		viewer.getToolbar().getTvPages().performClick();
		clickDialogOk(number);
	}

	@Test
	public void opensFromToolbarPathOrStream() throws Exception {
		// The open button shows a dialog that takes a file path, filled in by clickDialogOk.
		viewer.getToolbar().getIbOpen().performClick();
		clickDialogOk(file(threePages()));
		waitFor(() -> handler.getDocument() != null);
		idle();

		assertEquals(3, handler.getCurrentLayout().getPageCount());
		assertEquals("1 / 3", pages());
		assertEquals(Color.RED, colorOf(0));

		// A one-page 100 x 100 document with no content stream, built in memory and loaded through
		// an InputStream instead of a path.
		byte[] onePage = RenderSupport.buildPdf(new String[] { "<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] >>" },
				"<< /Size 4 /Root 1 0 R >>");
		load(new ByteArrayInputStream(onePage));
		assertEquals(1, handler.getCurrentLayout().getPageCount());
		assertEquals("1 / 1", pages());
	}

	/**
	 * Comparing against the previous dialog lets the second prompt, shown after a wrong password,
	 * be told apart from the first.
	 */
	AlertDialog passwordDialog(AlertDialog before) {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != before && dialog != null && "Password".equals(String.valueOf(shadowOf(dialog).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void encryptedFileAsksAgainAfterWrongPassword() throws Exception {
		// After "wrong" the viewer must prompt again; "user" then opens the file, the permissions
		// show no owner password was given, and no error toast appears.
		viewer.loadDocument(file(getClass().getResourceAsStream("/pdf/aes256-passwords.pdf").readAllBytes()));
		AlertDialog first = passwordDialog(null);
		clickDialogOk("wrong");
		passwordDialog(first);
		clickDialogOk("user");
		waitFor(() -> handler.getDocument() != null);

		assertFalse(handler.getDocument().getPermissions().ownerPasswordEntered());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void emptyFileOrNotPdfShowsErrorToast() throws Exception {
		viewer.loadDocument(file(new byte[0]));
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("The document is empty (zero length).", ShadowToast.getTextOfLatestToast());

		// Clearing the toast makes the next waitFor wait for a new one, not the empty-file toast
		// still recorded.
		ShadowToast.reset();
		viewer.loadDocument(file("Not a PDF at all, just some text.".getBytes()));
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertNull(handler.getDocument());
	}

	@Test
	public void pagesThroughInEachMode() throws Exception {
		load(file(threePages()));
		for (VIEW_MODE mode : VIEW_MODE.values()) {
			viewer.setViewMode(mode);
			idle();
			// Each mode starts on whatever page the previous mode left, so page 1 is set first.
			inputPage("1");
			assertEquals(mode + "", "1 / 3", pages());
			viewer.getToolbar().getIbNext().performClick();
			idle();
			assertEquals(mode + "", "2 / 3", pages());
			assertEquals(COLORS[1], colorOf(1));
			viewer.getToolbar().getIbPrev().performClick();
			idle();
			assertEquals(mode + "", "1 / 3", pages());
			// 9 lies beyond the three pages; the counter must stay at "1 / 3".
			inputPage("9");
			assertEquals(mode + "", "1 / 3", pages());

			// A 280-pixel drag to the left turns one page forward, the same drag to the right
			// turns back.
			drag(300, 200, 20, 200);
			assertEquals(mode + "", "2 / 3", pages());
			drag(20, 200, 300, 200);
			assertEquals(mode + "", "1 / 3", pages());
		}

		viewer.setViewMode(VIEW_MODE.VERTICAL_CONTINUOUS);
		idle();
		inputPage("1");
		// In vertical continuous mode a 350-pixel upward drag scrolls to page 2.
		drag(160, 400, 160, 50);
		assertEquals("2 / 3", pages());
	}

	@Test
	public void reopensAtCurrentDestination() throws Exception {
		String path = file(threePages());
		load(path);
		for (VIEW_MODE mode : new VIEW_MODE[] { VIEW_MODE.VERTICAL_CONTINUOUS, VIEW_MODE.HORIZONTAL_SINGLE }) {
			viewer.setViewMode(mode);
			idle();
			inputPage("2");
			PDFDocument before = handler.getDocument();
			// Reloads the same path, starting at the destination the layout reports for the
			// current scale; the counter must still read page 2.
			new DocumentLoadTask(handler.getCurrentLayout().getCurrentDest(handler.getScale()), handler).execute(path);
			waitFor(() -> handler.getDocument() != before);
			idle();
			assertEquals(mode + "", "2 / 3", pages());
		}
	}

	@Test
	public void zoomsByButtonsDoubleTapAndPinch() throws Exception {
		load(file(threePages()));
		float fit = handler.getFitScale();
		assertEquals(fit, handler.getScale(), 0.001);
		PDFPageView page = handler.getCurrentLayout().getPageView(0);

		doubleTap(160, 200);
		// Page width is 200 points times the scale, so the doubled scale gives Math.round(400 *
		// fit) pixels.
		assertEquals(2 * fit, handler.getScale(), 0.001);
		assertEquals(Math.round(200 * 2 * fit), page.getWidth());

		// Clicking until the button disables shows the zoom range is fit / 2 to 4 * fit.
		while (viewer.getToolbar().getIbZoomIn().isEnabled()) {
			viewer.getToolbar().getIbZoomIn().performClick();
		}
		assertEquals(4 * fit, handler.getScale(), 0.001);
		while (viewer.getToolbar().getIbZoomOut().isEnabled()) {
			viewer.getToolbar().getIbZoomOut().performClick();
		}
		assertEquals(fit / 2, handler.getScale(), 0.001);
		idle();
		assertEquals(Math.round(300 * fit / 2), page.getHeight());
		// The view after the page in its parent scales with the zoom too: Math.round(8 * fit / 2)
		// pixels tall.
		assertEquals(Math.round(8 * fit / 2), ((ViewGroup) page.getParent()).getChildAt(1).getHeight());

		// two fingers 100 apart, spread to 200 apart
		long t = SystemClock.uptimeMillis() + 1000;
		// The span between the fingers goes from 100 (x 80 to 180) to 200 (x 30 to 230), doubling
		// the scale from fit / 2 back to fit.
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 80, 100, 0));
		// The pointer index shifted into the action's high bits makes pointer 1 the one going
		// down.
		viewer.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 80, 180));
		viewer.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_MOVE, 30, 230));
		viewer.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 30, 230));
		idle();
		assertEquals(fit, handler.getScale(), 0.001);
	}

	@Test
	public void aDoubleTapOnlyZooms() throws Exception {
		load(file(threePages()));
		inputPage("2");
		// A double tap near the right edge of page 2 doubles the scale and leaves the counter at
		// "2 / 3".
		doubleTap(300, 200);
		assertEquals(2 * handler.getFitScale(), handler.getScale(), 0.001);
		assertEquals("2 / 3", pages());
	}

	/** An event of two pointers at (x0, 100) and (x1, 100). */
	static MotionEvent pointers(long t, int action, float x0, float x1) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = 100;
		}
		return MotionEvent.obtain(t, t + 10, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void tapShowsAndHidesToolbarAndItMoves() throws Exception {
		load(file(threePages()));
		View bar = (View) viewer.getToolbar().getParent();
		tap(160, 200);
		idle();
		// Advancing the looper 400 ms past the tap lets work the tap schedules with a delay run
		// before visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.GONE, bar.getVisibility());
		tap(160, 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.VISIBLE, bar.getVisibility());
		// At the default location the bar sits flush with the viewer's bottom edge.
		assertEquals(viewer.getHeight(), bar.getBottom());

		viewer.setToolbarLocation(Location.TOP);
		idle();
		assertEquals(0, bar.getTop());
		// Moving to TOP both places the bar at y 0 and sets the ALIGN_PARENT_TOP rule in its
		// layout params.
		assertTrue(((RelativeLayout.LayoutParams) bar.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_TOP] != 0);
	}

	@Test
	public void theSearchBarSitsAboveABottomToolbar() throws Exception {
		load(file(threePages()));
		View search = handler.getToolbarController().getSearchToolbar();
		viewer.showHideSearch();
		idle();
		// The search bar's bottom with the toolbar at the bottom is the reference position.
		int bottom = search.getBottom();
		assertTrue(bottom <= ((View) viewer.getToolbar().getParent()).getTop());
		for (Location from : new Location[] { Location.BOTTOM, Location.LEFT }) {
			viewer.setToolbarLocation(from);
			// Setting BOTTOM again, or moving to LEFT and back, must return the search bar to that
			// same position.
			viewer.setToolbarLocation(Location.BOTTOM);
			idle();
			assertEquals(from.toString(), bottom, search.getBottom());
		}
	}

	@Test
	public void aPinchMovedSidewaysIsNoSwipe() throws Exception {
		load(file(threePages()));
		long t = SystemClock.uptimeMillis() + 1000;
		// The first finger slides 140 pixels left while the second stays at x 250, so the span
		// grows from 50 to 190; the counter must stay on page 1.
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		viewer.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 250));
		viewer.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_MOVE, 60, 250));
		viewer.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 250));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 100, 0));
		idle();
		assertEquals("1 / 3", pages());
	}
}
