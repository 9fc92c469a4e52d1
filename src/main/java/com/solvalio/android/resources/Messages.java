package com.solvalio.android.resources;

/**
 * The toolkit's texts by key, under the name the annotation dialogs use.
 */
public final class Messages {
	private Messages() {
	}

	public static String get(String key) {
		return ResourceStrings.getString(key);
	}
}
