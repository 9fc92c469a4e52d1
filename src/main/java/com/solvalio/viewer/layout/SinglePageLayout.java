/*
 * Shows one page at a time in a ViewPager. Each page gets its own PDFPageView inside a
 * PageScrollView inside a ScrollViewWrapper, and the inner PageAdapter serves these wrappers by
 * position, so pageWrappers and m_PageViews share indices. onPageSelected records the selected
 * page as currentPageView and as the 1-based current page number, from which the per-page scroll
 * view and wrapper are looked up. Redraws, tile checks and hit tests concern only the current
 * page.
 */
package com.solvalio.viewer.layout;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvalio.android.common.PageDestination;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.render.TileRequest;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.pages.PageScrollView;

import java.util.Vector;

public class SinglePageLayout extends ViewLayout implements ViewPager.OnPageChangeListener {
	private Vector<ScrollViewWrapper> pageWrappers;
	private PDFPageView currentPageView;
	private ViewPager pager;
	
	public SinglePageLayout(PageLayout pageLayout) {
		super(pageLayout);
		// The cast requires the page layout to be a PagerViewController.
		pager = ((PagerViewController) pageLayout).getPager();
		pager.setAdapter(new PageAdapter());
		pager.setOnPageChangeListener(this);
		
		pageWrappers = new Vector<ScrollViewWrapper>();
	}

	@Override
	public void clearDoc() {
		m_PageViews.clear();
		pageWrappers.clear();
		// A fresh adapter makes the pager drop the old document's pages, since both lists are now
		// empty.
		pager.setAdapter(new PageAdapter());
	}

	public PDFPageView getCurrPageView() {
		return currentPageView;
	}

	@Override
	public PageScrollView getCurrScrollView() {
		if (pageWrappers.size() > 0) {
			// m_CurrentPage is 1-based, so page n's wrapper sits at n-1, and child 0 of each
			// wrapper is the PageScrollView added in loadPageView.
			return (PageScrollView) pageWrappers.get(m_CurrentPage - 1).getChildAt(0);
		}
		else {
			return null;
		}
	}

	@Override
	public FrameLayout getCurrScrollWrapper() {
		// Unlike getCurrScrollView there is no empty check, so this needs at least one loaded
		// page.
		return pageWrappers.get(m_CurrentPage - 1);
	}

	@Override
	public PageDestination getCurrentDest(float zoom) {
		int pageNo = getCurrentPage();
		// A page is always shown from its top-left, so the offsets are 0 and the 1-based number
		// becomes a zero-based index.
		return pageNo > -1 ? new PageDestination(pageNo - 1, 0, 0, zoom) : null;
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
		// Only the current page is tested; a point outside it returns null.
		if (currentPageView != null) {
			currentPageView.getHitRect(hitRect);
			if (hitRect.contains((int) x, (int) y)) {
				return currentPageView;
			}
		}
		
		return null;
	}

	@Override
	public boolean isTileVisible(PDFPageView view, TileRequest tile) {
		// Tiles are requested only for the current page, whatever their position.
		return view == currentPageView;
	}

	@Override
	public void goToPage(int pageNo) {
		// Pager items are zero-based; the current page number changes later, in onPageSelected.
		pager.setCurrentItem(pageNo - 1, true);
	}

	@Override
	public void goToPage(int pageno, int x, int y) {
		// x and y are ignored; the page always opens at its top-left.
		goToPage(pageno);
	}

	@Override
	protected void loadPageView(int index) {
		PDFPageView pageView = new PDFPageView(m_View.getViewerView(), m_View.getDocument().getPage(index), m_View.getScale());
		pageView.setOnTouchListener(m_View.getPageTouchListener());
		m_PageViews.add(pageView);
		
		// Each page is nested as page view in its own scroll view in its own wrapper, matching
		// what getCurrScrollView reads back.
		PageScrollView pageContainer = new PageScrollView(m_View.getViewerView().getContext());
		pageContainer.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		pageContainer.addView(pageView);
		pageContainer.setViewer(m_View);
		pageContainer.setBackgroundColor(Color.rgb(238, 238, 238));
		
		ScrollViewWrapper wrapper = new ScrollViewWrapper(m_View.getViewerView().getContext());
		wrapper.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		wrapper.addView(pageContainer);
		wrapper.setBackgroundColor(Color.rgb(238, 238, 238));
		
		pageWrappers.add(wrapper);
	}

	@Override
	protected void loadPageViews() {
		for (int i = 0; i < m_View.getDocument().getPageCount(); i++) {
			loadPageView(i);
		}
		
		// The first page becomes current, so with zero pages get(0) throws
		// IndexOutOfBoundsException; the adapter is then notified so the pager reads the new
		// count.
		currentPageView = m_PageViews.get(0);
		pager.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void pageViewDeleted(int index) {
	}

	@Override
	public void redrawPDFRect(int pageno, RectF pdfRect) {
		// The whole current view is invalidated, whatever page number and rectangle were given.
		currentPageView.postInvalidate();
	}

	@Override
	public void scrollToPDFRectVisible(int pageno, RectF visibleRect,
			Rect adjustedBBOX) {
		// pageno here is zero-based, so 1 is added for goToPage.
		goToPage(pageno + 1);
	}

	@Override
	public void updatePageNumber() {
		 
	}

	@Override
	public void validate() {
		((PageScrollView) pageWrappers.get(m_CurrentPage - 1).getChildAt(0)).validate();		
	}

	@Override
	public void zoomChanged(float percentZoom) {
		for (PDFPageView pageView : m_PageViews) {
			// Every page view gets the new zoom, not just the current one, so other pages show it
			// when selected.
			pageView.zoomChanged(percentZoom);
		}
		validate();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int index) {
		// The zoom is re-applied while currentPageView still refers to the previous page; the new
		// page is recorded afterwards.
		m_View.applyZoom(m_View.getZoom());
		currentPageView = m_PageViews.get(index);
		setCurrentPageNumber(index + 1);
	}
	
	class PageAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The wrapper is only removed from the pager and stays in pageWrappers, so
			// instantiateItem can add it again later.
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			
		}

		@Override
		public int getCount() {
			return pageWrappers.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page's wrapper is both added and returned as the key, so the identity check in
			// isViewFromObject matches it.
			container.addView(pageWrappers.get(position), 0);
			
			return pageWrappers.get(position);
		}

		@Override
		public boolean isViewFromObject(View v, Object key) {
			return v == key;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state.
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {
			
		}
		
	}

}
