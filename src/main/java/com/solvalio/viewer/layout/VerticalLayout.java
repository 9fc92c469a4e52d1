/*
 * Continuous layout that stacks page views top to bottom in a scroll view. It jumps to a page by
 * scrolling to that page view's top, and counts as current the page under the viewport's vertical
 * center.
 */
package com.solvalio.viewer.layout;

import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.pages.PageHolder;

public class VerticalLayout extends ContinuousLayout {

	public VerticalLayout(PageLayout pageLayout) {
		super(pageLayout);
	}

	@Override
	protected PageHolder createPageHolder(PDFPageView pageView) {
		// The holder is sized from the current scale and the page's display width.
		return new PageHolder(m_View.getActivity(), m_View.getScale(), pageView.getPage().getDisplayWidth());
	}

	@Override
	public void goToPage(int page) {
		// Numbers outside 1 to the count of loaded page views are ignored; page 1 is at index 0.
		if (page > 0 && page - 1 < m_PageViews.size()) {
			PDFPageView pageView = m_PageViews.get(page - 1);
			scrollView.scrollTo(scrollView.getScrollX(), pageView.getTop());
			setCurrentPageNumber(page);
		}
	}

	@Override
	public void goToPage(int pageno, int x, int y) {
		if (pageno > 0 && pageno - 1 < m_PageViews.size()) {
			PDFPageView pageView = m_PageViews.get(pageno - 1);
			// x and y are positions on the page in display units, carried over to the page view's
			// pixel size.
			float scaleX = x / pageView.getPage().getDisplayWidth();
			float scaleY = y / pageView.getPage().getDisplayHeight();
			scrollView.scrollTo((int) (scaleX * pageView.getWidth()), (int) (pageView.getTop() + scaleY * pageView.getHeight()));
			setCurrentPageNumber(pageno);
		}
	}

	@Override
	public void updatePageNumber() {
		// the page under the vertical center of the viewer is the current one
		int yPos = scrollView.getScrollY() + scrollView.getHeight() / 2;
		// Stays 1 if the center lies below every page view or none are loaded.
		int pageNumber = 1;
		for (int i = 0; i < m_PageViews.size(); i++) {
			PDFPageView pageView = m_PageViews.get(i);
			// Takes the first view whose bottom reaches the center, so the list must run top to
			// bottom; the number comes from the page's own index.
			if (yPos <= pageView.getBottom()) {
				pageNumber = pageView.getPage().getPageIndex() + 1;
				break;
			}
		}

		setCurrentPageNumber(pageNumber);
	}

}
