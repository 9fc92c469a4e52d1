/*
 * Holds the pages as one child, measured at full size and centred when smaller than this view, and
 * scrolls it through its own clamped scrollTo. The page touch listener sees each event first. If
 * the listener lets the event go, a move past the touch slop along an axis the child overflows is
 * intercepted. handleOnTouchEvent then turns the events into drags and, on release, a fling that
 * the OverScroller drives through computeScroll. During a pinch, dispatchDraw scales the drawn
 * pages about the pinch point without laying them out; validate lays them out again once their
 * size changes.
 */
package com.solvalio.viewer.views.pages;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.solvalio.viewer.layout.ViewHandler;

/**
 * Scrolls its one child, the pages, both ways: drags and flings, and the preview of a pinch zoom.
 * A drag over a page is taken from the page unless the TouchController keeps it (drawing, moving, zooming).
 */
public class PageScrollView extends FrameLayout {
	private ViewHandler viewer;
	private OverScroller scroller;
	private VelocityTracker velocity;
	private int touchSlop;
	/**
	 * Raw screen coordinates: down is where the gesture began, last is where the previous move
	 * left off.
	 */
	private float downX, downY, lastX, lastY;
	private boolean zooming = false;
	/**
	 * Pinch centre in this view's coordinates and the preview factor; zoomScale keeps its last
	 * value after stopZooming.
	 */
	private float zoomX, zoomY, zoomScale = 1;

	public PageScrollView(Context context) {
		super(context);
		scroller = new OverScroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public void setViewer(ViewHandler viewer) {
		this.viewer = viewer;
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// Unspecified specs let the pages measure to their full zoomed size rather than being
		// squeezed to fit.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutChild();
	}

	/**
	 * Centres the child where it is smaller than this view.
	 */
	private void layoutChild() {
		View child = getChildAt(0);
		if (child != null) {
			// Example: a child 600 wide in a view 1000 wide sits at left 200; a child wider than
			// the view sits at 0 and is reached by scrolling.
			int l = Math.max(0, (getWidth() - child.getMeasuredWidth()) / 2);
			int t = Math.max(0, (getHeight() - child.getMeasuredHeight()) / 2);
			child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
		}
	}

	/**
	 * Measures and lays out the pages again at once, after a zoom, and keeps the scroll within them.
	 */
	public void validate() {
		View child = getChildAt(0);
		if (child != null) {
			// measureChild ignores its specs, so zeros are enough.
			measureChild(child, 0, 0);
			layoutChild();
		}
		// Clamps the scroll again, since it may now lie past a child that shrank.
		scrollTo(getScrollX(), getScrollY());
		invalidate();
	}

	@Override
	public void scrollTo(int x, int y) {
		View child = getChildAt(0);
		if (child != null) {
			// Example: with the child's right edge at 2000 and a view 800 wide, x stays within 0
			// to 1200; if the child is narrower, the bound goes negative and max pins x to 0.
			x = Math.max(0, Math.min(x, child.getRight() - getWidth()));
			y = Math.max(0, Math.min(y, child.getBottom() - getHeight()));
		}
		super.scrollTo(x, y);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (viewer != null && viewer.getDocument() != null) {
			viewer.getCurrentLayout().updatePageNumber();
		}
	}

	public void stopScroll() {
		scroller.forceFinished(true);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (viewer == null || viewer.getPageTouchListener().dontIntercept(ev, this)) {
			return false;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			downY = ev.getRawY();
			// The down goes to the drag handler at once, because after a later move is
			// intercepted, onTouchEvent only sees the moves that follow.
			handleOnTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			View child = getChildAt(0);
			boolean canScrollX = child != null && child.getWidth() > getWidth();
			boolean canScrollY = child != null && child.getHeight() > getHeight();
			// Taken only along an axis the child overflows and only past the slop from the down
			// point, so taps still reach the pages.
			return (canScrollX && Math.abs(ev.getRawX() - downX) > touchSlop) || (canScrollY && Math.abs(ev.getRawY() - downY) > touchSlop);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		handleOnTouchEvent(ev);
		return true;
	}

	/**
	 * Drags and flings the pages by these events, from whichever view they came.
	 */
	public void handleOnTouchEvent(MotionEvent ev) {
		if (velocity == null) {
			velocity = VelocityTracker.obtain();
		}
		// The tracker gets a copy placed at raw screen coordinates, so events passed in from other
		// views are measured alike.
		MotionEvent raw = MotionEvent.obtain(ev);
		raw.setLocation(ev.getRawX(), ev.getRawY());
		velocity.addMovement(raw);
		raw.recycle();

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			stopScroll();
			lastX = ev.getRawX();
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Scrolls against the finger: a finger moving 30 pixels left scrolls the content 30 to
			// the right.
			scrollBy(Math.round(lastX - ev.getRawX()), Math.round(lastY - ev.getRawY()));
			lastX = ev.getRawX();
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// Pixels per second, negated because the scroll runs against the finger.
			velocity.computeCurrentVelocity(1000);
			View child = getChildAt(0);
			if (child != null) {
				scroller.fling(getScrollX(), getScrollY(), -(int) velocity.getXVelocity(), -(int) velocity.getYVelocity(),
						0, Math.max(0, child.getRight() - getWidth()), 0, Math.max(0, child.getBottom() - getHeight()));
				postInvalidate();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			// UP falls through to here, so the tracker is freed at the end of every gesture and
			// obtained anew at the next event.
			velocity.recycle();
			velocity = null;
			break;
		}
	}

	/**
	 * Starts the preview of a pinch zoom around this point of the view.
	 */
	public void startZooming(float x, float y) {
		zooming = true;
		zoomX = x;
		zoomY = y;
	}

	public void setZoomingScale(float scale) {
		zoomScale = scale;
		invalidate();
	}

	public float getZoomingScale() {
		return zoomScale;
	}

	public void stopZooming() {
		zooming = false;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (zooming) {
			int rc = canvas.save();
			// The pivot adds the scroll because the canvas here is in scrolled content
			// coordinates.
			canvas.scale(zoomScale, zoomScale, getScrollX() + zoomX, getScrollY() + zoomY);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(rc);
		} else {
			super.dispatchDraw(canvas);
		}
	}
}
