/*
 * Continuous layout with pages side by side: each holder is built from its page's display height,
 * and navigation and current-page tracking use the horizontal scroll position. Page numbers are
 * 1-based, and both goToPage methods ignore numbers outside 1 to the page count.
 */
package com.solvalio.viewer.layout;

import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.pages.HorizontalPageHolder;
import com.solvalio.viewer.views.pages.PageHolder;

public class HorizontalLayout extends ContinuousLayout {

	public HorizontalLayout(PageLayout pageLayout) {
		super(pageLayout);
	}
	
	@Override
	protected PageHolder createPageHolder(PDFPageView pageView) {
		return new HorizontalPageHolder(m_View.getActivity(), m_View.getScale(), pageView.getPage().getDisplayHeight());
	}

	@Override
	public void goToPage(int page) {
		if (page > 0 && page - 1 < m_PageViews.size()) {
			PDFPageView pageView = m_PageViews.get(page - 1);
			int left = pageView.getLeft();
			// Only the horizontal position changes; the vertical scroll is kept.
			scrollView.scrollTo(left, scrollView.getScrollY());
			setCurrentPageNumber(page);
		}
	}

	@Override
	public void goToPage(int pageno, int x, int y) {
		if (pageno > 0 && pageno - 1 < m_PageViews.size()) {
			PDFPageView pageView = m_PageViews.get(pageno - 1);
			// x and y are taken as fractions of the page's display size and scaled to the page
			// view's width and height; y scrolls absolutely.
			float scaleX = x / pageView.getPage().getDisplayWidth();
			float scaleY = y / pageView.getPage().getDisplayHeight();
			scrollView.scrollTo((int) (pageView.getLeft() + scaleX * pageView.getWidth()), (int) (scaleY * pageView.getHeight()));
			setCurrentPageNumber(pageno);
		}
	}

	@Override
	public void updatePageNumber() {
		if (m_PageViews.size() == 0) {
			setCurrentPageNumber(0);
		}
			
		// the page under the horizontal center of the viewer is the current one
		int xPos = scrollView.getScrollX() + m_View.getViewerView().getWidth() / 2;
		int pageNumber = 1;
		// The first page whose right edge is at or past the centre is current, e.g. viewer width
		// 1000 and scrollX 1500 give xPos 2000, which falls on a page ending at 2500 after one
		// ending at 1200; if none qualifies the number stays 1.
		for (int i = 0; i < m_PageViews.size(); i++) {
			PDFPageView pageView = m_PageViews.get(i);
			if (xPos <= pageView.getRight()) {
				pageNumber = pageView.getPage().getPageIndex() + 1;
				break;
			}
		}
		
		setCurrentPageNumber(pageNumber);
	}

}
