package com.brimevik.IslamicLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DnloadBookTest extends LibraryTestSupport {

	static DnloadBook download(String url, String name) {
		Intent i = new Intent().putExtra("bookurl", url).putExtra("bookname", name);
		DnloadBook activity = Robolectric.buildActivity(DnloadBook.class, i).setup().get();
		waitFor(() -> activity.isFinishing());
		return activity;
	}

	static File stored(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/" + name);
	}

	@Test
	public void downloadsBookIntoAppStorage() throws Exception {
		download(server.base() + "uploads/books/book2.pdf", "Fazail e Amaal");

		assertArrayEquals(Files.readAllBytes(new File("stubs/data/uploads/books/book2.pdf").toPath()),
				Files.readAllBytes(stored("book2.pdf").toPath()));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void booksWithUrduTitlesGetFilesOfTheirOwn() throws Exception {
		download(server.base() + "uploads/books/book2.pdf", "صحیح بخاری");
		download(server.base() + "uploads/books/book1.pdf", "بہار شریعت");

		assertArrayEquals(Files.readAllBytes(new File("stubs/data/uploads/books/book2.pdf").toPath()),
				Files.readAllBytes(stored("book2.pdf").toPath()));
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/uploads/books/book1.pdf").toPath()),
				Files.readAllBytes(stored("book1.pdf").toPath()));
	}

	@Test
	public void skipsDownloadWhenBookIsStored() throws Exception {
		stored("kept.pdf").getParentFile().mkdirs();
		Files.write(stored("kept.pdf").toPath(), "%PDF-kept".getBytes());

		download(server.base() + "uploads/books/kept.pdf", "Kept");

		assertEquals("%PDF-kept", new String(Files.readAllBytes(stored("kept.pdf").toPath())));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void failedDownloadShowsToastAndKeepsNoFile() {
		DnloadBook activity = download(server.base() + "uploads/books/missing.pdf", "Missing");

		assertTrue(activity.isFinishing());
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		assertFalse(stored("missing.pdf").exists());
		assertFalse(new File(stored("missing.pdf").getPath() + ".part").exists());
	}
}
