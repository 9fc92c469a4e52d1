/*
 * Downloads a url's whole body, decodes it as UTF-8 and parses it as a JSON object; any failure is
 * logged and yields an empty object.
 */
package com.brimevik.IslamicLibraryMain.gridviewmain;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JSONfunctions {

	public static JSONObject getJSONfromURL(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			// Connecting and reading each give up after 15 seconds, which ends in the empty-object
			// path.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			is.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			// Callers take their JSONException path on an empty object
			Log.e("log_tag", "Error loading " + url + " " + e.toString());
			return new JSONObject();
		}
	}
}
