/*
 * Lays out every page of the document as one scrolling strip. The scroll view, its wrapper and the
 * linear page container come from the ScrollContainerLayout passed in, and loading adds each page
 * as a PDFPageView followed by a PageHolder. Page lookups, hit tests, tile checks, redraws and
 * scroll requests all work in the container's coordinates, with the scroll view's drawing rect as
 * the visible window. Subclasses supply the PageHolder and the page navigation for their
 * direction.
 */
package com.solvalio.viewer.layout;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvalio.android.common.PageDestination;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.render.TileRequest;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.pages.PageHolder;
import com.solvalio.viewer.views.pages.PageScrollView;

public abstract class ContinuousLayout extends ViewLayout {
	protected LinearLayout pageContainer;
	protected PageScrollView scrollView;
	private FrameLayout scrollWrapper;
	
	public ContinuousLayout(PageLayout pageLayout) {
		super(pageLayout);
		// The cast requires the page layout to be a ScrollContainerLayout; any other PageLayout
		// throws ClassCastException here.
		scrollView = ((ScrollContainerLayout) pageLayout).getScrollView();
		scrollWrapper = ((ScrollContainerLayout) pageLayout).getScrollWrapper();
		pageContainer = ((ScrollContainerLayout) pageLayout).getPageContainer();
	}

	private Rect getPageRect(int viewIndex, RectF visibleRect) {
		PDFPageView pageView = m_PageViews.get(viewIndex);
		ViewerUtils.mapPageRect(visibleRect, pageView.getPage(), m_View.getViewerView());
		
		// After mapPageRect, the rectangle is shifted by the page view's position and grown one
		// pixel on each side, e.g. a mapped rect (10,20,110,220) on a page view at left 0, top 500
		// becomes (-1,519,111,721).
		int l = (int) visibleRect.left + pageView.getLeft() - 1;
		int t = (int) visibleRect.top + pageView.getTop() - 1;
		int r = (int) visibleRect.right + pageView.getLeft() + 1;
		int b = (int) visibleRect.bottom + pageView.getTop() + 1;
		
		Rect updatedRect = new Rect(l, t, r, b);
		return updatedRect;
	}

	@Override
	public void clearDoc() {
		// keep only the first child of the wrapper
		while (scrollWrapper.getChildCount() > 1) {
			// Removing index 1 repeatedly drops every later child, such as annotation components
			// added to the current scroll wrapper, until only the first is left.
			scrollWrapper.removeView(scrollWrapper.getChildAt(1));
		}
		
		if (pageContainer.getChildCount() > 0) {
			pageContainer.removeAllViews();
			// m_PageViews is cleared together with the container so index-based lookups never
			// point at views of the closed document.
			m_PageViews.clear();
		}
		
		// Resets the scroll position so the next document starts at its top-left.
		scrollView.scrollTo(0, 0);
	}
	
	@Override
	public void documentOpened() {
		super.documentOpened();
	}

	protected abstract PageHolder createPageHolder(PDFPageView pageView);

	@Override
	public PageScrollView getCurrScrollView() {
		return scrollView;
	}
	
	@Override
	public PageDestination getCurrentDest(float zoom) {
		int pageNumber = -1;
		float top = -1;
		// The first page whose bottom is at or below scrollY is the one at the top of the view,
		// e.g. pages spanning 0-1000 and 1000-2000 with scrollY 1200 give the second page and top
		// 200. With no pages the result is null.
		for (int i = 0; i < m_PageViews.size(); i++) {
			PDFPageView v = m_PageViews.get(i);
			if (scrollView.getScrollY() > v.getBottom()) {
				continue;
			}
			pageNumber = v.getPage().getPageIndex();
			top = scrollView.getScrollY() - v.getTop();
			break;
		}

		// Dividing by zoom turns view pixels into unzoomed page units, e.g. top 200 at zoom 2
		// becomes y 100.
		return pageNumber > -1 ? new PageDestination(pageNumber, (int) (scrollView.getScrollX() / zoom), (int) (top / zoom), zoom) : null;
	}

	@Override
	public PDFPageView getPageView(int index) {
		return m_PageViews.get(index);
	}

	@Override
	public PDFPageView getPageView(PDFPage page) {
		for (PDFPageView pageView : m_PageViews) {
			if (pageView.getPage() == page) {
				return pageView;
			}
		}
		
		return null;
	}

	@Override
	public View getViewAt(float x, float y) {
		Rect hitRect = new Rect();
		// The children include PageHolders as well as page views, so a hit can return a holder; x
		// and y are container coordinates, and null means nothing was hit.
		for (int i = 0; i < pageContainer.getChildCount(); i++) {
			pageContainer.getChildAt(i).getHitRect(hitRect);
			if (hitRect.contains((int) x, (int) y)) {
				return pageContainer.getChildAt(i);
			}
		}
		
		return null;
	}

