/*
 * Fills the shared book and category lists in Utils, then opens FragmentMain. When the "DataSaved"
 * preference is not "True", which holds on a first run or after a failed load, it needs Wi-Fi or
 * mobile data. Without either it shows a toast and opens FragmentMain at once. Otherwise a
 * background task wipes the local book and category tables, downloads both from the server's
 * api.php, stores them and reads them back. When the preference is "True" the same task only reads
 * the stored data, and the preference is saved only if no JSON parsing error occurred.
 */
package com.brimevik.IslamicLibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.brimevik.IslamicLibraryMain.favouritebook.Constants;
import com.brimevik.IslamicLibraryMain.favouritebook.Utils;
import com.brimevik.IslamicLibraryMain.gridviewmain.IslamicLibraryDataBase;
import com.brimevik.IslamicLibraryMain.gridviewmain.JSONfunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {
	
	JSONObject jsonobject;
	JSONArray jsonarray;
	ProgressDialog mProgressDialog;
	IslamicLibraryDataBase DB;
    ConnectivityManager connManager;
    NetworkInfo mWifi;
    boolean state;
    String data;
	Context context;
	/**
	 * Set by categories() or allBook() when the server JSON cannot be parsed; it keeps DataSaved
	 * from being stored, so the next launch downloads again.
	 */
	boolean failed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		context=this;
		DB = new IslamicLibraryDataBase(context);
		data = Utils.getPreferences("DataSaved", context);
		// Compared ignoring case, so only "True" in any letter case skips the network check and
		// the download.
		if(!data.equalsIgnoreCase("True"))
		{
			mWifi = Utils.WifiStatus(
					getApplicationContext());
			state = Utils.isMobileDataEnable(getApplicationContext());

			if ( mWifi.isConnected() || state ) {
				// Execute DownloadJSON AsyncTask
				new DownloadJSON().execute();
			} else {

				Toast.makeText(
						getApplicationContext(),
						"No Network Found !",
						Toast.LENGTH_LONG).show();
				Intent i = new Intent(
						getApplicationContext(),
						FragmentMain.class);
				// finish() before startActivity means back does not return to the splash, and
				// overridePendingTransition(0, 0) switches off the transition animation.
				finish();
				startActivity(i);
				overridePendingTransition(0, 0);

			}
		}
		else
		{
			new DownloadJSON().execute();
		}
		
	}

	// DownloadJSON AsyncTask
	private class DownloadJSON extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// data was read in onCreate; the worker thread repeats the same choice between
			// downloading and only reading.
			if(!data.equalsIgnoreCase("True"))
			{
			
			// Old rows are removed first so the tables hold only the fresh download; books are
			// fetched before categories.
			DB.deleteAllBooks();
			DB.deleteAllCategories();
			allBook();
			
			categories();
			
			Utils.categories = DB.getAllCategory();
			// The lists are read back from the database, split by the language values "0" and "1".
			Utils.UrduBooks = DB.getAllBooks("0");
			Utils.EnglishAndArabicBooks = DB.getAllBooks("1");
			
			}
			else{
				 Utils.categories = DB.getAllCategory();
				 Utils.UrduBooks = DB.getAllBooks("0");
					Utils.EnglishAndArabicBooks = DB.getAllBooks("1");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			// A parse error leaves DataSaved unset, so the next launch checks the network and
			// downloads again; FragmentMain opens either way.
			if (!failed)
				Utils.savePreferences("DataSaved", "True", context);
			Intent i = new Intent(getApplicationContext(), FragmentMain.class);
			finish();
			startActivity(i);
			overridePendingTransition(0, 0);
		
		}

	}

	// JSON Category

	
	private void categories() {

		jsonobject = JSONfunctions
				.getJSONfromURL(Utils.server + "api.php?cat");

		try {
			// Categories arrive in an array under the key "Quiz"; each image name becomes a full
			// URL, for example "x.png" gives Utils.server + "images/category/x.png".
			jsonarray = jsonobject.getJSONArray("Quiz");

			for (int i = 0; i < jsonarray.length(); i++) {
				Constants wp = null;
				
				jsonobject = jsonarray.getJSONObject(i);
				// Retrive JSON Objects
				String CatName = jsonobject.getString("cat_name");
				String image = jsonobject.getString("image");
				String CateId = jsonobject.getString("cat_id");
				String flag = Utils.server + "images/category/" + image;
				 wp = new Constants(CateId, CatName, null, flag);
				DB.addCategory(wp);
			}

		} catch (JSONException e) {
			// A JSONException ends the loop, so categories already added stay in the database.
			Log.e("Error", e.getMessage());
			e.printStackTrace();
			failed = true;
		}
	}
	
	private void allBook() {

		jsonobject = JSONfunctions.getJSONfromURL(Utils.server + "api.php?books");
		

		try {
			// Clears the in-memory lists before parsing; doInBackground refills them from the
			// database afterwards.
			Utils.UrduBooks.clear();
			Utils.EnglishAndArabicBooks.clear();
			jsonarray = jsonobject.getJSONArray("Quiz");

			for (int i = 0; i < jsonarray.length(); i++) {
				String name = jsonarray.getJSONObject(i).getString("name");
				String cateid = jsonarray.getJSONObject(i).getString("cat_id");
				String author = jsonarray.getJSONObject(i).getString("author");
				String bookurl = jsonarray.getJSONObject(i)
						.getString("bookurl");
				String s = jsonarray.getJSONObject(i).getString("image");
				String language = jsonarray.getJSONObject(i).getString("language");
				// Thumbnails live under uploads/thumbnail/ on the same server.
				String flag = Utils.server + "uploads/thumbnail/" + s;
				

				// Argument order is category id, name, book URL, author, thumbnail URL, a null
				// slot, then language.
				Constants wp = new Constants(cateid, name, bookurl,
						author, flag, null,language);
				DB.addBook(wp);

			}

		} catch (JSONException e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
			failed = true;
		}
	}

}
