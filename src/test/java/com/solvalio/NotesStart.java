package com.solvalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.views.ToolbarNotes;
import com.solvalio.viewer.ViewerTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The notes view's start: runs ImageStampActivity under Robolectric, opens a PDF through the toolbar's Open prompt
 * (the system property pdf, by default the stand-in server's book2.pdf), draws a square with the Square tool, and
 * saves each screen as a PNG under target/screens, with target/screens/notes.txt telling what shows. Run by the
 * README's command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesStart {
	PrintWriter out;

	@Test
	public void start() throws Exception {
		File screens = new File("target/screens");
		screens.mkdirs();
		// out is shared with show, which logs each saved screen.
		out = new PrintWriter(new File(screens, "notes.txt"), "UTF-8");
		ImageStampActivity activity = Robolectric.buildActivity(ImageStampActivity.class).setup().get();
		ToolbarNotes toolbar = (ToolbarNotes) activity.mNotesView.getToolbar();
		show(activity, "notes-1-start");

		// The pdf system property picks another file. The path is made absolute before it is typed
		// into the prompt.
		String pdf = new File(System.getProperty("pdf", "stubs/data/uploads/books/book2.pdf")).getAbsolutePath();
		toolbar.getIbOpen().performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(pdf);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Loading runs in the background, and the document is null until it ends.
		ViewerTestSupport.waitFor(() -> activity.mNotesView.getViewHandler().getDocument() != null);
		out.println("opened " + pdf + ": " + activity.mNotesView.getViewHandler().getDocument().getPageCount() + " pages");
		show(activity, "notes-2-open");

		toolbar.getIbToolSquare().performClick();
		long t = SystemClock.uptimeMillis();
		View root = activity.mNotesView;
		// In view pixels, this is a drag from (60, 200) to (160, 260) with the Square tool.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 200, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 260, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160, 260, 0));
		// This lets the gesture's delayed callbacks run so the shape is made and its dialog shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// OK on that dialog keeps the square with its properties.
		out.println("square drawn; its dialog: " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
		((AnnotationPropsDialog) ShadowDialog.getLatestDialog()).getBOk().performClick();
		show(activity, "notes-3-square");
		// Closing flushes notes.txt.
		out.close();
	}

	/** Draws the activity twice, the second time once the page tiles are rendered, and saves it. */
	void show(ImageStampActivity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Page tiles render in the background. The first drawing is drawn over after two seconds,
		// and only the second is saved.
		long shown = System.currentTimeMillis() + 2000;
		ViewerTestSupport.waitFor(() -> System.currentTimeMillis() > shown);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screens", name + ".png");
		try (FileOutputStream os = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		out.println("screen: " + png);
	}
}
