/*
 * Base for objects that build the view tree for one viewing mode and own the ViewLayout working on
 * it; subclasses build views in setupViews and assign layout, which getCurrentPage forwards to.
 */
package com.solvalio.viewer.layout;

import com.solvalio.viewer.QPDFViewerView.VIEW_MODE;

public abstract class PageLayout {
	VIEW_MODE viewMode;
	ViewLayout layout;
	ViewHandler viewer;
	
	public PageLayout(ViewHandler viewer, VIEW_MODE viewMode) {
		this.viewer = viewer;
		this.viewMode = viewMode;
	}

	public int getCurrentPage() {
		return layout.getCurrentPage();
	}

	protected abstract void setupViews();

	public VIEW_MODE getViewMode() {
		return viewMode;
	}
	
	public ViewLayout getLayout() {
		return layout;
	}
}
