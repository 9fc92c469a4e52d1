/*
 * Builds a paging host for document pages and adds it to the viewer's host view, then pairs it
 * with a single-page layout that it registers in the viewer's layout list. Page swipes are gated
 * by the pager's touch interception: while a document is loaded, swipes are withheld if touch is
 * locked, a selected annotation is touched or dragged, or a tool is active.
 */
package com.solvalio.viewer.layout;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

public class PagerViewController extends PageLayout {

	private ViewPager pager;
	
	public PagerViewController(ViewHandler viewer, QPDFViewerView.VIEW_MODE mode) {
		super(viewer, mode);
		
		// The pager is created and attached to the host view before the layout is built and
		// registered.
		setupViews();
		
		layout = new SinglePageLayout(this);
		this.viewer.layouts.add(layout);		
	}

	@Override
	protected void setupViews() {
		//init the pager
		pager = new InterceptingPager(viewer.hostView.getContext());
		pager.setBackgroundColor(Color.rgb(238, 238, 238));
		pager.setAlwaysDrawnWithCacheEnabled(false); 
		pager.setAnimationCacheEnabled(false);
		pager.setPageMargin(ViewerUtils.dpToPixels(3, viewer.hostView.getContext()));
		
		viewer.hostView.setBackgroundColor(Color.rgb(238, 238, 238));
		viewer.hostView.addView(pager);
	}

	public ViewPager getPager() {
		return pager;
	}
	
	class InterceptingPager extends ViewPager {

		public InterceptingPager(Context context) {
			super(context);
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			boolean intercept = false;
			boolean blocked = false;
			
			if (viewer.getDocument() != null) {
				boolean touchedAnnotSel = false;
				
				Vector<AnnotComponent> selAnnots = viewer.hostView.getSelectedAnnotation();
				// With an annotation selected, a touch inside its screen box counts as touching
				// the selection. Any move event counts too, even outside the box, so a drag that
				// leaves the box still blocks paging.
				if (selAnnots.size() > 0) {
					if (selAnnots.get(0).getScreenLocation().contains((int) ev.getX(), (int) ev.getY())) {
						touchedAnnotSel = true;
					} else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
						touchedAnnotSel = true;
					}
				}
				
				touchedAnnotSel = viewer.isTouchLocked() || touchedAnnotSel;
				
				blocked = touchedAnnotSel || viewer.getActiveTool() != null;
			}
			
			//paging only when nothing else handles the touch
			if (!blocked) {
				// Exceptions from the base interception are swallowed, and the touch is then
				// treated as not intercepted.
				try {
					intercept = super.onInterceptTouchEvent(ev);
				} catch (Exception e) {
				}
			}
			
			return intercept;
		}

	}

}
