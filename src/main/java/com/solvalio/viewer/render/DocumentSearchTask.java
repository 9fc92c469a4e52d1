/*
 * Holds one search: the document taken at construction, the query and direction, the highlights
 * found and the index of the current one. search scans pages on its own thread and posts the
 * results to the UI thread, where showResults adds highlights and select scrolls. The volatile
 * cancelled flag lets clearSearch or cancel stop the scan between pages and drop late results.
 */
package com.solvalio.viewer.render;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.LinearLayout;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.layout.GlyphCollector;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.viewer.layout.ViewHandler;
import com.solvalio.viewer.layout.ViewLayout;
import com.solvalio.viewer.views.PDFPageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Searches the open document page by page on a background thread, ignoring case, then highlights every match on its
 * page and shows the first one from the current page on (backward: the last one up to it). nextResult and
 * prevResult step through the matches; a search that finds nothing shows a toast.
 */
public class DocumentSearchTask extends SearchTask {
	private ViewHandler handler;
	/**
	 * Taken at construction so that results for a document replaced during the search can be
	 * recognised and dropped.
	 */
	private PDFDocument document;
	private String text;
	private Direction direction;
	private LinearLayout searchBar;
	private Vector<TextSelectionHighlight> results = new Vector<TextSelectionHighlight>();
	/**
	 * -1 means no match is selected yet.
	 */
	private int current = -1;
	private volatile boolean cancelled;

	public DocumentSearchTask(ViewHandler handler, String text, Direction direction, LinearLayout searchBar) {
		this.handler = handler;
		this.document = handler.getDocument();
		this.text = text;
		this.direction = direction;
		this.searchBar = searchBar;
	}

	@Override
	public void search() {
		if (document == null || text.trim().length() == 0)
			return;
		// Pattern.quote makes the trimmed query literal, so characters such as '.' or '*' match
		// only themselves.
		final Pattern pattern = Pattern.compile(Pattern.quote(text.trim()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Vector<TextPosition>> found = new ArrayList<Vector<TextPosition>>();
				// found gets one entry per scanned page, so its index is the page index; a
				// cancelled scan leaves it shorter.
				for (int i = 0; i < document.getPageCount() && !cancelled; i++) {
					try {
						found.add(GlyphCollector.search(document.getPage(i), pattern));
					} catch (Exception e) {
						Log.w("DocumentSearchTask", "Page " + (i + 1) + " not searched: " + e);
						// An empty entry keeps later pages at their own index when one page fails.
						found.add(new Vector<TextPosition>());
					}
				}
				handler.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showResults(found);
					}
				});
			}
		}, "DocumentSearchTask").start();
	}

	private void showResults(List<Vector<TextPosition>> found) {
		// Drops the results if the search was cancelled or another document is open now.
		if (cancelled || handler.getDocument() != document)
			return;
		ViewLayout layout = handler.getDocumentView();
		// 0-based index of the page shown now.
		int page = handler.getCurrentPage() - 1;
		int first = -1;
		for (int i = 0; i < found.size(); i++) {
			for (TextPosition tp : found.get(i)) {
				TextSelectionHighlight highlight = new TextSelectionHighlight(tp, handler, i);
				results.add(highlight);
				layout.getPageView(i).addHighlight(highlight);
				// Forward keeps the first match on or after the current page; backward keeps
				// overwriting and ends at the last match on or before it. Example: current index
				// 4, matches on pages 2 and 6; forward picks page 6's, backward page 2's.
				if (direction == Direction.FORWARD ? first < 0 && i >= page : i <= page)
					first = results.size() - 1;
			}
		}
		if (results.isEmpty()) {
			ViewerUtils.showShortToast(handler.getActivity(), ResourceStrings.getString("textnotfound"));
			return;
		}
		// With no match on the wanted side, forward wraps to the first result and backward to the
		// last.
		select(first >= 0 ? first : direction == Direction.FORWARD ? 0 : results.size() - 1);
	}

	/** Marks the match at index as the current one and scrolls to it. */
	private void select(int index) {
		ViewLayout layout = handler.getDocumentView();
		// Unmarks the previous match before marking the new one.
		if (current >= 0)
			redraw(results.get(current), false);
		current = index;
		TextSelectionHighlight highlight = results.get(index);
		RectF rect = new RectF();
		highlight.getOutline().computeBounds(rect, true);
		Rect avoid = new Rect();
		// The search bar's rectangle is passed as the area the scrolled match must stay out of.
		searchBar.getHitRect(avoid);
		layout.scrollToPDFRectVisible(highlight.getPageIndex(), rect, avoid);
		redraw(highlight, true);
	}

	private void redraw(TextSelectionHighlight highlight, boolean highlighted) {
		highlight.setHighlighted(highlighted);
		RectF rect = new RectF();
		highlight.getOutline().computeBounds(rect, true);
		handler.getDocumentView().redrawPDFRect(highlight.getPageIndex(), rect);
		// postInvalidate may be called from any thread, unlike invalidate.
		handler.getDocumentView().getPageView(highlight.getPageIndex()).postInvalidate();
	}

	@Override
	public void nextResult() {
		if (!results.isEmpty())
			select((current + 1) % results.size());
	}

	@Override
	public void prevResult() {
		if (!results.isEmpty())
			select((current - 1 + results.size()) % results.size());
	}

	@Override
	public void clearSearch() {
		cancelled = true;
		// Highlights are removed only when the same document is still open; otherwise the page
		// views belong to another one.
		if (handler.getDocument() == document) {
			for (TextSelectionHighlight highlight : results) {
				PDFPageView view = handler.getDocumentView().getPageView(highlight.getPageIndex());
				view.removeHighlight(highlight);
			}
		}
		results.clear();
		current = -1;
	}

	@Override
	public void cancel() {
		// Stops the scan and drops pending results, but leaves highlights already shown.
		cancelled = true;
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
