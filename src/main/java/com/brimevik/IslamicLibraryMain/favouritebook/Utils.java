/*
 * Process-wide shared state and small helpers: static book and category lists read by the grids,
 * the favourite name, description and image lists, default-preference string access and network
 * checks.
 */
package com.brimevik.IslamicLibraryMain.favouritebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Utils {
	// Base address of the book server, ending in "/"; set with -Dislamiclibrary.server
	public static String server = System.getProperty("islamiclibrary.server", "");
	public static String url = "https://play.google.com/store/apps/details?id=com.brimevik.IslamicLibrary";

	/**
	 * CategoryGrid reads categories directly, while BookGrid copies UrduBooks or
	 * EnglishAndArabicBooks before filtering.
	 */
	public static ArrayList<Constants> categories = new ArrayList<Constants>();
	public static ArrayList<Constants> UrduBooks = new ArrayList<Constants>();
	public static ArrayList<Constants> EnglishAndArabicBooks = new ArrayList<Constants>();
	public static ArrayList<Constants> categoryBooks = new ArrayList<Constants>();
	public static ArrayList<Constants> cons = new ArrayList<Constants>();
	/**
	 * name, desc and flag are filled from the TinyDB keys "Name", "Desc" and "Image" by
	 * FragmentMain.
	 */
	public static ArrayList<String> name = new ArrayList<String>();
	public static ArrayList<String> desc = new ArrayList<String>();
	public static ArrayList<String> flag = new ArrayList<String>();

	public static void savePreferences(String key, String value, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(key, value).commit();
	}

	public static String getPreferences(String key, Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString(key, "");
	}

	public static NetworkInfo WifiStatus(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns the Wi-Fi NetworkInfo itself rather than a boolean, so callers read its state.
		return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileDataEnable(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// True only when the active network is connected and is mobile, so with Wi-Fi active it is
		// false even if mobile data is on.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
