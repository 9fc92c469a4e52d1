/*
 * Grid adapter for the favourites list; each cell shows the book's image through ImageLoader. A
 * tap opens a dialog that either downloads and opens the book with DnloadBook or shares its name
 * as text. A long press removes the book from the shared Utils lists, writes them back to TinyDB,
 * and starts FragmentMain again with favouriteRemoved set. Cells are matched to Utils entries by
 * position.
 */
package com.brimevik.IslamicLibraryMain.favouritebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brimevik.IslamicLibrary.DnloadBook;
import com.brimevik.IslamicLibrary.FragmentMain;
import com.brimevik.IslamicLibrary.R;
import com.brimevik.IslamicLibrary.TinyDB;
import com.brimevik.IslamicLibraryMain.gridviewmain.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class WatchListAdaptor extends BaseAdapter {

	LayoutInflater inflater;
	Context context;
	ImageLoader imageLoader;
	/**
	 * Holds the map of whichever cell was bound last; later getView calls overwrite it, so each
	 * handler reloads it from data by position before use.
	 */
	HashMap<String, String> resultp = new HashMap<String, String>();
	ArrayList<HashMap<String, String>> data;

	public WatchListAdaptor(Context context,
			ArrayList<HashMap<String, String>> array) {
		this.context = context;
		this.data = array;
		imageLoader = new ImageLoader(context);

	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a new cell on every call and does not reuse convertView.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.ordernowadaptor1, parent,
				false);
		resultp = data.get(position);
		ImageView flag = (ImageView) itemView.findViewById(R.id.ivproductimage);
		// The flag entry holds the image address that was stored under the Image key.
		imageLoader.DisplayImage(resultp.get(WatchList.FLAG), flag);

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
										// Reloads by this cell's position, because resultp may now
										// refer to a cell bound later.
										resultp = data.get(position);
										Intent i = new Intent(context,
												DnloadBook.class);
										// The des entry carries the stored Desc value, which is
										// passed on as the download address.
										i.putExtra("bookurl",
												resultp.get(WatchList.Des));
										i.putExtra("bookname",
												resultp.get(WatchList.Name));
										context.startActivity(i);
									}
								})
						.setNegativeButton("Share Book",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										resultp = data.get(position);
										Intent sendIntent = new Intent();
										sendIntent.setAction(Intent.ACTION_SEND);
										// The message joins the book name with Utils.url, parsed
										// as a Uri and concatenated in its string form.
										sendIntent
												.putExtra(
														Intent.EXTRA_TEXT,
														"Read this Book "
																+ resultp
																		.get(WatchList.Name)
																+ " on Islamic Library by MQI available on playstore"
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
				// Removes the same index from all three lists to keep them aligned; this works
				// when Utils was seeded from the same stored lists in the same order as data.
				Utils.name.remove(position);
				Utils.flag.remove(position);
				Utils.desc.remove(position);
				// Overwrites the stored lists with the shortened ones so the removal persists.
				tinydb.putList("Name", Utils.name);
				tinydb.putList("Image", Utils.flag);
				tinydb.putList("Desc", Utils.desc);
				// Static flag on FragmentMain, set before that activity is started again; this
				// activity is then finished with no transition animation.
				FragmentMain.favouriteRemoved = 1;
				Intent i = new Intent(context, FragmentMain.class);
				context.startActivity(i);
				((Activity) context).overridePendingTransition(0, 0);
				((Activity) context).finish();
				// Returning true consumes the long press, so the tap dialog does not open as well.
				return true;
			}
		});
		return itemView;
	}
}
