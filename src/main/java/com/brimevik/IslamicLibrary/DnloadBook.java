/*
 * Shows a PDF book in the bundled viewer, downloading it first when it is not yet stored. onCreate
 * names the local file after the last path segment of the "bookurl" extra. An existing file opens
 * at once. Otherwise a modal progress dialog shows while DownloadFile fetches the book on a
 * background thread and, on success, calls openBook.
 */
package com.brimevik.IslamicLibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.solvalio.viewer.QPDFViewerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DnloadBook extends Activity {

	ProgressDialog mProgressDialog;
	String bookurl;
	File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookurl = getIntent().getStringExtra("bookurl");
		String bookname = getIntent().getStringExtra("bookname");
		File dir = new File(getFilesDir(), "books");
		dir.mkdirs();
		// Everything after the last '/' names the file, e.g. ".../books/a.pdf" gives books/a.pdf;
		// a url with no '/' uses the whole string.
		file = new File(dir, bookurl.substring(bookurl.lastIndexOf('/') + 1));
		if (file.exists()) {
			openBook();
			return;
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(bookname);
		mProgressDialog.setMessage("Downloading...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		new DownloadFile().execute(bookurl);
	}

	void openBook() {
		QPDFViewerView viewer = new QPDFViewerView(this);
		viewer.setActivity(this);
		setContentView(viewer);
		viewer.loadDocument(file.getPath());
	}

	private class DownloadFile extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... url) {
			// Writing into a ".part" sibling and renaming at the end keeps a partial download from
			// passing the exists check in onCreate.
			File part = new File(file.getPath() + ".part");
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url[0])
						.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream os = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				long total = 0;
				int n;
				while ((n = is.read(buffer)) != -1) {
					os.write(buffer, 0, n);
					total += n;
					// Length is -1 when the server sends none, so the bar then stays still; long
					// math keeps total * 100 from overflowing, e.g. 4096 of 8192 bytes gives 50.
					if (length > 0)
						publishProgress((int) (total * 100 / length));
				}
				os.close();
				is.close();
				return part.renameTo(file);
			} catch (Exception e) {
				Log.e("DnloadBook", "Error downloading " + url[0] + " " + e.toString());
				part.delete();
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean done) {
			mProgressDialog.dismiss();
			if (done) {
				openBook();
			} else {
				Toast.makeText(DnloadBook.this, "Download failed",
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
