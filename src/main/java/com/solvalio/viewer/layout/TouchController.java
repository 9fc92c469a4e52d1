/*
 * Receives raw touches on page views and layout containers through onTouch and splits them by
 * action into down, pointer-down, move and up handlers. Unless the controller is inactive, each
 * event is then fed to a GestureDetector, whose tap, double-tap and long-press callbacks are first
 * passed to an optional external listener and then acted on. State that lives across calls links
 * these handlers: the target set on press, the zoom mode, the drawing tool, the swipe start x and
 * a pending selection clear. The press handler must therefore run first in each gesture. Touches
 * end up drawing with a tool, dragging a selected movable annotation, pinch zooming, swiping
 * horizontally, or hit-testing annotations, with form-widget actions run off the UI thread.
 */
package com.solvalio.viewer.layout;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.android.pdf.annotations.markup.FormWidget;
import com.solvalio.android.pdf.annotations.markup.TextAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.notes.host.DocumentHost;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.notes.views.annotcomps.editors.WidgetComponent;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.listeners.OnGestureListenerExt;
import com.solvalio.viewer.render.MotionEventWrapper;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;
import com.solvalio.viewer.views.pages.PageScrollView;

import java.util.List;
import java.util.Vector;

public class TouchController implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnTouchListener {
	/**
	 * Horizontal pixel distance between press and release that a tracked touch must exceed to
	 * count as a swipe.
	 */
	static final int MIN_DISTANCE = 100;
	/**
	 * NORMAL lets the scroll view take main-view touches. ZOOM is entered when two fingers go down
	 * more than 10 px apart. IGNORE is set when a pinch ends, so later moves are not intercepted
	 * until a press on a page or container restores NORMAL.
	 */
	protected static final int NORMAL = 0;
	protected static final int ZOOM = 1;
	protected static final int IGNORE = 2;

	protected int m_Mode;
	protected View m_ZoomView;
	/**
	 * Finger distance at pinch start; moveZoom divides the current distance by it.
	 */
	protected float m_StartDistance;

	protected ViewHandler m_Handler;

	protected GestureDetector m_GestureScanner;
	/**
	 * m_MidP is the pinch midpoint in the zoomed view's coordinates, and m_ScreenP is the same
	 * point on screen; finishZoom uses both to scroll so that point stays under the fingers.
	 */
	protected PointF m_MidP, m_ScreenP;
	protected boolean m_IsTwoFingerTap;
	protected View m_LastTouchedView = null;
	/**
	 * When true, a confirmed single tap does not toggle the toolbar.
	 */
	protected boolean m_DontShowHideToolbar = false;
	private OnGestureListenerExt gestureListener;
	
	/**
	 * Set when a press on a page lands on an annotation other than the selected one; the first
	 * move then clears the selection, while a release only drops the flag.
	 */
	private boolean selectionPending = false;
	private AnnotDrawingTool drawingTool = null;
	
	private float pressX = 0;
	private boolean swipeTracking = false;
	private boolean enabled = true;

	View mView;
	
	public TouchController(ViewHandler handler) {
		m_Mode = NORMAL;
		m_MidP = new PointF();
		m_ScreenP = new PointF();
		m_ZoomView = null;
		m_Handler = handler;

		// The controller is its own gesture and double-tap listener, so events forwarded from
		// onTouch come back through the on* callbacks below.
		m_GestureScanner = new GestureDetector(this);
		m_GestureScanner.setOnDoubleTapListener(this);
	}

	/**
	 * Acts only on form widgets. Their mouse-up and mouse-exited actions run in a background task,
	 * and then, on the UI thread, the remaining actions run through runAnnotActions.
	 */
	private void performActionsAsync(final AnnotationImpl annotation) {
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			protected Object doInBackground(Object... params) {
				FormWidget fw = (FormWidget) annotation;
				
				fw.runMouseUpActions(false, false);
				fw.runMouseExitedActions(false, false);

				return null;
			}

			protected void onPostExecute(Object result) {
				runAnnotActions(annotation);
			}
		};

