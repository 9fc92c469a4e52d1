/*
 * Base for the viewer's page arrangements. It keeps the list of page views and the 1-based current
 * page, which it mirrors into the toolbar's page counter, and derives zoom limits from the
 * handler's fit scale. Subclasses supply loading, scrolling, hit testing and redrawing.
 * documentOpened loads the page views and then resets the counter to page 1.
 */
package com.solvalio.viewer.layout;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.solvalio.android.common.PageDestination;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.render.TileRequest;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.pages.PageScrollView;

import java.util.Vector;

/**
 * How the page views of a document stand in a PageLayout's views: the current page, going to a page, zoom.
 */
public abstract class ViewLayout {
	/**
	 * One view per page, indexed by 0-based page; getPageCount counts these rather than the
	 * document's pages, so it is 0 before loading.
	 */
	protected Vector<PDFPageView> m_PageViews = new Vector<PDFPageView>();
	protected ViewHandler m_View;
	/** the current page, 1-based */
	protected int m_CurrentPage;

	public ViewLayout(PageLayout pageLayout) {
		// The handler comes from the PageLayout, so every layout shares its document, scale and
		// toolbar.
		m_View = pageLayout.viewer;
	}

	public void setCurrentPageNumber(int page) {
		m_CurrentPage = page;
		// Shows text such as "3 / 12", or a blank counter when no document is open.
		m_View.getToolbarController().getTvPages().setText(m_View.getDocument() == null ? "" : page + " / " + m_View.getDocument().getPageCount());
	}

	public int getCurrentPage() {
		return m_CurrentPage;
	}

	public int getPageCount() {
		return m_PageViews.size();
	}

	/**
	 * The zoom range runs from half to four times the fit scale; with a fit scale of 1.5 that is
	 * 0.75 to 6, and both ends move with the viewer's width and the first page.
	 */
	public float getMinimumScale() {
		return m_View.getFitScale() / 2;
	}

	public float getMaximumScale() {
		return m_View.getFitScale() * 4;
	}

	public void documentOpened() {
		loadPageViews();
		setCurrentPageNumber(1);
	}

	public abstract void clearDoc();

	public abstract PageScrollView getCurrScrollView();

	public abstract FrameLayout getCurrScrollWrapper();

	public abstract PageDestination getCurrentDest(float zoom);

	/** The page of the open document at this 0-based index. */
	public PDFPage getPage(int index) {
		// Needs an open document, since getDocument is dereferenced directly.
		return m_View.getDocument().getPage(index);
	}

	public abstract PDFPageView getPageView(int index);

	public abstract PDFPageView getPageView(PDFPage page);

	public abstract View getViewAt(float x, float y);

	public abstract boolean isTileVisible(PDFPageView pageView, TileRequest tile);

	/** pages are 1-based */
	public abstract void goToPage(int page);

	/**
	 * x and y are positions on the page in its display units.
	 */
	public abstract void goToPage(int page, int x, int y);

	protected abstract void loadPageView(int index);

	protected abstract void loadPageViews();

	public abstract void pageViewDeleted(int index);

	public abstract void redrawPDFRect(int pageIndex, RectF pdfRect);

	public abstract void scrollToPDFRectVisible(int pageIndex, RectF visibleRect, Rect avoid);

	public abstract void updatePageNumber();

	public abstract void validate();

	public abstract void zoomChanged(float zoom);
}
