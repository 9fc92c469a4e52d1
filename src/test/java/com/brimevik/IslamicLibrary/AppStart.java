/*
 * A single Robolectric test that walks through the app's start. It follows the splash until it
 * finishes, then the main screen until six covers load or five seconds pass. It then takes the
 * first category's first book through the action dialog's positive button into the book viewer. At
 * each stage, show saves the decor view as a PNG and writes the activity's name, its count of
 * loaded covers and every visible text to the report. Each activity is built from the intent its
 * predecessor started, since Robolectric records started intents rather than launching them.
 */
package com.brimevik.IslamicLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app from its launcher activity, Splash, against the stand-in book server, saves a
 * PNG of each screen it reaches under target/screens and writes which activity shows and its texts to
 * target/screens/start.txt. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends LibraryTestSupport {
	static final File SCREENS = new File("target/screens");
	PrintWriter out;

	@Test
	public void start() throws Exception {
		SCREENS.mkdirs();
		// Opened once here; show and texts write through it, and it is closed when the walk ends.
		out = new PrintWriter(new File(SCREENS, "start.txt"), "UTF-8");
		out.println("book server (stand-in): " + server.base());
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		show(splash, "1-splash");
		waitFor(() -> splash.isFinishing());
		FragmentMain main = Robolectric.buildActivity(FragmentMain.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		long end = System.currentTimeMillis() + 5000;
		// Waits for six covers but gives up after five seconds, so a slow or short list still gets
		// its screenshot.
		waitFor(() -> covers(main.getWindow().getDecorView()) >= 6 || System.currentTimeMillis() > end);
		show(main, "2-main");

		// a category, its first book, Download/Open: the book in the viewer
		GridView categories = FragmentMainTest.page(main, 0);
		categories.performItemClick(categories.getChildAt(0), 0, 0);
		ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		GridView books = (GridView) products.findViewById(R.id.gridView1);
		waitFor(() -> books.getAdapter() != null);
		// Clicking the first row opens the action dialog; its positive button starts the download,
		// and idling the main looper runs what that click posted.
		books.getAdapter().getView(0, null, books).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DnloadBook book = Robolectric.buildActivity(DnloadBook.class, shadowOf(products).getNextStartedActivity())
				.setup().get();
		waitFor(() -> DnloadBookTest.viewer(book) != null && DnloadBookTest.viewer(book).getViewHandler().getDocument() != null);
		View page = book.getWindow().getDecorView();
		// Draws the window once off screen so views that render on draw start their work; the
		// three-second wait then gives it time before the screenshot.
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		long shown = System.currentTimeMillis() + 3000;
		waitFor(() -> System.currentTimeMillis() > shown);
		show(book, "3-book");
		out.close();
	}

	void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(SCREENS, name + ".png");
		try (FileOutputStream os = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		out.println("activity: " + activity.getClass().getSimpleName() + " (" + png + ", "
				+ covers(root) + " covers shown)");
		texts(root);
	}

	void texts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint; a missing hint becomes the string "null",
			// which the check below drops along with empty strings.
			String shown = text.getText().length() > 0 ? text.getText().toString() : "" + text.getHint();
			if (!shown.isEmpty() && !shown.equals("null"))
				out.println("  text: " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i));
	}

	static int covers(View view) {
		// An image counts as a cover only when it shows a bitmap not made from the platform
		// gallery icon, so placeholder images are not counted.
		if (view instanceof ImageView)
			return ((ImageView) view).getDrawable() instanceof BitmapDrawable && shadowOf(((ImageView) view)
					.getDrawable()).getCreatedFromResId() != android.R.drawable.ic_menu_gallery ? 1 : 0;
		int n = 0;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				n += covers(((ViewGroup) view).getChildAt(i));
		return n;
	}
}
