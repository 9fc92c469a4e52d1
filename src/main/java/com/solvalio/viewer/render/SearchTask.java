package com.solvalio.viewer.render;

import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * A search of a document's text, stepping through its results.
 */
public abstract class SearchTask {
	public enum Direction {
		FORWARD, BACKWARD
	}

	/**
	 * Starts the search; nextResult and prevResult then step through what it found.
	 */
	public abstract void search();

	public abstract void nextResult();

	public abstract void prevResult();

	public abstract void clearSearch();

	public abstract void cancel();

	public abstract PDFDocument getDocument();

	public abstract String getTextSearchStr();
}
