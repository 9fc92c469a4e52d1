package com.solvalio.notes.settings.prefs;

/**
 * What the app supports.
 */
public final class AppSettings {
	private AppSettings() {
	}

	/**
	 * Whether app.alert shows its question types (OK/Cancel, Yes/No, Yes/No/Cancel) as well as OK.
	 */
	public static boolean supportsAlertTypes() {
		// This always returns true, so app.alert offers every question type.
		return true;
	}
}
