package com.solvalio.android.localization;

import com.solvalio.android.resources.ResourceStrings;

/**
 * The toolkit's texts by key, under the name the field dialogs use.
 */
public final class Strings {
	private Strings() {
	}

	public static String get(String key) {
		return ResourceStrings.getString(key);
	}
}
