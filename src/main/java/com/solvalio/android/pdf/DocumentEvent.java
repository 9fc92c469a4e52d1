package com.solvalio.android.pdf;

import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * A change in a document: its kind, the page it happened on and what changed.
 */
public class DocumentEvent {
	/**
	 * Told of the changes in a document.
	 */
	public interface Listener {
		/**
		 * Called once for each event.
		 */
		void documentChanged(DocumentEvent event);
	}

	private final PDFDocument document;
	private final int type;
	private final int pageIndex;
	private final Object source;

	/**
	 * All values are stored as given. This class defines no type values and checks no page index.
	 */
	public DocumentEvent(PDFDocument document, int type, int pageIndex, Object source) {
		this.document = document;
		this.type = type;
		this.pageIndex = pageIndex;
		this.source = source;
	}

	public PDFDocument getDocument() {
		return document;
	}

	public int getType() {
		return type;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public Object getSource() {
		return source;
	}
}
