/*
 * Checks how the launch screen loads the catalogue. A first start with a network fetches
 * categories and books from the test book server into the database and sets DataSaved to True,
 * while a later start reads only the database. A start without a network, or with a failed fetch,
 * leaves DataSaved empty, so the next start tries again. The tests that check the next screen
 * expect FragmentMain to be started.
 */
package com.brimevik.IslamicLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import com.brimevik.IslamicLibraryMain.favouritebook.Constants;
import com.brimevik.IslamicLibraryMain.favouritebook.Utils;
import com.brimevik.IslamicLibraryMain.gridviewmain.IslamicLibraryDataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends LibraryTestSupport {

	@Test
	public void firstStartOnlineFetchesCatalogueIntoDatabase() {
		Splash splash = startSplash();

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(FragmentMain.class.getName(), next.getComponent().getClassName());
		assertEquals("True", Utils.getPreferences("DataSaved", splash));
		assertEquals(3, Utils.categories.size());
		assertEquals("Hadith", Utils.categories.get(0).getCategoryName());
		// Server paths come back as full URLs built on Utils.server, which LibraryTestSupport
		// points at the test server.
		assertEquals(server.base() + "images/category/hadith.png", Utils.categories.get(0).getBookUrl());
		assertEquals(3, Utils.UrduBooks.size());
		assertEquals(3, Utils.EnglishAndArabicBooks.size());
		Constants book = Utils.EnglishAndArabicBooks.get(0);
		assertEquals("Sahih Bukhari", book.getName());
		assertEquals(server.base() + "uploads/books/book1.pdf", book.getBookUrl());
		assertEquals(server.base() + "uploads/thumbnail/b1.png", book.getFlag());
		assertEquals("1", book.getLanguage());
	}

	@Test
	public void laterStartReadsDatabaseOnly() {
		startSplash();
		// Port 1 on localhost has no server, so any fetch would fail. Full lists after the
		// clearing can only come from the database.
		Utils.server = "http://127.0.0.1:1/";
		Utils.categories.clear();
		Utils.UrduBooks.clear();
		Utils.EnglishAndArabicBooks.clear();

		Splash splash = startSplash();

		assertEquals(FragmentMain.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertEquals(3, Utils.categories.size());
		assertEquals(3, Utils.UrduBooks.size());
		assertEquals(3, Utils.EnglishAndArabicBooks.size());
	}

	@Test
	public void firstStartOfflineShowsToastAndMainScreen() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network and a disconnected Wi-Fi make the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));

		Splash splash = startSplash();

		assertEquals("No Network Found !", ShadowToast.getTextOfLatestToast());
		assertEquals(FragmentMain.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Utils.categories.isEmpty());
		assertEquals("", Utils.getPreferences("DataSaved", splash));
	}

	@Test
	public void failedFirstFetchIsTriedAgainAtNextStart() {
		// Nothing is expected under none/, so the fetch fails and DataSaved stays empty.
		Utils.server = server.base() + "none/";
		Splash splash = startSplash();
		assertEquals("", Utils.getPreferences("DataSaved", splash));
		assertTrue(Utils.categories.isEmpty());

		// a book stored by a try that stopped halfway
		new IslamicLibraryDataBase(splash).addBook(new Constants("1", "Sahih Bukhari", "u", "a", "f", null, "1"));
		Utils.server = server.base();
		startSplash();
		// The test expects three books, not four: the row left by the halfway try must not remain
		// as an extra entry once the full catalogue is stored.
		assertEquals(3, Utils.categories.size());
		assertEquals(3, Utils.EnglishAndArabicBooks.size());
	}

	@Test
	public void bookCategoryFoundByBookId() {
		Splash splash = startSplash();
		IslamicLibraryDataBase db = new IslamicLibraryDataBase(splash);
		assertEquals("2", db.getBookCategoryId("4"));
		// Book 4 belongs to category 2. An id with no book gives the string NOT EXIST rather than
		// null.
		assertEquals("NOT EXIST", db.getBookCategoryId("9"));
	}
}
