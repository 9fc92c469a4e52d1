/*
 * Checks the main screen: its pager of catalogue pages, its search box, opening a category, and
 * the font and brightness buttons. It also checks the static favouriteAdded and favouriteRemoved
 * flags, which make the screen land on the Favourites page or rebuild it. Tests that need the
 * catalogue run Splash first so that its lists are filled from the test book server. Each test
 * starts FragmentMain through LibraryTestSupport.
 */
package com.brimevik.IslamicLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.brimevik.IslamicLibraryMain.brighteness.Brighteness;
import com.brimevik.IslamicLibraryMain.favouritebook.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FragmentMainTest extends LibraryTestSupport {

	/**
	 * Selects a page and idles the main looper so that the pager creates that page's fragment. It
	 * then finds the fragment by the tag the support pager adapter gives it,
	 * android:switcher:<pager id>:<position>, and returns the fragment's grid.
	 */
	static GridView page(FragmentMain main, int position) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(position);
		shadowOf(Looper.getMainLooper()).idle();
		return (GridView) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView()
				.findViewById(R.id.lvwacthlist12);
	}

	@Test
	public void mainScreenShowsCataloguePages() {
		startSplash();
		FragmentMain main = startMain();

		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// There are three catalogue pages plus Favourites at index 3. Each catalogue page lists
		// the three entries the test catalogue gives it.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Favourites", pager.getAdapter().getPageTitle(3));
		assertEquals(3, page(main, 0).getAdapter().getCount());
		assertEquals(3, page(main, 1).getAdapter().getCount());
		assertEquals(3, page(main, 2).getAdapter().getCount());
	}

	@Test
	public void searchFiltersShownBooksOnACopy() {
		startSplash();
		FragmentMain main = startMain();
		// The adapter is taken before the text is typed, so the counts below come from this same
		// adapter after filtering.
		ListAdapter books = page(main, 2).getAdapter();

		((EditText) main.findViewById(R.id.search)).setText("riyad");

		assertEquals(1, books.getCount());
		assertEquals("Riyad as-Salihin", ((com.brimevik.IslamicLibraryMain.favouritebook.Constants) books.getItem(0)).getName());
		// The shared list still holds all three books, so filtering works on a copy, and clearing
		// the text brings the full list back.
		assertEquals(3, Utils.EnglishAndArabicBooks.size());
		((EditText) main.findViewById(R.id.search)).setText("");
		assertEquals(3, books.getCount());
	}

	@Test
	public void categoryOpensItsBooks() {
		startSplash();
		FragmentMain main = startMain();
		GridView categories = page(main, 0);

		// Clicking the second category must start ProductsActivity with the category's id in
		// population and its name in country.
		categories.performItemClick(categories.getChildAt(1), 1, 1);

		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getStringExtra("population"));
		assertEquals("Fiqh", open.getStringExtra("country"));
		ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, open).setup().get();
		// ProductsActivity fills its grid in the background, so the test waits for the adapter
		// before counting the two Fiqh books.
		waitFor(() -> ((GridView) products.findViewById(R.id.gridView1)).getAdapter() != null);
		GridView grid = (GridView) products.findViewById(R.id.gridView1);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Bahishti Zewar", Utils.categoryBooks.get(0).getName());
	}

	@Test
	public void fontAndBrightnessSettings() {
		FragmentMain main = startMain();

		main.findViewById(R.id.font).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 2 of the font list is stored as a Font preference of 20.
		shadowOf(dialog).clickOnItem(2);
		assertEquals(20, PreferenceManager.getDefaultSharedPreferences(main).getInt("Font", 0));

		main.findViewById(R.id.brightness).performClick();
		assertEquals(Brighteness.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void removedFavouriteRestartsOnFavouritesPage() {
		// Set before start, as if a favourite had been removed elsewhere. The screen must open on
		// Favourites and clear the flag.
		FragmentMain.favouriteRemoved = 1;
		FragmentMain main = startMain();

		assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(0, FragmentMain.favouriteRemoved);
	}

	@Test
	public void addedFavouriteReloadsFavouritesPage() {
		FragmentMain main = startMain();
		GridView before = page(main, 3);

		FragmentMain.favouriteAdded = 1;
		// onResume is called directly to act as a return to the screen. A new GridView instance on
		// page 3 shows that the Favourites page was rebuilt.
		main.onResume();
		shadowOf(Looper.getMainLooper()).idle();

		assertNotSame(before, page(main, 3));
		assertEquals(0, FragmentMain.favouriteAdded);
	}
}
