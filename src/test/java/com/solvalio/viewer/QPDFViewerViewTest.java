package com.solvalio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.viewer.QPDFViewerView.VIEW_MODE;
import com.solvalio.viewer.layout.ViewHandler;
import com.solvalio.viewer.views.PDFPageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The viewer as a host shows it: open, draw, page through, zoom and the toolbar, on three pages filled red, green and blue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QPDFViewerViewTest {
	static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };
	Activity activity;
	QPDFViewerView viewer;
	ViewHandler handler;

	@Before
	public void showViewer() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		viewer = new QPDFViewerView(activity);
		viewer.setActivity(activity);
		activity.setContentView(viewer);
		handler = viewer.getViewHandler();
		idle();
	}

	/** Three 200 x 300 pages, filled red, green and blue. */
	static byte[] threePages() {
		String[] objects = new String[8];
		objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
		objects[1] = "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 200 300] >>";
		String[] fills = { "1 0 0", "0 1 0", "0 0 1" };
		for (int i = 0; i < 3; i++) {
			objects[2 + i] = "<< /Type /Page /Parent 2 0 R /Contents " + (6 + i) + " 0 R >>";
			objects[5 + i] = RenderSupport.stream("", fills[i] + " rg 0 0 200 300 re f");
		}
		return RenderSupport.buildPdf(objects, "<< /Size 9 /Root 1 0 R >>");
	}

	static String file(byte[] data) throws Exception {
		File file = File.createTempFile("viewer", ".pdf");
		file.deleteOnExit();
		Files.write(file.toPath(), data);
		return file.getPath();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			SystemClock.sleep(0);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void load(Object source) {
		viewer.loadDocument(source);
		waitFor(() -> handler.getDocument() != null);
		idle();
	}

	String pages() {
		return viewer.getToolbar().getTvPages().getText().toString();
	}

	/** The colour at the middle of a page's view, once its tiles are drawn. */
	int colorOf(int pageIndex) {
		PDFPageView view = handler.getCurrentLayout().getPageView(pageIndex);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		waitFor(() -> {
			view.draw(new Canvas(bitmap));
			return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) != Color.WHITE;
		});
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	void clickDialogOk(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void openFromToolbarShowsFirstPage() throws Exception {
		viewer.getToolbar().getIbOpen().performClick();
		clickDialogOk(file(threePages()));
		waitFor(() -> handler.getDocument() != null);
		idle();

		assertEquals(3, handler.getCurrentLayout().getPageCount());
		assertEquals("1 / 3", pages());
		assertEquals(Color.RED, colorOf(0));
	}
}
