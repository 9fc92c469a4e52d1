/*
 * Fragment that shows the saved favourite books in a grid. When the view is created it starts a
 * background task that reads three parallel lists (names, images, descriptions) from TinyDB, seeds
 * the shared Utils lists if they are empty, and builds one map per book. onPostExecute then hands
 * those maps to WatchListAdaptor, which reads them through the key constants declared here.
 */
package com.brimevik.IslamicLibraryMain.favouritebook;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.brimevik.IslamicLibrary.R;
import com.brimevik.IslamicLibrary.TinyDB;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

public class WatchList extends Fragment {
	GridView listview;
	Scanner scanner;
	Context context;
	Button clear;
	WatchListAdaptor adapter;
	/**
	 * Map keys read by WatchListAdaptor; they must match the literal keys put into each map in
	 * doInBackground.
	 */
	static String Name = "name";
	static String Des = "des";
	static String Price = "price";
	/**
	 * Static and replaced on each task run; doInBackground fills it and onPostExecute reads it on
	 * the UI thread.
	 */
	public static ArrayList<HashMap<String, String>> favourites;
	static String FLAG = "flag";
	InputStream inputstream;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.watchlist, container, false);
		context = getActivity();
		listview = (GridView) view.findViewById(R.id.lvwacthlist12);
		AsyncCallWS task = new AsyncCallWS();
		task.execute();

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("tab", "yourAwesomeFragmentsTab");
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

	private class AsyncCallWS extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			TinyDB tinydb = new TinyDB(getActivity());
			ArrayList<String> names = tinydb.getList("Name");
			ArrayList<String> images = tinydb.getList("Image");
			ArrayList<String> Desc = tinydb.getList("Desc");
			try {
				// Copies the stored lists into Utils only while its name list is empty, so a later
				// load does not append duplicates. The adapter's long-press removal relies on
				// Utils and the stored lists lining up by index.
				if (Utils.name.size() == 0) {
					for (int j = 0; j <= names.size() - 1; j++) {
						String nam = names.get(j);
						// The three lists are indexed together. If images or Desc is shorter than
						// names, get throws IndexOutOfBoundsException, which is caught below.
						String flg = images.get(j);
						String url = Desc.get(j);
						Utils.name.add(nam);
						Utils.flag.add(flg);
						Utils.desc.add(url);
					}
				}
				// Builds a fresh list on each run. For example, names [A, B] with images [a, b]
				// and Desc [x, y] yields the maps {name=A, des=x, flag=a} and {name=B, des=y,
				// flag=b}.
				favourites = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i <= names.size() - 1; i++) {

					HashMap<String, String> map = new HashMap<String, String>();

					String name = names.get(i);

					String s = images.get(i);
					String d = Desc.get(i);
					map.put("name", name);
					map.put("des", d);
					map.put("flag", s);

					favourites.add(map);
				}
			} catch (IndexOutOfBoundsException e) {
				// When the mismatch occurs in the second loop, favourites keeps only the maps
				// added before the failing index.
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground, so the adapter is attached only once the
			// maps exist.
			adapter = new WatchListAdaptor(getActivity(), favourites);
			listview.setAdapter(adapter);

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}
}
