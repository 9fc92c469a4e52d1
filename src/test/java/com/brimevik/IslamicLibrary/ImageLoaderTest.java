/*
 * Checks that ImageLoader fetches a cover from the test book server off the main thread and puts
 * it in an ImageView. It also checks that a missing or null URL leaves the gallery placeholder.
 * Native graphics mode gives decoded bitmaps their real size, which the first test reads.
 */
package com.brimevik.IslamicLibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.brimevik.IslamicLibraryMain.gridviewmain.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest extends LibraryTestSupport {

	@Test
	public void showsCoverFromUrlInBackground() {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		new ImageLoader(view.getContext()).DisplayImage(server.base() + "uploads/thumbnail/b4.png", view);

		// Waiting for a width of 48 pixels tells the decoded cover apart from whatever the view
		// shows first. Its height must then be 64.
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 48);
		assertEquals(64, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void missingOrNullUrlKeepsPlaceholder() throws Exception {
		ImageView missing = new ImageView(RuntimeEnvironment.getApplication());
		ImageView none = new ImageView(RuntimeEnvironment.getApplication());
		ImageLoader loader = new ImageLoader(missing.getContext());

		loader.DisplayImage(server.base() + "uploads/thumbnail/none.png", missing);
		loader.DisplayImage(null, none);
		// No result is waited for here, so a fixed pause gives the background work time to post
		// before the looper is idled.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(android.R.drawable.ic_menu_gallery, shadowOf(missing.getDrawable()).getCreatedFromResId());
		assertEquals(android.R.drawable.ic_menu_gallery, shadowOf(none.getDrawable()).getCreatedFromResId());
	}
}