		if (annotation instanceof FormWidget) {
			task.execute();
		}
	}
	
	private void updateWidgetInBackground(final FormWidget widget) {
		
		// A new thread per press runs the widget's enter, down and focus actions, so the UI thread
		// is not held up.
		new Thread(new Runnable() {
			
			public void run() {
				widget.runMouseEnteredActions(false, false);
				widget.runMouseDownActions(false, false);
				widget.runFocusActions();
			}
			
		}).start();
	}

	/**
	 * Uses the annotation's own actions for its page, falling back to the trigger mouse-up actions
	 * only when those are null. PDF errors become a toast instead of propagating.
	 */
	private void runAnnotActions(AnnotationImpl annotation) {
		try {
			List<Action> acts = annotation.getActions(annotation.getPage());
			if (acts == null && annotation.getTriggerActions() != null) {
				acts = annotation.getTriggerActions().getMouseUpActions();
			}

			if (acts != null) {
				if (annotation instanceof FormWidget) {
					// a widget's scripts ran with its mouse-up actions
					Vector<Action> others = new Vector<Action>();
					for (Action action : acts) {
						if (!(action instanceof JSAction)) {
							others.add(action);
						}
					}
					acts = others;
				}
				m_Handler.getViewer().handleActions(acts);
			}

		} catch (PDFException pdfe) {
			ViewerUtils.showErrorToast(m_Handler.getContext(), pdfe);
		}
	}

	/**
	 * Picks the gesture's target, stored in m_LastTouchedView, in this priority: a drawing tool
	 * already bound to a page, a drawing tool not yet started, a plain layout container, then a
	 * page view. On a page view it tries the selected component, then an annotation, and else
	 * takes the page itself.
	 */
	protected void actionDown(View view, MotionEvent event) {
		
		FormWidget currentWidget = null;
		
		// Read before the branches reassign the target, so the previously touched widget can be
		// blurred at the end.
		if (m_LastTouchedView instanceof WidgetComponent) {
			currentWidget = ((WidgetComponent) m_LastTouchedView).getWidget();
		}
		
		mView = view;
		
		//check if we've selected a drawing tool
		if (drawingTool != null && drawingTool.getPageView() != null) {
			if (view instanceof PDFPageView) {
				// An ink tool stops when the press lands on a different page; other tools receive
				// the press on any page view.
				if (drawingTool instanceof InkDrawingTool && drawingTool.getPageView() != view) {
					((InkDrawingTool) drawingTool).stopTool();
				} else {
					drawingTool.pressed(event);
					m_LastTouchedView = drawingTool;
				}
			} else {
				// A press outside page views stops an ink tool; other tools ignore it.
				if (drawingTool instanceof InkDrawingTool) {
					((InkDrawingTool)drawingTool).stopTool();
				}
			}
		//if the drawing tool has yet to start drawing on a page
		} else if (drawingTool != null && view instanceof PDFPageView) {
			m_Handler.getViewer().clearAnnotationSelection();
            
			// The tool is bound to this page and its view is added to the scroll wrapper; once the
			// tool reports a page view, later presses take the first branch.
			drawingTool.startDrawing(new PointF(event.getX(), event.getY()), (PDFPageView)view);
           	m_Handler.getCurrentLayout().getCurrScrollWrapper().addView(drawingTool);
			
			// The press belongs to drawing, so the confirmed tap that may follow must not toggle
			// the toolbar.
			m_DontShowHideToolbar = true;
			m_LastTouchedView = null;
		} else if (view instanceof FrameLayout || view instanceof LinearLayout || view instanceof RelativeLayout) {
			m_LastTouchedView = view;
			m_Mode = NORMAL;
		} else { //if we didn't touch the empty view, then try and find the closest child
		
			//if we have touched a PageView
			if (view instanceof PDFPageView) {
				
				m_DontShowHideToolbar = false; 
				m_Mode = NORMAL;
				m_LastTouchedView = null;
				
				// A press inside the current selection's box targets that component before any
				// annotation lookup.
				AnnotComponent ac = annotCompAtLocation((PDFPageView)view, event.getX(), event.getY());
				if (ac != null) {
					m_LastTouchedView = ac;
					
					if (ac instanceof WidgetComponent) {
						updateWidgetInBackground(((WidgetComponent) ac).getWidget());
					}
					
				}
				
				if (m_LastTouchedView == null) {
					m_LastTouchedView = view;
				
					//no component was hit, look for an annotation on the page
					Annotation a = annotAtLocation(((PDFPageView)m_LastTouchedView).getPage(), event.getX(), event.getY());
					if (a == null) {
						// The value returned by clearing the selection becomes the
						// toolbar-suppress flag for the coming tap.
						m_DontShowHideToolbar = m_Handler.getViewer().clearAnnotationSelection();
					} else {
						//another annotation is selected; clear the selection if the touch moves
						Vector selComps = m_Handler.getViewer().getSelectedAnnotation();
						if (selComps.size() > 0 && ((AnnotComponent) selComps.get(0)).getAnnot() != a) {
							selectionPending  = true; 
						}
						
						if (a instanceof FormWidget) {
							updateWidgetInBackground((FormWidget)a);
						}
					}
				}
				
				//we have clicked on annotations, manually forward the pressed
				//if it is movable, otherwise track a possible swipe
				if (m_LastTouchedView instanceof AnnotComponentMovable) {
					((AnnotComponentMovable)m_LastTouchedView).pressed(event);
				} else {
					// Only presses on a page that do not go to a movable component can become
					// swipes; actionUp compares this x with the release x.
					swipeTracking = true;
					pressX = event.getX();
				}
				
			} else if (view instanceof WidgetComponent) {
				updateWidgetInBackground(((WidgetComponent)view).getWidget());
			}
		}
		
		// The previous widget is blurred only when the new target is not the same widget, so
		// pressing it again keeps its focus.
		if (currentWidget != null && !(m_LastTouchedView instanceof WidgetComponent && currentWidget.equals(((WidgetComponent) m_LastTouchedView).getWidget()))) {
			currentWidget.runBlurActions();
		}
		
	}

	/**
	 * Handles a move in this order: drawing-tool drag, drag of the first selected component if it
	 * is movable, then pinch zoom. Returns true when one of these took the move.
	 */
	protected boolean actionMove(View view, MotionEvent event) {
		boolean rv = false;
		
		if (selectionPending) {
			m_Handler.getViewer().clearAnnotationSelection();
			selectionPending = false;
		}
		
		if (drawingTool != null && drawingTool.getPageView() != null) {
			drawingTool.dragged(event);
		} else if (m_Handler.getAnnotSelection().getComponents().size() > 0) {
			AnnotComponent ac = m_Handler.getAnnotSelection().getComponents().get(0);
			if (ac instanceof AnnotComponentMovable) ((AnnotComponentMovable)ac).dragged(event);
		} else if (m_Mode == ZOOM) {
			moveZoom(event);
		} else {
			//nothing to do
			return rv;
		}

		return true;
	}

	protected void actionPointerDown(View view, MotionEvent event) {
		//if we have a drawing tool, we ignore the gesture
		if (drawingTool == null) {
			if (view instanceof PDFPageView || view instanceof LinearLayout || view instanceof FrameLayout) {
				// a pinch moves the fingers: their release is no swipe
				swipeTracking = false;
				// startZoom switches to ZOOM only if the fingers are more than 10 px apart.
				startZoom(view, event);
			}
		}
	}

	/**
	 * Also runs for ACTION_POINTER_UP, so lifting any one finger reaches here.
	 */
	protected void actionUp(View view, MotionEvent event) {
		selectionPending = false;
		
		if (drawingTool != null && drawingTool.getPageView() != null) {
			drawingTool.released(event);
		}

		if (m_LastTouchedView instanceof AnnotComponentMovable) {
			((AnnotComponentMovable)m_LastTouchedView).released(event);
		}

		// Because a finger lifted mid-pinch arrives here, lifting the first finger of a pinch
		// already ends the zoom and sets IGNORE.
		if (m_Mode == ZOOM) {
			finishZoom();
		}
		
		//check if we had a swipe while coming from the view
		if (swipeTracking) {
			// Press at 300 and release at 450 gives -150: its size exceeds 100 and it is negative,
			// so it is a left-to-right swipe. A release at 250 gives 50, which is too short.
			float deltaX = pressX - event.getX();
			if (Math.abs(deltaX) > MIN_DISTANCE) {
				// Left to Right swipe action
				if (deltaX < 0) {
					m_Handler.getViewer().onLeftToRightSwipe();
				}
				// Right to left swipe action
				if (deltaX > 0) {
					m_Handler.getViewer().onRightToLeftSwipe();
				}
			}
		}
		swipeTracking = false;
		
		if (view instanceof PDFPageView) {
			// A release over an annotation hands it to performActionsAsync, which acts only on
			// form widgets.
			AnnotationImpl annot = (AnnotationImpl) annotAtLocation(((PDFPageView)view).getPage(), event.getX(), event.getY());
			if (annot != null) {
				performActionsAsync(annot);
			}
		}
	}

	/**
	 * Scales the view point by the touch scale, converts it to page space and asks the page for an
	 * annotation there. If none is found, it returns the first text annotation whose rectangle,
	 * inflated by 5, contains the unscaled x and y. Returns null when nothing is hit or after a
	 * PDF error is shown.
	 */
	protected Annotation annotAtLocation(PDFPage page, float x, float y) {
		
		//Hit-test the page's annotations, then text annotations with an enlarged area
		try {
			float scale = m_Handler.getTouchScale();
			
			// With touch scale 2, a touch at (100, 50) becomes (200, 100) before page conversion.
			PointF sp = new PointF(x * scale, y * scale);
			PointF pp = page.convPoint(sp.x, sp.y);
			Annotation annot = page.annotationAt(pp.x, pp.y);

			if (annot != null) return annot;

			for (Annotation an : page.getAnnotations()) {
				if (an instanceof TextAnnotation) {
					RectF rc = new RectF(an.getRectangle());
					ViewerUtils.inflatePageRect(rc, page, m_Handler.getViewer(), 5);
					if (rc.contains(x, y)) {
						return an;
					}
				}
			}

		} catch (PDFException pdfe) {
			ViewerUtils.showErrorToast(m_Handler.getContext(), pdfe);
		}

		return null;
	}

	/**
	 * Hit-tests only the first selected component, and only when it sits on this page view.
	 */
	protected AnnotComponent annotCompAtLocation(PDFPageView view, float x, float y) {
		
		if (m_Handler.getAnnotSelection().getComponents().size() > 0) {
			AnnotComponent ac = m_Handler.getAnnotSelection().getComponents().get(0);

			if (ac.getPageView() == view) {
				
				RectF rc = ac.getScreenLocation();
				// Outside vertical continuous mode the box is shifted left by the page view's left
				// edge: with the view at left 800, a box starting at 850 starts at 50.
				if (m_Handler.getViewMode() != QPDFViewerView.VIEW_MODE.VERTICAL_CONTINUOUS) {
					rc.offset(-view.getLeft(), 0);
				}
				
				if (rc.contains((int)x, (int)y)) {
					return ac;
				}
			}
		}
	
		return null;
	}
	
	public void clearDrawingTool() {
		if (drawingTool instanceof InkDrawingTool) {
			((InkDrawingTool) drawingTool).stopTool();
		}
		
		drawingTool = null;
	}

	protected float distance(MotionEventWrapper event) {
		float x = event.getXAt(0) - event.getXAt(1);
		float y = event.getYAt(0) - event.getYAt(1);
		// Straight-line distance between the first two pointers: points (0,0) and (30,40) give 50.
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * True for every event while a drawing tool is set. For plain move events it is also true when
	 * the first selected component is movable, or when the mode is ZOOM or IGNORE.
	 */
	public boolean dontIntercept(MotionEvent event, View forView) {
		if (drawingTool != null) {
			return true;
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			//if we have an annotation selected, we should call the onTouch event
			if (m_Handler.getAnnotSelection().getComponents().size() > 0) {
				if (m_Handler.getAnnotSelection().getComponents().get(0) instanceof AnnotComponentMovable) {
					return true;
				}
			}

			if (m_Mode == ZOOM || m_Mode == IGNORE) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Ends a pinch: the live zoom factor times the current scale gives the new scale, clamped to
	 * the layout's limits. With scale 1.0, factor 2.5 and maximum 2.0, the new scale becomes 2.0
	 * and the factor 2.0. A factor of exactly 1 leaves scale and scroll unchanged.
	 */
	protected void finishZoom() {
		m_Mode = IGNORE;
		
		m_Handler.getCurrentLayout().getCurrScrollView().stopZooming();
		float realZoomScale = m_Handler.getCurrentLayout().getCurrScrollView().getZoomingScale();
		float z = realZoomScale * m_Handler.getScale();

		if (z < m_Handler.getCurrentLayout().getMinimumScale()) {
			z = m_Handler.getCurrentLayout().getMinimumScale();
		}

		if (z > m_Handler.getCurrentLayout().getMaximumScale()) {
			z = m_Handler.getCurrentLayout().getMaximumScale();
			realZoomScale = z / m_Handler.getScale();
		}

		if (realZoomScale != 1) {
			m_Handler.setScale(z, null);
			m_Handler.getCurrentLayout().validate();

			int sx, sy;

			if (m_Handler.getViewMode() == QPDFViewerView.VIEW_MODE.HORIZONTAL_SINGLE) {
				//In HORIZONTAL_SINGLE, our PageView is NOT a child of our PageScrollWrapper
				sx = Math.round(m_MidP.x * realZoomScale - m_ScreenP.x);
				sy = Math.round(m_MidP.y * realZoomScale - m_ScreenP.y);
			} else {
				// Here the zoomed view sits inside the scroll wrapper, so its offset is added and
				// the wrapper's offset subtracted.
				sx = Math.round(-m_Handler.getCurrentLayout().getCurrScrollWrapper().getLeft() + m_ZoomView.getLeft() + m_MidP.x * realZoomScale - m_ScreenP.x);
				sy = Math.round(-m_Handler.getCurrentLayout().getCurrScrollWrapper().getTop() + m_ZoomView.getTop() + realZoomScale * m_MidP.y - m_ScreenP.y);
			}
			m_Handler.getCurrentLayout().getCurrScrollView().scrollTo(sx, sy);
		}
		
		m_ZoomView = null;
	}

	
	public AnnotDrawingTool getCurrentDrawingTool() {
		return drawingTool;
	}
	
	public View getLastTouchedView() {
		return m_LastTouchedView;
	}

	public boolean isActive() {
		return enabled;
	}

	/**
	 * The ratio of the current to the starting finger distance becomes the live zoom factor, e.g.
	 * 150 over 100 gives 1.5; distances of 10 px or less are skipped.
	 */
	protected void moveZoom(MotionEvent event) {
		//need to zoom in or zoom out
		MotionEventWrapper evw = MotionEventWrapper.fromEvent(event);
		float newDist = distance(evw);

		if (newDist > 10f) {
			float scale = newDist / m_StartDistance;
			zoomTo(scale);
		}
	}
	
	/**
	 * A double tap goes to the drawing tool, else to a touched component, else it zooms at the tap
	 * point on a container or page.
	 */
	public boolean onDoubleTap(MotionEvent e) {
		if (gestureListener != null) gestureListener.onDoubleTap(e);
		// the zoom moves the page under the finger: its release is no swipe
		swipeTracking = false;
		
		if (drawingTool != null) {
			drawingTool.doubleTap(e);
		} else if (m_LastTouchedView instanceof AnnotComponent) {
			((AnnotComponent)m_LastTouchedView).doubleTap(e);
		} else if (m_LastTouchedView instanceof LinearLayout || m_LastTouchedView instanceof PDFPageView) {
			PageScrollView scrollView = m_Handler.getCurrentLayout().getCurrScrollView();
			// The tap is moved into the visible scroll area: x 100 on a view at left 20 with
			// scroll x 0 gives 120.
			PointF midP = new PointF(e.getX() + m_LastTouchedView.getLeft() - scrollView.getScrollX(), 
					e.getY() + m_LastTouchedView.getTop() - scrollView.getScrollY());
			zoom(midP);
		}
		return true;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		if (gestureListener != null) gestureListener.onDoubleTapEvent(e);
		
		return true;
	}

	public boolean onDown(MotionEvent e) {
		if (gestureListener != null) gestureListener.onDown(e);
		
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (gestureListener != null) gestureListener.onFling(e1, e2, velocityX, velocityY);
		
		return true;
	}

	/**
	 * On a hideable component, a long press opens the context dialog. On a page, it selects the
	 * annotation under the finger, then taps widgets and links and presses other components.
	 */
	public void onLongPress(MotionEvent e) {
		if (gestureListener != null) gestureListener.onLongPress(e);
		
		if (drawingTool == null) {
			if (m_LastTouchedView instanceof AnnotComponentHideable) {
				DocumentHost documentHost = (DocumentHost)m_Handler.getViewer();
				Dialog pop = documentHost.initAnnotContextDialog((AnnotComponent) m_LastTouchedView); 
				if (pop != null) {
					pop.show();
				}
			} else if (m_LastTouchedView instanceof PDFPageView) {
				/*
				 * If we long press on a page view, check our annotations
				 */
				Annotation annot = annotAtLocation(((PDFPageView)m_LastTouchedView).getPage(), e.getX(), e.getY());
				if (annot != null) {
					// The selected component replaces the page as target, so later taps reach it.
					m_LastTouchedView = m_Handler.getViewer().selectAnnotation((AnnotationImpl) annot, ((PDFPageView)m_LastTouchedView).getPage().getPageIndex());
					
					if (m_LastTouchedView instanceof WidgetComponent || m_LastTouchedView instanceof LinkComponent) {
						((AnnotComponent) m_LastTouchedView).singleTap(e);
					} else if (m_LastTouchedView instanceof AnnotComponent) {
						((AnnotComponent) m_LastTouchedView).pressed(e);
					}
				}
			}
		}
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (gestureListener != null) gestureListener.onScroll(e1, e2, distanceX, distanceY);
		
		return true;
	}

	public void onShowPress(MotionEvent e) {
		if (gestureListener != null) gestureListener.onShowPress(e);
	}

	/**
	 * After the tap is handled, the toolbar toggles unless an earlier step set the suppress flag.
	 */
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (gestureListener != null) gestureListener.onSingleTapConfirmed(e);
		
		//a tap on an annotation is handled by it; otherwise we show/hide our toolbar
		if (m_LastTouchedView instanceof AnnotComponent) {
			((AnnotComponent) m_LastTouchedView).singleTap(e);
			m_DontShowHideToolbar = true;
		} else if (m_LastTouchedView instanceof PDFPageView) {
			Annotation annot = annotAtLocation(((PDFPageView)m_LastTouchedView).getPage(), e.getX(), e.getY());
			if (annot != null) {
				selectAnnot(annot, e);
			}			
		}

		if (!m_DontShowHideToolbar) {
			showHide();
		}
		
		return true;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		if (gestureListener != null) gestureListener.onSingleTapUp(e);
		
		return true;
	}

	/**
	 * Returns the gesture detector's result. While inactive it consumes every event without
	 * processing it.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		boolean rv = true;

		//if this viewer is currently inactive, we just return and ignore all events
		if (!enabled) {
			return rv;
		}

		// Masking strips the pointer index, so extra fingers reach the pointer cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			actionDown(view, event);
			
			rv = !(event.getPointerCount() > 1);
			m_IsTwoFingerTap = !rv;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			actionPointerDown(view, event);
			
			rv = !(event.getPointerCount() > 1);
			m_IsTwoFingerTap = !rv;
			break;
		case MotionEvent.ACTION_MOVE:
			actionMove(view, event);
			break;
		case MotionEvent.ACTION_POINTER_UP: // a finger goes up
		case MotionEvent.ACTION_UP: // all fingers go up
			actionUp(view, event);
			break;
		}

		// Main-view touches go to the scroll view only in NORMAL mode, so pinches and the IGNORE
		// state after them do not scroll.
		if (view == m_Handler.getMainView() && m_Mode == NORMAL) {			
			PageScrollView scrollView = m_Handler.getCurrentLayout().getCurrScrollView();
			
			if (scrollView != null) {
				scrollView.handleOnTouchEvent(event);
			}
		}

		//forward it to the gesture detector
		rv = m_GestureScanner.onTouchEvent(event);
		
		return rv;
	}

	/**
	 * Expects the current target to be a page view, as in its only caller. Widgets get the tap
	 * themselves, other annotations run their actions, and the toolbar toggle is suppressed in
	 * every case.
	 */
	protected void selectAnnot(Annotation annot, MotionEvent event) {

		m_LastTouchedView = m_Handler.getViewer().selectAnnotation((AnnotationImpl) annot, ((PDFPageView)m_LastTouchedView).getPage().getPageIndex());
		
		if (m_LastTouchedView != null) {
			//form widgets handle the tap themselves
			if (! (annot instanceof FormWidget)) {
				runAnnotActions((AnnotationImpl) annot);
			} else {
				((AnnotComponent) m_LastTouchedView).singleTap(event);
			}
		}
		
		m_DontShowHideToolbar = true;
	}
	

	public void setActive(boolean active) {
		enabled = active;
	}

	public void setDrawingTool(final AnnotDrawingTool t) {
		drawingTool = t;
	}
	
	public void setOnGestureListener(OnGestureListenerExt listener) {
		this.gestureListener = listener;
	}
	
	protected void showHide() {
		m_Handler.getViewer().showHideToolbar();
	}

	/**
	 * Clears the selection and measures the finger spread; above 10 px it enters ZOOM and records
	 * the view and midpoint. Below the fit scale, x is forced to the wrapper's center, and a touch
	 * on the main view picks the first page whose bottom lies below the touch in content space.
	 */
	protected void startZoom(View view, MotionEvent event) {
		
		m_Handler.getViewer().clearAnnotationSelection();

		MotionEventWrapper evw = MotionEventWrapper.fromEvent(event);
		m_StartDistance  = distance(evw);
		
		if (m_StartDistance > 10f) {
			m_Mode = ZOOM;
			
			float x1 = evw.getXAt(1);
			float x0 = evw.getXAt(0);

			float y1 = evw.getYAt(1);
			float y0 = evw.getYAt(0);

			this.m_ZoomView = view;
			PageScrollView scrollView = m_Handler.getCurrentLayout().getCurrScrollView();

			//below the fit scale, zoom around the horizontal center
			if (m_Handler.getScale() < m_Handler.getFitScale()) {
				x0 = x1 = m_Handler.getCurrentLayout().getCurrScrollWrapper().getWidth() / 2;

				//if the touch started on the main view, find the page under the fingers
				if (m_LastTouchedView == m_Handler.getMainView()) {
					for (int i = 0; i < m_Handler.getCurrentLayout().getPageCount(); ++i) {
						float ym = scrollView.getScrollY() + y0;
						PDFPageView pv = m_Handler.getCurrentLayout().getPageView(i);
						
						if (pv.getBottom() > ym) {
							this.m_ZoomView = pv;
							break;
						}
					}

					//transform in page coords
					y0 = scrollView.getScrollY() + y0 - this.m_ZoomView.getTop();
					y1 = scrollView.getScrollY() + y1 - this.m_ZoomView.getTop();
				}
			}

			m_MidP.x = (x0 + x1) / 2;
			m_MidP.y = (y0 + y1) / 2;
			m_StartDistance = distance(evw);

			// Screen point is the midpoint plus the view's offset minus the scroll offset; the
			// live zoom then starts at factor 1.
			m_ScreenP.x = m_MidP.x + view.getLeft() - scrollView.getScrollX();
			m_ScreenP.y = m_MidP.y + this.m_ZoomView.getTop() - scrollView.getScrollY();
			
			scrollView.startZooming(m_ScreenP.x, m_ScreenP.y);
			scrollView.setZoomingScale(1f);
		}
	}

	protected void zoom(PointF midP) {
		m_Handler.zoomAt(midP);
	}
	
	protected void zoomTo(float scale) {
		m_Handler.getCurrentLayout().getCurrScrollView().setZoomingScale(scale);
	}
}
