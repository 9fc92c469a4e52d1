/*
 * Drives the book download screen under Robolectric against the test book server. Each test starts
 * the screen with a book URL and a title as extras. It waits until the screen either finishes or
 * shows a loaded document, then checks the file kept in the app's books folder, any toast, and the
 * viewer. LibraryTestSupport resets the server base and the shared app state before each test.
 */
package com.brimevik.IslamicLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.viewer.QPDFViewerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DnloadBookTest extends LibraryTestSupport {

	/**
	 * Returns once the activity is finishing, as a failed download leaves it, or once the viewer
	 * holds a document. waitFor idles the main looper meanwhile so background work can post its
	 * result, and fails after 20 seconds.
	 */
	static DnloadBook download(String url, String name) {
		Intent i = new Intent().putExtra("bookurl", url).putExtra("bookname", name);
		DnloadBook activity = Robolectric.buildActivity(DnloadBook.class, i).setup().get();
		waitFor(() -> activity.isFinishing() || viewer(activity) != null && viewer(activity).getViewHandler().getDocument() != null);
		return activity;
	}

	/** The viewer that shows the book, or null. */
	static QPDFViewerView viewer(DnloadBook activity) {
		// Only a QPDFViewerView as the first child of the content frame counts as the book being
		// shown. Any other view there gives null, which download's wait treats as not ready yet.
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return content instanceof QPDFViewerView ? (QPDFViewerView) content : null;
	}

	static File stored(String name) {
		// The tests expect a book under the books folder of the app's files directory, named after
		// the last part of its URL rather than its title: .../book2.pdf is kept as book2.pdf.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/" + name);
	}

	@Test
	public void downloadsBookIntoAppStorageAndShowsIt() throws Exception {
		DnloadBook activity = download(server.base() + "uploads/books/book2.pdf", "Fazail e Amaal");

		assertArrayEquals(Files.readAllBytes(new File("stubs/data/uploads/books/book2.pdf").toPath()),
				Files.readAllBytes(stored("book2.pdf").toPath()));
		assertNull(ShadowToast.getLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals("book2.pdf", viewer(activity).getViewHandler().getDocument().getPDFSource().getName());
		// book2.pdf has two pages and the toolbar starts on the first, hence 1 / 2.
		assertEquals("1 / 2", viewer(activity).getToolbar().getTvPages().getText().toString());
	}

	@Test
	public void booksWithUrduTitlesGetFilesOfTheirOwn() throws Exception {
		// Both titles are Urdu, yet each book must end up in its own file, named from its URL and
		// holding the right bytes.
		download(server.base() + "uploads/books/book2.pdf", "صحیح بخاری");
		download(server.base() + "uploads/books/book1.pdf", "بہار شریعت");

		assertArrayEquals(Files.readAllBytes(new File("stubs/data/uploads/books/book2.pdf").toPath()),
				Files.readAllBytes(stored("book2.pdf").toPath()));
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/uploads/books/book1.pdf").toPath()),
				Files.readAllBytes(stored("book1.pdf").toPath()));
	}

	@Test
	public void showsStoredBookWithoutDownload() throws Exception {
		// The file is written before the activity starts. Unchanged bytes, no toast and a page
		// count of 1 show it was opened as stored.
		byte[] kept = Files.readAllBytes(new File("stubs/data/uploads/books/book1.pdf").toPath());
		stored("kept.pdf").getParentFile().mkdirs();
		Files.write(stored("kept.pdf").toPath(), kept);

		DnloadBook activity = download(server.base() + "uploads/books/kept.pdf", "Kept");

		assertArrayEquals(kept, Files.readAllBytes(stored("kept.pdf").toPath()));
		assertNull(ShadowToast.getLatestToast());
		assertEquals(1, viewer(activity).getViewHandler().getDocument().getPageCount());
	}

	@Test
	public void failedDownloadShowsToastAndKeepsNoFile() {
		DnloadBook activity = download(server.base() + "uploads/books/missing.pdf", "Missing");

		assertTrue(activity.isFinishing());
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		assertFalse(stored("missing.pdf").exists());
		// Neither the final file nor a .part file may be left behind after the failed download.
		assertFalse(new File(stored("missing.pdf").getPath() + ".part").exists());
	}

	@Test
	public void rotatingWhileDownloadingKeepsTheOneDownload() throws Exception {
		Intent i = new Intent().putExtra("bookurl", server.base() + "uploads/books/book2.pdf").putExtra("bookname", "Fazail e Amaal");
		ActivityController<DnloadBook> controller = Robolectric.buildActivity(DnloadBook.class, i).setup();
		DnloadBook activity = controller.get();
		// Swapping the width and the height along with the orientation makes the change look like
		// a real rotation.
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		turned.screenWidthDp = turned.screenHeightDp;
		turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		controller.configurationChange(turned);
		waitFor(() -> viewer(controller.get()) != null && viewer(controller.get()).getViewHandler().getDocument() != null);

		// The same instance after configurationChange means the activity took the rotation without
		// being recreated. The finished file must still match the server's book2.pdf.
		assertSame(activity, controller.get());
		assertFalse(activity.isFinishing());
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/uploads/books/book2.pdf").toPath()),
				Files.readAllBytes(stored("book2.pdf").toPath()));
	}
}
