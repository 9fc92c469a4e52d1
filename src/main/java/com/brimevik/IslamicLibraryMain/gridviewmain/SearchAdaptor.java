/*
 * Adapter for the searchable book grid. Each cell shows a book's image; a tap offers
 * download-and-open or share. A long press appends the book to the shared favourite lists in
 * Utils, saves them through TinyDB and starts FragmentMain again. filter narrows shownBooks to
 * names containing the typed text, using allBooks as the master copy. The list passed in serves as
 * both values and shownBooks, so filtering changes it in place.
 */
package com.brimevik.IslamicLibraryMain.gridviewmain;

import android.app.Activity;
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

import com.brimevik.IslamicLibrary.DnloadBook;
import com.brimevik.IslamicLibrary.FragmentMain;
import com.brimevik.IslamicLibrary.R;
import com.brimevik.IslamicLibrary.TinyDB;
import com.brimevik.IslamicLibraryMain.favouritebook.Constants;
import com.brimevik.IslamicLibraryMain.favouritebook.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchAdaptor extends ArrayAdapter<Constants> {
	LayoutInflater inflater;
	/**
	 * Same list object as shownBooks and the superclass's list, so it always holds the current
	 * filter result.
	 */
	private final List<Constants> values;
	Context context;
	List<Constants> shownBooks = null;
	ImageLoader imageLoader;
	TinyDB tinydb;

	/**
	 * Snapshot copied at construction; filter always rebuilds shownBooks from it, so an empty
	 * query restores every book.
	 */
	private ArrayList<Constants> allBooks;

	public SearchAdaptor(Context context, ArrayList<Constants> search) {
		super(context, 0, search);
		this.context = context;
		this.values = search;
		this.shownBooks = search;
		this.allBooks = new ArrayList<Constants>();
		this.allBooks.addAll(shownBooks);

		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		// Count and items come from the filtered list, so the grid shrinks as the query narrows.
		return shownBooks.size();
	}

	@Override
	public Constants getItem(int position) {
		return shownBooks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the current filtered list, so they change after each filter.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.ordernowadaptor1, parent,
				false);
		ImageView flag = (ImageView) itemView.findViewById(R.id.ivproductimage);
		// values is the same list as shownBooks, so position indexes the filtered list the grid is
		// showing.
		imageLoader.DisplayImage(values.get(position).getFlag(), flag);

		itemView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						context);

				// set title
				alertDialogBuilder.setTitle("Choose Action");

				// set dialog message
				alertDialogBuilder
						.setMessage("How to open book?")
						.setPositiveButton("Download and Open",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Intent i = new Intent(context,
												DnloadBook.class);
										// position is captured when the cell is built, and the
										// book is looked up again only when the button is pressed.
										String bookurl = values
												.get(position).getBookUrl();
										i.putExtra("bookurl", bookurl);
										i.putExtra("bookname",
												values.get(position).getName());
										context.startActivity(i);
									}
								})
						.setNegativeButton("Share Book",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Intent sendIntent = new Intent();
										sendIntent.setAction(Intent.ACTION_SEND);
										// The message joins the book name, a line break and
										// Utils.url in its Uri string form.
										sendIntent
												.putExtra(
														Intent.EXTRA_TEXT,
														"Read this Book "
																+ values.get(
																		position)
																		.getName()
																+ " on Islamic Library by MQI available on playstore\n"
																+ Uri.parse(Utils.url));
										sendIntent.setType("text/plain");
										context.startActivity(Intent
												.createChooser(sendIntent,
														"Chose to Share"));
									}
								});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();

			}
		});

		itemView.setOnLongClickListener(new View.OnLongClickListener() {
			TinyDB tinydb = new TinyDB(context);

			public boolean onLongClick(View v) {
				// Appends to all three Utils lists in the same call, so the favourite keeps one
				// index across name, description and image; WatchListAdaptor later removes entries
				// by that index.
				Utils.name.add(values.get(position).getName());
				Utils.desc.add(values.get(position).getBookUrl());
				tinydb.putList("Desc", Utils.desc);
				tinydb.putList("Name", Utils.name);
				Utils.flag.add(values.get(position).getFlag());
				tinydb.putList("Image", Utils.flag);
				// Also records a reduced Constants in Utils.cons that holds only the name and book
				// address.
				Constants wp = new Constants(null, values.get(position)
						.getName(), values.get(position).getBookUrl(), null,
						null, null, null);
				Utils.cons.add(wp);
				Intent intent = new Intent(context, FragmentMain.class);
				((Activity) context).finish();
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(0, 0);
				Toast.makeText(context, "Sucessfully Added to favourite",
						Toast.LENGTH_LONG).show();
				return true;
			}
		});

		return itemView;
	}

	/**
	 * Matches case-insensitive substrings of the name using the default locale. For example, "SAH"
	 * lowercases to "sah" and keeps a book named "Sahih Bukhari". A book with a null name throws
	 * NullPointerException here.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		// Clearing comes first because matches are added back into the same list; without it,
		// results would accumulate across queries.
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
		// Tells the grid to redraw with the new count and items.
		notifyDataSetChanged();
	}
}
