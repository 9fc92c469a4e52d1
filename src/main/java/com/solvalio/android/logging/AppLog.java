package com.solvalio.android.logging;

import android.util.Log;

/**
 * Logging for the PDF toolkit, over android.util.Log. Logging must never throw (it also runs outside Android in tests).
 */
public class AppLog {

	private static final String TAG = "SolvalioPDF"; //$NON-NLS-1$

	/**
	 * When false, every method returns without logging.
	 */
	private static boolean enabled = true;
	private static boolean debug = false;

	private AppLog() {
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean value) {
		enabled = value;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean value) {
		debug = value;
	}

	/** Log a caught error. */
	public static void log(Throwable t) {
		if (!enabled || t == null)
			return;
		// Outside Android the Log calls throw. Catching Throwable and printing to System.err keeps
		// logging from ever throwing.
		try {
			// String.valueOf turns a null message into "null", so Log.e never gets null text.
			Log.e(TAG, String.valueOf(t.getMessage()), t);
		} catch (Throwable e) {
			System.err.println(TAG + ": " + t); //$NON-NLS-1$
		}
	}

	public static void logError(String message) {
		if (!enabled)
			return;
		try {
			Log.e(TAG, message);
		} catch (Throwable e) {
			System.err.println(TAG + ": " + message); //$NON-NLS-1$
		}
	}

	public static void logWarning(String message) {
		if (!enabled)
			return;
		try {
			Log.w(TAG, message);
		} catch (Throwable e) {
			System.err.println(TAG + ": " + message); //$NON-NLS-1$
		}
	}

	public static void log(String message) {
		if (!enabled)
			return;
		try {
			Log.i(TAG, message);
		} catch (Throwable e) {
			System.err.println(TAG + ": " + message); //$NON-NLS-1$
		}
	}
}
