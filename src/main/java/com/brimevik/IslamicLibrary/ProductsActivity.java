/*
 * Shows the books of one category in a grid. onCreate reads the category id and title from the
 * launching intent's extras, sets the title text at the saved font size, and starts a background
 * task. That task loads the category's books from the local database into the shared
 * Utils.categoryBooks. When it finishes, on the main thread, it wraps that list in
 * ProductActivityListViewAdapter and closes the progress dialog shown at its start.
 */
package com.brimevik.IslamicLibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.brimevik.IslamicLibraryMain.favouritebook.Utils;
import com.brimevik.IslamicLibraryMain.gridviewmain.IslamicLibraryDataBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsActivity extends Activity {

	GridView listview;
	// Declare Variables
	JSONObject jsonobject;
	JSONArray jsonarray;
	ArrayList<HashMap<String, String>> arraylist;
	ProductActivityListViewAdapter adapter;

	ProgressDialog mProgressDialog;
	static String RANK = "rank";
	static String COUNTRY = "country";
	static String POPULATION = "population";
	static String FLAG = "flag";
	static String Name = "name";
	static String Des = "des";
	static String Price = "price";
	static String ID = "id";
	static String STOCK = "stock";
	static String Shiping = "shiping";
	String categoryId;
	int in = 0;
	int jm;
	String chk = "";
	IslamicLibraryDataBase Db;
	Context context;
	String cat;
	private SharedPreferences preferences;

	/**
	 * Read from the "Font" preference, 16 when unset; being static, it holds the value loaded by
	 * the most recent onCreate.
	 */
	public static int font;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.listview_main);
		context = this;
		Db = new IslamicLibraryDataBase(context);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		font = preferences.getInt("Font", 16);
		listview = (GridView) findViewById(R.id.gridView1);
		TextView tv = (TextView) findViewById(R.id.tvcategory);
		Bundle extras = getIntent().getExtras();
		// The extra keyed "population" carries the category id and "country" the category title;
		// parseInt below throws NumberFormatException if the id is not an integer.
		categoryId = extras.getString("population");
		cat = extras.getString("country");
		in = Integer.parseInt(categoryId);
		tv.setText(cat);
		tv.setTextSize(font);

		// Execute DownloadJSON AsyncTask
		new DownloadJSON().execute();
	}

	// DownloadJSON AsyncTask
	private class DownloadJSON extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Create a progressdialog
			mProgressDialog = new ProgressDialog(ProductsActivity.this);
			// Set progressdialog title
			mProgressDialog.setTitle(" Please Wait ");
			// Set progressdialog message
			mProgressDialog.setMessage("Loading...");
			mProgressDialog.setIndeterminate(false);
			// Show progressdialog
			mProgressDialog.show();
		}

		/**
		 * Runs on a worker thread so the database query does not block the UI; the result goes to
		 * the static Utils.categoryBooks instead of a return value.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			

			// Load the books of this category from the local database

			Utils.categoryBooks  = Db.getAllBooksAgainstCategory(categoryId);

			return null;
		}

		/**
		 * Runs on the main thread after doInBackground; the adapter keeps the same list object, so
		 * searching through it changes the contents of Utils.categoryBooks as well.
		 */
		@Override
		protected void onPostExecute(Void args) {
			// Pass the results into ProductActivityListViewAdapter

			adapter = new ProductActivityListViewAdapter(ProductsActivity.this,
					Utils.categoryBooks);
			// Set the adapter to the GridView
			listview.setAdapter(adapter);
			// Close the progressdialog
			mProgressDialog.dismiss();

		}

	}
}
