/*
 * Robolectric tests of what a book row in a category grid does. A click opens a dialog: its
 * positive button starts the download activity and its negative button shares the book as text. A
 * long click adds the book to the favourites kept in TinyDB's three parallel lists. The last test
 * adds two books from page 1, then long-clicks one on the favourites page to remove it, which
 * restarts the main activity. Expected links are built on the base address of the server field
 * from LibraryTestSupport.
 */
package com.brimevik.IslamicLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.brimevik.IslamicLibraryMain.favouritebook.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookActionsTest extends LibraryTestSupport {

	/** Opens the Hadith category as FragmentMain does and returns the row of its first book. */
	static View firstBookOfHadith(ProductsActivity[] holder) {
		startSplash();
		// The category travels in these two extras; the tests rely on its first row being the book
		// whose name and links they assert.
		Intent open = new Intent().putExtra("population", "1").putExtra("country", "Hadith");
		ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, open).setup().get();
		GridView grid = (GridView) products.findViewById(R.id.gridView1);
		waitFor(() -> grid.getAdapter() != null);
		// The activity is passed out through the one-slot array so tests can read the intents it
		// started, while the method returns the row.
		holder[0] = products;
		return grid.getAdapter().getView(0, null, grid);
	}

	@Test
	public void downloadAndOpenStartsDnloadBook() {
		ProductsActivity[] products = new ProductsActivity[1];
		firstBookOfHadith(products).performClick();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Choose Action", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the button click posted before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent download = shadowOf(products[0]).getNextStartedActivity();
		assertEquals(DnloadBook.class.getName(), download.getComponent().getClassName());
		assertEquals("Sahih Bukhari", download.getStringExtra("bookname"));
		assertEquals(server.base() + "uploads/books/book1.pdf", download.getStringExtra("bookurl"));
	}

	@Test
	public void shareBookSendsText() {
		ProductsActivity[] products = new ProductsActivity[1];
		firstBookOfHadith(products).performClick();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent chooser = shadowOf(products[0]).getNextStartedActivity();
		// Sharing goes through a chooser, so the send intent sits inside it as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Read this Book Sahih Bukhari on Islamic Library"));
	}

	@Test
	public void longClickAddsFavouriteAfterSavedOnes() {
		TinyDB tinydb = new TinyDB(org.robolectric.RuntimeEnvironment.getApplication());
		// Seeds one saved favourite in each of the three lists, so the test shows the new book is
		// appended after it at the same index in all three.
		tinydb.putList("Name", new ArrayList<String>(Arrays.asList("Saved book")));
		tinydb.putList("Desc", new ArrayList<String>(Arrays.asList("saved.pdf")));
		tinydb.putList("Image", new ArrayList<String>(Arrays.asList("saved.png")));
		startMain();
		ProductsActivity[] products = new ProductsActivity[1];

		firstBookOfHadith(products).performLongClick();

		assertEquals(Arrays.asList("Saved book", "Sahih Bukhari"), tinydb.getList("Name"));
		assertEquals(Arrays.asList("saved.pdf", server.base() + "uploads/books/book1.pdf"), tinydb.getList("Desc"));
		assertEquals(Arrays.asList("saved.png", server.base() + "uploads/thumbnail/b1.png"), tinydb.getList("Image"));
		assertEquals(1, FragmentMain.favouriteAdded);
		assertEquals("Sucessfully Added to favourite", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouritesPageListsAndLongClickRemoves() {
		startSplash();
		FragmentMain main = startMain();
		GridView urdu = FragmentMainTest.page(main, 1);
		urdu.getAdapter().getView(0, null, urdu).performLongClick();
		// A new main activity follows each add, and favourites are counted on the one built last.
		main = startMain();
		urdu = FragmentMainTest.page(main, 1);
		urdu.getAdapter().getView(1, null, urdu).performLongClick();
		main = startMain();

		GridView favourites = FragmentMainTest.page(main, 3);
		waitFor(() -> favourites.getAdapter() != null);
		assertEquals(2, favourites.getAdapter().getCount());
		// Removing the first favourite should leave only the second book of page 1, finish main
		// and start it again.
		favourites.getAdapter().getView(0, null, favourites).performLongClick();

		assertEquals(1, FragmentMain.favouriteRemoved);
		assertTrue(main.isFinishing());
		assertEquals(FragmentMain.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList(Utils.UrduBooks.get(1).getName()), new TinyDB(main).getList("Name"));
	}
}