	@Override
	public FrameLayout getCurrScrollWrapper() {
		return scrollWrapper;
	}

	@Override
	public boolean isTileVisible(PDFPageView pageView, TileRequest tile) {
		Rect pageBounds = new Rect();
		pageView.getHitRect(pageBounds);
		
		Rect tileBounds = new Rect(tile.bounds);
		// Tile bounds are relative to their page view; offsetting by the page's hit rect origin
		// puts them in container coordinates, e.g. tile (0,0,256,256) on a page at top 1500
		// becomes (0,1500,256,1756).
		tileBounds.offset(pageBounds.left, pageBounds.top);
		
		Rect viewBounds = new Rect(); 
		scrollView.getDrawingRect(viewBounds);
				
		return Rect.intersects(viewBounds, tileBounds);
	}

	@Override
	protected void loadPageView(int index) {
		// Each page view is created at the viewer's current scale, and its holder is added right
		// after it, so container children alternate page view and holder.
		PDFPageView pageView = new PDFPageView(m_View.getViewerView(), m_View.getDocument().getPage(index), m_View.getScale());
		pageView.setOnTouchListener(m_View.getPageTouchListener());
				
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pageContainer.getLayoutParams());
		lp.setMargins(0, 0, 0, 0);
		pageContainer.addView(pageView, lp);
		
		m_PageViews.add(pageView);
		PageHolder holder = createPageHolder(pageView);
		pageContainer.addView(holder);
	}

	@Override
	protected void loadPageViews() {
		// Pages load in document order, so m_PageViews.get(i) is the view loaded for page i.
		for (int i = 0; i < m_View.getDocument().getPageCount(); i++) {
			loadPageView(i);
		}
	}

	@Override
	public void pageViewDeleted(int pageIndex) {
		// remove the view of the deleted page (index -1) and the holder that follows it
		for (int i = 0; i < pageContainer.getChildCount(); i++) {
			if (!(pageContainer.getChildAt(i) instanceof PDFPageView) || ((PDFPageView) pageContainer.getChildAt(i)).getPage().getPageIndex() != -1) {
				continue;
			}
			
			// Removing the page view shifts the holder after it down to the same index, which is
			// why index i is checked and removed again.
			pageContainer.removeViewAt(i);
			if (pageContainer.getChildAt(i) instanceof PageHolder) {
				pageContainer.removeViewAt(i);
			}
			
			break;
		}
		
		// The container is searched by page index -1, while m_PageViews is trimmed by the caller's
		// pageIndex.
		m_PageViews.remove(pageIndex);
	}

	@Override
	public void redrawPDFRect(int pageno, RectF pdfRect) {
		Rect viewBounds = new Rect(); 
		scrollView.getDrawingRect(viewBounds);
		

		Rect rect = getPageRect(pageno, pdfRect);
		
		// The wrapper is invalidated when the mapped page rect lies inside or overlaps the visible
		// area; a rect entirely off screen causes no redraw.
		if (viewBounds.contains(rect)) {
			scrollWrapper.postInvalidate();
		} else if (rect.intersect(viewBounds)) {
			scrollWrapper.postInvalidate();
		}
	}

	@Override
	public void scrollToPDFRectVisible(int pageno, RectF visibleRect,
			Rect adjustedBBOX) {
		// Works on a copy so whatever getPageRect does to the rectangle does not reach the
		// caller's object.
		visibleRect = new RectF(visibleRect);
		Rect viewBounds = new Rect(); 
		scrollView.getDrawingRect(viewBounds);
		
		Rect rect = getPageRect(pageno, visibleRect);
		
		// The target scroll centres the rect in the view, clamped at 0, e.g. a rect centred at
		// (400,3000) in an 800x1200 view gives scroll (0,2400).
		int l = Math.max(rect.centerX() - viewBounds.width() / 2, 0);
		int t = Math.max(rect.centerY() - viewBounds.height() / 2, 0);
		if (!viewBounds.contains(rect)) {
			scrollView.scrollTo(l, t);
		}
		else if (Rect.intersects(adjustedBBOX, new Rect(rect.left - viewBounds.left, rect.top - viewBounds.top, rect.right - viewBounds.left, rect.bottom - viewBounds.top))) {
			scrollView.scrollTo(l, t);
		}
	}

	@Override
	public void validate() {
		scrollView.validate();
	}

	@Override
	public void zoomChanged(float percentZoom) {
		for (int i = 0; i < pageContainer.getChildCount(); i++) {
			View child = pageContainer.getChildAt(i);
			
			// Any child that is not a PDFPageView is cast to PageHolder, which relies on the
			// container holding only those two kinds.
			if (child instanceof PDFPageView) {
				((PDFPageView) child).zoomChanged(percentZoom);
			} else {
				((PageHolder) child).zoomChanged(percentZoom);
			}
		}
		
		// Validation follows the zoom so the scroll view takes in the resized children.
		scrollView.validate();		
	}
}
