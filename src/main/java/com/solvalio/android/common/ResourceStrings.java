package com.solvalio.android.common;

/**
 * The toolkit's texts by key, under the name some callers use; com.solvalio.android.resources.ResourceStrings holds them.
 */
public final class ResourceStrings {
	private ResourceStrings() {
	}

	public static String getString(String key) {
		return com.solvalio.android.resources.ResourceStrings.getString(key);
	}
}
