package com.solvalio.viewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;

import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.layout.ViewHandler;
import com.solvalio.viewer.views.PDFPageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * A QPDFViewerView hosted in an Activity as a host program does it, and what the viewer's tests share: PDFs, files,
 * running the main looper while the viewer works in the background, and the drawing of a page view.
 */
public abstract class ViewerTestSupport {
	protected Activity activity;
	protected QPDFViewerView viewer;
	protected ViewHandler handler;

	@Before
	public void showViewer() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		viewer = new QPDFViewerView(activity);
		viewer.setActivity(activity);
		activity.setContentView(viewer);
		handler = viewer.getViewHandler();
		// Lets work posted while attaching the view run before a test starts.
		idle();
	}

	/** Three 200 x 300 pages, filled red, green and blue. */
	public static byte[] threePages() {
		// Object n is objects[n - 1]: 1 is the catalog, 2 the page tree, 3 to 5 the pages and 6 to
		// 8 their content streams, so /Size 9 also counts object 0.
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

	public static String file(byte[] data) throws Exception {
		File file = File.createTempFile("viewer", ".pdf");
		file.deleteOnExit();
		Files.write(file.toPath(), data);
		return file.getPath();
	}

	public static void idle() {
		// Advances the main looper by 50 ms, running whatever falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Runs the main looper, with background work going on, until done holds. */
	public static void waitFor(BooleanSupplier done) {
		// The 20 s limit is wall-clock time. The real 10 ms sleep gives background threads time to
		// run between looper passes.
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

	/** Loads a path or a stream through QPDFViewerView.loadDocument and waits for it. */
	protected void load(Object source) {
		PDFDocument before = handler.getDocument();
		viewer.loadDocument(source);
		// This compares by identity, so it only ends once loading puts a different document object
		// in place. A load that leaves the old one times out.
		waitFor(() -> handler.getDocument() != before);
		idle();
	}

	/** The first page view's drawing once its tiles are rendered. */
	protected Bitmap drawn() {
		PDFPageView view = handler.getCurrentLayout().getPageView(0);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		long end = System.currentTimeMillis() + 3000;
		// Draws again on every pass for the full 3 s, so tiles finished meanwhile reach the
		// bitmap. It does not stop early once they are done.
		waitFor(() -> {
			view.draw(new Canvas(bitmap));
			return System.currentTimeMillis() > end;
		});
		return bitmap;
	}

	/** The colour at PDF point (x, y) of the drawing of a 300 x 400 page. */
	protected static int at(Bitmap bitmap, float x, float y) {
		// Y is flipped because PDF y grows upward. With a 600-pixel-wide bitmap the scale is 2, so
		// point (150, 100) maps to pixel (300, 600).
		float scale = bitmap.getWidth() / 300f;
		return bitmap.getPixel(Math.round(x * scale), Math.round((400 - y) * scale));
	}
}
