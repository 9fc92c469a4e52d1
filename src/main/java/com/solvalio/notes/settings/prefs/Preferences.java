package com.solvalio.notes.settings.prefs;

/**
 * The user's preferences for running document scripts.
 */
public final class Preferences {
	private static boolean silenceErrors;

	private Preferences() {
	}

	/**
	 * Whether script errors pass without a message.
	 */
	public static Boolean isSilenceErrors() {
		// The static field starts false, so errors are not silenced unless something sets it.
		return silenceErrors;
	}
}
