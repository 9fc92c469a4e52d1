package com.solvalio.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.text.InputType;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.annotations.markup.Annotation2;
import com.solvalio.android.pdf.annotations.markup.LinkAnnotation;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.viewer.layout.DocumentLoadTask;
import com.solvalio.viewer.layout.ViewHandler;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;
import com.solvalio.viewer.views.scroll.PageScrollView;

import java.util.List;
import java.util.Vector;

/**
 * The PDF viewer: shows a document's pages in one of three modes, with a toolbar to open, page through and zoom.
 * The work is done by its ViewHandler.
 */
public class QPDFViewerView extends RelativeLayout {
	public enum VIEW_MODE {
		VERTICAL_CONTINUOUS, HORIZONTAL_CONTINUOUS, HORIZONTAL_SINGLE
	}

	private static final float ZOOM_STEP = 1.5f;

	private Activity activity;
	protected ViewHandler handler;

	public QPDFViewerView(Context context) {
		super(context);
		handler = new ViewHandler(this);
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public ViewHandler getViewHandler() {
		return handler;
	}

	public float getCurrentScale() {
		return handler.getScale();
	}

	public Toolbar getToolbar() {
		return handler.getToolbarController().getToolbar();
	}

	public boolean isNotesEnabled() {
		return false;
	}

	/**
	 * Loads a document from a file path (String) or an InputStream, with a progress dialog, and shows its first page.
	 */
	public void loadDocument(Object pathOrStream) {
		new DocumentLoadTask(handler).execute(pathOrStream);
	}

	public void setViewMode(VIEW_MODE mode) {
		handler.setViewMode(mode);
	}

	public void setToolbarLocation(Location location) {
		handler.getToolbarController().setToolbarLocation(location);
	}

	public ScrollViewWrapper initScrollViewWrapper() {
		return new ScrollViewWrapper(getContext());
	}

	/**
	 * The component that shows a selected annotation: the viewer alone has one for links.
	 */
	public AnnotComponent initAnnotComponent(Annotation2 annot, PDFPageView pageView) {
		return annot instanceof LinkAnnotation ? new LinkComponent(annot, pageView) : null;
	}

	public Vector<AnnotComponent> getSelectedAnnotation() {
		return handler.getAnnotSelection().getComponents();
	}

	public boolean clearAnnotationSelection() {
		return handler.getAnnotSelection().clearComponents();
	}

	public AnnotComponent selectAnnotation(Annotation2 annot, int pageIdx) {
		return handler.getAnnotSelection().getOrCreateComponent(annot, handler.getCurrentLayout().getPageView(pageIdx));
	}

	/**
	 * Runs the actions of a link or an annotation; the annotations' issue gives them their work.
	 */
	public void handleActions(List<Action> actions) {
	}

	public void onLeftToRightSwipe() {
		handler.getToolbarController().prevPage();
	}

	public void onRightToLeftSwipe() {
		handler.getToolbarController().nextPage();
	}

	public void showHideToolbar() {
		handler.getToolbarController().showHideToolbar();
	}

	public void showHideSearch() {
		handler.getToolbarController().showHideSearch();
	}

	public void zoomIn(PointF center) {
		handler.setScale(handler.getScale() * ZOOM_STEP, center != null ? center : viewCenter());
	}

	public void zoomOut(PointF center) {
		handler.setScale(handler.getScale() / ZOOM_STEP, center != null ? center : viewCenter());
	}

	private PointF viewCenter() {
		PageScrollView scrollView = handler.getCurrentLayout().getCurrScrollView();
		return scrollView == null ? null : new PointF(scrollView.getWidth() / 2f, scrollView.getHeight() / 2f);
	}

	/**
	 * Asks for the path of a PDF file and opens it.
	 */
	public void open() {
		final EditText path = new EditText(getContext());
		path.setSingleLine(true);
		new AlertDialog.Builder(getContext()).setTitle(ResourceStrings.getString("openfile")).setView(path)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadDocument(path.getText().toString().trim());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Asks for a page number and goes to that page.
	 */
	public void inputPage() {
		if (handler.getDocument() == null) {
			return;
		}
		final EditText number = new EditText(getContext());
		number.setInputType(InputType.TYPE_CLASS_NUMBER);
		number.setSingleLine(true);
		new AlertDialog.Builder(getContext())
				.setTitle(ResourceStrings.getString("gotopage") + " (1 - " + handler.getDocument().getPageCount() + ")")
				.setView(number).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							int page = Integer.parseInt(number.getText().toString().trim());
							if (page >= 1 && page <= handler.getDocument().getPageCount()) {
								handler.getCurrentLayout().goToPage(page);
							}
						} catch (NumberFormatException e) {
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
