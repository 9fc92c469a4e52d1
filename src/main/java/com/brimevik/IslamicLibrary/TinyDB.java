/*
 * Stores string lists in the default SharedPreferences as JSON array text, one key per list, and
 * reads them back.
 */
package com.brimevik.IslamicLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TinyDB {
	private SharedPreferences preferences;

	public TinyDB(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void putList(String key, ArrayList<String> list) {
		preferences.edit().putString(key, new JSONArray(list).toString())
				.commit();
	}

	public ArrayList<String> getList(String key) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			// A missing key reads as "[]", giving an empty list; JSON nulls come back as null
			// elements.
			JSONArray array = new JSONArray(preferences.getString(key, "[]"));
			for (int i = 0; i < array.length(); i++) {
				list.add(array.isNull(i) ? null : array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
