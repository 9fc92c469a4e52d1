package com.solvalio.viewer.render;

import android.widget.LinearLayout;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.layout.ViewHandler;

/**
 * Searches the open document page by page; so far what the toolbar calls. The text issue gives it the search.
 */
public class DocumentSearchTask extends SearchTask {
	private PDFDocument document;
	private String text;

	public DocumentSearchTask(ViewHandler handler, String text, Direction direction, LinearLayout searchBar) {
		this.document = handler.getDocument();
		this.text = text;
	}

	@Override
	public void search() {
	}

	@Override
	public void nextResult() {
	}

	@Override
	public void prevResult() {
	}

	@Override
	public void clearSearch() {
	}

	@Override
	public void cancel() {
	}

	@Override
	public PDFDocument getDocument() {
		return document;
	}

	@Override
	public String getTextSearchStr() {
		return text;
	}
}
