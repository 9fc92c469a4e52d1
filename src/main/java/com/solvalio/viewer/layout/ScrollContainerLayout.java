/*
 * Builds the view tree for the continuous modes: a LinearLayout of pages inside a PageScrollView
 * inside a wrapper added to the viewer view, all in the same light grey. The constructor must call
 * setupViews before creating the ViewLayout, because ContinuousLayout reads the container, scroll
 * view and wrapper through these getters in its own constructor. HORIZONTAL_CONTINUOUS gets a
 * HorizontalLayout with horizontal orientation; every other mode gets a VerticalLayout with
 * vertical orientation.
 */
package com.solvalio.viewer.layout;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvalio.viewer.QPDFViewerView.VIEW_MODE;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.pages.PageScrollView;

public class ScrollContainerLayout extends PageLayout {
	private PageScrollView scrollView;
	private LinearLayout pageContainer;
	private ScrollViewWrapper scrollWrapper;
	
	public ScrollContainerLayout(ViewHandler viewer, VIEW_MODE viewMode) {
		super(viewer, viewMode);
		setupViews();
		layout = createPageLayout();
		// The container's touch listener is set once the views exist, and the finished layout is
		// then registered in the viewer's list of layouts.
		pageContainer.setOnTouchListener(viewer.touchListener);
		viewer.viewLayouts.add(layout);
	}

	private ViewLayout createPageLayout() {
		// This check and the one in getOrientation must agree, so the container's direction
		// matches the layout's navigation.
		if (viewMode == VIEW_MODE.HORIZONTAL_CONTINUOUS) {
			return new HorizontalLayout(this);
		}
		else {
			return new VerticalLayout(this);
		}
	}

	private int getOrientation() {
		if (viewMode == VIEW_MODE.HORIZONTAL_CONTINUOUS) {
			return LinearLayout.HORIZONTAL;
		}
		else {
			return LinearLayout.VERTICAL;
		}
	}

	@Override
	protected void setupViews() {
		pageContainer = new LinearLayout(viewer.viewerView.getContext());
		pageContainer.setBackgroundColor(Color.rgb(238, 238, 238));
		pageContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		pageContainer.setOrientation(getOrientation());
		pageContainer.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		
		scrollView = new PageScrollView(viewer.viewerView.getContext());
		scrollView.setBackgroundColor(Color.rgb(238, 238, 238));
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		// Nesting is container in scroll view, scroll view in wrapper, wrapper in viewer view;
		// ContinuousLayout.clearDoc keeps the wrapper's first child and removes the rest.
		scrollView.addView(pageContainer);

		scrollWrapper = viewer.viewerView.initScrollViewWrapper();
		scrollWrapper.setBackgroundColor(Color.rgb(238, 238, 238));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// RelativeLayout params centre the wrapper in the viewer view, which lays it out as a
		// RelativeLayout child.
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		scrollWrapper.setLayoutParams(lp);
		scrollWrapper.addView(scrollView);
		
		viewer.viewerView.setBackgroundColor(Color.rgb(238, 238, 238));
		viewer.viewerView.addView(scrollWrapper);
		
		// The scroll view gets the viewer so it can call back into it.
		scrollView.setViewer(viewer);
	}
	
	public LinearLayout getPageContainer() {
		return pageContainer;
	}
	
	public PageScrollView getScrollView() {
		return scrollView;
	}
	
	public ScrollViewWrapper getScrollWrapper() {
		return scrollWrapper;
	}
}
