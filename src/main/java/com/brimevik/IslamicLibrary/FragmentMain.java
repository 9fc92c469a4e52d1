/*
 * Main screen: a four-page ViewPager with a category grid, two book grids and the favourites list,
 * plus a search box and brightness and font buttons. On first creation it fills the shared
 * favourite lists in Utils from TinyDB. Each book grid registers its SearchAdaptor in adaptors,
 * and typing in the search box filters every registered adaptor. The static flags favouriteAdded
 * and favouriteRemoved, read in onResume and onCreate, reload or show the favourites page.
 */
package com.brimevik.IslamicLibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.brimevik.IslamicLibraryMain.brighteness.Brighteness;
import com.brimevik.IslamicLibraryMain.favouritebook.Constants;
import com.brimevik.IslamicLibraryMain.favouritebook.Utils;
import com.brimevik.IslamicLibraryMain.favouritebook.WatchList;
import com.brimevik.IslamicLibraryMain.gridviewmain.ImageLoader;
import com.brimevik.IslamicLibraryMain.gridviewmain.SearchAdaptor;

import java.util.ArrayList;

public class FragmentMain extends FragmentActivity {

	// 1 once a favourite was added (reload the favourites page) or removed (show it)
	public static int favouriteAdded;
	public static int favouriteRemoved;
	static final String[] TITLES = { "Categories", "Urdu", "English & Arabic",
			"Favourites" };
	static final String[] FONTS = { "12", "16", "20", "24" };
	ViewPager pager;
	EditText search;
	/**
	 * Slot 0 holds page 1's adaptor and slot 1 page 2's; a slot stays null until that page's view
	 * is created, which is why afterTextChanged skips nulls.
	 */
	SearchAdaptor[] adaptors = new SearchAdaptor[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_main);
		// Loading only while Utils.name is empty keeps the process-wide lists from being filled
		// twice when the activity is recreated.
		if (Utils.name.size() == 0) {
			TinyDB tinydb = new TinyDB(this);
			Utils.name.addAll(tinydb.getList("Name"));
			Utils.desc.addAll(tinydb.getList("Desc"));
			Utils.flag.addAll(tinydb.getList("Image"));
		}
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			public int getCount() {
				return TITLES.length;
			}

			public CharSequence getPageTitle(int position) {
				return TITLES[position];
			}

			// Position 0 is the category grid, 3 the favourites, and 1 or 2 a BookGrid told its
			// page through the "page" argument.
			public Fragment getItem(int position) {
				if (position == 0)
					return new CategoryGrid();
				if (position == 3)
					return new WatchList();
				Bundle args = new Bundle();
				args.putInt("page", position);
				Fragment books = new BookGrid();
				books.setArguments(args);
				return books;
			}
		});
		if (favouriteRemoved == 1) {
			// The flag is cleared first so that later creations start on the first page again.
			favouriteRemoved = 0;
			pager.setCurrentItem(3);
		}
		search = (EditText) findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				for (SearchAdaptor adaptor : adaptors)
					if (adaptor != null)
						adaptor.filter(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		findViewById(R.id.brightness).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(FragmentMain.this,
								Brighteness.class));
					}
				});
		findViewById(R.id.font).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(FragmentMain.this)
						.setTitle("Font size")
						.setItems(FONTS, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The choice is stored as a number under "Font", e.g. the third
								// item "20" stores 20.
								PreferenceManager
										.getDefaultSharedPreferences(FragmentMain.this)
										.edit()
										.putInt("Font",
												Integer.parseInt(FONTS[which]))
										.commit();
							}
						}).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (favouriteAdded == 1) {
			favouriteAdded = 0;
			// FragmentPagerAdapter tags its fragments "android:switcher:" + pager id + ":" +
			// position, so this finds page 3; detaching and attaching rebuilds its view, and the
			// lookup is null when that page was never made.
			Fragment favourites = getSupportFragmentManager().findFragmentByTag(
					"android:switcher:" + R.id.pager + ":3");
			if (favourites != null)
				getSupportFragmentManager().beginTransaction()
						.detach(favourites).attach(favourites).commit();
		}
	}

	// The categories grid; a category's image is in getBookUrl()
	public static class CategoryGrid extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			GridView grid = (GridView) inflater.inflate(R.layout.watchlist,
					container, false);
			final ImageLoader imageLoader = new ImageLoader(getActivity());
			// The resource id 0 is never used because getView inflates its own layout for every
			// item.
			grid.setAdapter(new ArrayAdapter<Constants>(getActivity(), 0,
					Utils.categories) {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View itemView = LayoutInflater.from(getContext()).inflate(
							R.layout.ordernowadaptor1, parent, false);
					imageLoader.DisplayImage(getItem(position).getBookUrl(),
							(ImageView) itemView.findViewById(R.id.ivproductimage));
					return itemView;
				}
			});
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The category's id and name go to ProductsActivity under the keys
					// "population" and "country".
					Constants cat = Utils.categories.get(position);
					Intent i = new Intent(getActivity(), ProductsActivity.class);
					i.putExtra("population", cat.getCategoriId());
					i.putExtra("country", cat.getCategoryName());
					startActivity(i);
				}
			});
			return grid;
		}
	}

	// The Urdu (page 1) or English & Arabic (page 2) books, on a copy for search
	public static class BookGrid extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			int page = getArguments().getInt("page");
			FragmentMain main = (FragmentMain) getActivity();
			GridView grid = (GridView) inflater.inflate(R.layout.watchlist,
					container, false);
			SearchAdaptor adaptor = new SearchAdaptor(main,
					new ArrayList<Constants>(page == 1 ? Utils.UrduBooks
							: Utils.EnglishAndArabicBooks));
			// Applying the current search text makes a page created after typing start out
			// filtered.
			adaptor.filter(main.search.getText().toString());
			// page - 1 maps page 1 to slot 0 and page 2 to slot 1; a recreated view replaces the
			// earlier adaptor.
			main.adaptors[page - 1] = adaptor;
			grid.setAdapter(adaptor);
			return grid;
		}
	}
}
