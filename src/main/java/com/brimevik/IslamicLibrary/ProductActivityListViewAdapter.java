/*
 * Binds a list of book records to grid cells that show each book's cover image. A tap on a cell
 * opens a dialog that either starts DnloadBook with the book's URL and name, or shares a text
 * about the book through a chooser. A long press appends the book to the favourite lists held in
 * Utils and saves them through TinyDB. The displayed list is the very list passed in, and filter()
 * rebuilds it in place from a copy taken at construction, so filtering also changes the caller's
 * list.
 */
package com.brimevik.IslamicLibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.brimevik.IslamicLibraryMain.favouritebook.Constants;
import com.brimevik.IslamicLibraryMain.favouritebook.Utils;
import com.brimevik.IslamicLibraryMain.gridviewmain.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductActivityListViewAdapter extends ArrayAdapter<Constants> {

	/**
	 * Same object as values and as the list handed to the constructor; getCount and getItem read
	 * it, so its current contents decide how many cells appear.
	 */
	List<Constants> shownBooks = null;
	// Declare Variables
	Context context;
	LayoutInflater inflater;
	/**
	 * Snapshot of the books at construction; filter() rebuilds shownBooks only from this, so books
	 * added to the caller's list later never reach a filtered result.
	 */
	private ArrayList<Constants> allBooks;
	private final List<Constants> values;
	ImageLoader imageLoader;
	TinyDB tinydb;

	public ProductActivityListViewAdapter(Context c,
			ArrayList<Constants> books) {

		super(c, 0, books);
		this.context = c;

		this.values = books;
		this.shownBooks = books;

		// Keep an unfiltered copy for filter()
		this.allBooks = new ArrayList<Constants>();
		this.allBooks.addAll(shownBooks);
		imageLoader = new ImageLoader(context);

	}

	@Override
	public int getCount() {
		return shownBooks.size();
	}

	@Override
	public Constants getItem(int position) {
		return shownBooks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever filter() changes the list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.ordernowadaptor1,
				parent, false);

		ImageView flag;

		flag = (ImageView) itemView.findViewById(R.id.ivproductimage);

		// Reads through values, which is the same list as shownBooks, so the cover matches the
		// item at this position after filtering too.
		imageLoader.DisplayImage(values.get(position).getFlag(), flag);
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						context);

				// Setting Dialog Title
				alertDialogBuilder.setTitle("Choose Action");

				// Setting Dialog Message
				alertDialogBuilder.setMessage("How to open book?");

				alertDialogBuilder.setPositiveButton(
						"Download and Open",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Intent i = new Intent(context, DnloadBook.class);

								i.putExtra("bookurl", values.get(position)
										.getBookUrl());
								i.putExtra("bookname", values.get(position)
										.getName());
								context.startActivity(i);

							}
						});
				alertDialogBuilder.setNegativeButton("Share Book",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent
										.putExtra(
												Intent.EXTRA_TEXT,
												"Read this Book "
														+ values.get(position)
																.getName()
														+ " on Islamic Library by MQI available on playstore"
														+ Uri.parse(Utils.url));
								sendIntent.setType("text/plain");
								context.startActivity(Intent.createChooser(
										sendIntent, "Chose to Share"));

							}
						});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			}
		});
		itemView.setOnLongClickListener(new View.OnLongClickListener() {
		// One TinyDB instance per row listener, created when getView builds that row.
		TinyDB tinydb = new TinyDB(context);
			@Override
			public boolean onLongClick(View v) {
				
				
				// Each long press appends to the three Utils lists and saves each one under its
				// TinyDB key, so a book long-pressed twice is stored twice.
				Utils.name.add(values.get(position)
						.getName());
				Utils.desc.add(values.get(position)
						.getBookUrl());
				tinydb.putList("Desc", Utils.desc);
				tinydb.putList("Name", Utils.name);
				Utils.flag.add(values.get(position)
						.getFlag());
				tinydb.putList("Image", Utils.flag);
			
				
				// The favourite record keeps only the name and book URL; category id, author,
				// image and language are left null.
				Constants wp = new Constants(null,
						values.get(position)
								.getName(),
						values.get(position)
								.getBookUrl(),
						null, null, null,null); 
			
				Utils.cons.add(wp);
				FragmentMain.favouriteAdded = 1;
				Toast.makeText(context, "Sucessfully Added to favourite", Toast.LENGTH_LONG)
				.show();
				return true;
			}
		});
		return itemView;
	}

	// Filter the list by book name
	public void filter(String charText) {
		// Matching ignores case using the default locale; for example "quran" keeps a book named
		// "The Holy Quran" and drops "Hadith".
		charText = charText.toLowerCase(Locale.getDefault());
		// Clearing empties the caller's list too, since shownBooks is that list; allBooks is the
		// only source left to refill it.
		shownBooks.clear();
		if (charText.length() == 0) {
			shownBooks.addAll(allBooks);
		} else {
			for (Constants wp : allBooks) {
				if (wp.getName().toLowerCase(Locale.getDefault())
						.contains(charText)) {
					shownBooks.add(wp);
				}
			}
		}
		// Makes the attached grid call getCount and getView again with the new contents.
		notifyDataSetChanged();
	}

}
