/*
 * Keeps the most recent drawing errors in one shared list: each addError logs or wraps its input
 * and appends it, getErrors hands out a copy, and clear empties the list.
 */
package com.solvalio.android.pdf.errors;

import com.solvalio.android.logging.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors met while drawing (the most recent ones), so that drawing can go on.
 */
public class PDFErrorHandling {

	private static final int MAX_ERRORS = 100;
	private static final List<RenderError> errors = new ArrayList<RenderError>();

	private PDFErrorHandling() {
	}

	public static void addError(Throwable error, String message) {
		AppLog.log(error);
		addError(new RenderError(message, error));
	}

	public static synchronized void addError(RenderError error) {
		// With 100 errors held, the 101st first drops the oldest at index 0, so the list never
		// exceeds MAX_ERRORS.
		if (errors.size() >= MAX_ERRORS) {
			errors.remove(0);
		}
		errors.add(error);
	}

	public static synchronized List<RenderError> getErrors() {
		// A copy lets callers iterate while other threads keep adding.
		return new ArrayList<RenderError>(errors);
	}

	public static synchronized void clear() {
		errors.clear();
	}
}
