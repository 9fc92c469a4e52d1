package com.solvalio.viewer.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.annotations.actions.ActionDictionaryUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.notes.javascript.format.FormScripting;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.fields.AcroFormImpl;
import com.solvalio.android.pdf.path.TokenSource;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.notes.host.DocumentHost;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.QPDFViewerView.VIEW_MODE;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.pages.PageScrollView;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The viewer's controller: it creates a PageLayout for each view mode, the touch and toolbar controllers and the
 * annotation selection, holds the document, the scale and the mode, and asks for the password of an encrypted document.
 */
public class ViewHandler implements IPassword {
	boolean showProgressDialog = true;
	QPDFViewerView hostView;
	QPDFViewerView viewerView;
	TouchController touchListener;
	Vector<ViewLayout> layouts = new Vector<ViewLayout>();
	/**
	 * Another name for the same Vector as layouts, so both always see the same layouts.
	 */
	Vector<ViewLayout> viewLayouts = layouts;

	private EnumMap<VIEW_MODE, PageLayout> pageLayouts = new EnumMap<VIEW_MODE, PageLayout>(VIEW_MODE.class);
	private EnumMap<VIEW_MODE, View> modeViews = new EnumMap<VIEW_MODE, View>(VIEW_MODE.class);
	private PageLayout viewState;
	private ToolbarController toolbarController;
	private AnnotationManager annotSelection;
	private Vector<DocumentListener> listeners = new Vector<DocumentListener>();
	private PDFDocument document;
	private float scale = 1;

	public ViewHandler(QPDFViewerView viewer) {
		hostView = viewerView = viewer;
		touchListener = new TouchController(this);
		annotSelection = new AnnotationManager(this);

		// each layout adds its view to the viewer; only the current mode's view stays there
		for (VIEW_MODE mode : VIEW_MODE.values()) {
			pageLayouts.put(mode, mode == VIEW_MODE.HORIZONTAL_SINGLE ? new PagerViewController(this, mode) : new ScrollContainerLayout(this, mode));
			// The view a layout just added is the viewer's last child, so it is taken before the
			// next layout is built; modeViews and pageLayouts then pair by mode.
			modeViews.put(mode, viewerView.getChildAt(viewerView.getChildCount() - 1));
			viewerView.removeView(modeViews.get(mode));
		}
		viewState = pageLayouts.get(VIEW_MODE.VERTICAL_CONTINUOUS);
		// Index 0 puts the mode's view below the viewer's other children.
		viewerView.addView(modeViews.get(viewState.getViewMode()), 0);

		toolbarController = new ToolbarController(this);
		listeners.add(toolbarController);
	}

	public Activity getActivity() {
		return viewerView.getActivity();
	}

	public Activity getContext() {
		return getActivity();
	}

	public PDFDocument getDocument() {
		return document;
	}

	/**
	 * Reads the document and checks its signatures over the bytes of the file.
	 */
	public PDFDocument openDocument(PDFSource source, IPassword password, Activity activity) throws PDFException {
		// An IOException comes out as a PDFException. Signatures are checked only when the form
		// has a signed one, reading the file's content from offset 0.
		try {
			PDFDocument doc = new PDFDocument(source, password);
			AcroFormImpl form = doc.getAcroForm();
			if (form != null && form.hasSignedSignature()) {
				form.updateSignatures(new TokenSource(doc.getContent(), 0));
			}
			return doc;
		} catch (IOException e) {
			throw new PDFException(e.getMessage(), e);
		}
	}

	public void beforeDocumentLoad() {
		toolbarController.beforeDocumentLoad();
	}

	/**
	 * Shows a newly opened document at this zoom (-1 for the fit scale), from its first page.
	 */
	public void setDocument(PDFDocument doc, float zoom) {
		// The old document's page views, toolbar state and annotation components go before the
		// field changes.
		for (ViewLayout layout : layouts) {
			layout.clearDoc();
		}
		toolbarController.clearDoc();
		annotSelection.clearComponents();

		document = doc;
		if (doc != null) {
			// a widget that looks different draws its page again
			doc.addDocumentEventListener(new DocumentEvent.Listener() {
				@Override
				public void documentChanged(final DocumentEvent event) {
					// Events may come from any thread, so the redraw runs on the UI thread; by
					// then the document may have been replaced or the page index may lie past the
					// layout's page views, and then nothing is drawn.
					getViewer().post(new Runnable() {
						@Override
						public void run() {
							if (document == event.getDocument() && event.getPageIndex() < getCurrentLayout().getPageCount()) {
								getCurrentLayout().getPageView(event.getPageIndex()).redraw();
							}
						}
					});
				}
			});
		}
		// Set before documentOpened so the page views are built at it; a zoom of 0 or below gives
		// the fit scale of the new document.
		scale = zoom > 0 ? zoom : getFitScale();
		if (doc != null) {
			startScripts(doc);
		}
		getCurrentLayout().documentOpened();
		updateZoomButtons();

		for (DocumentListener listener : listeners) {
			listener.documentOpened();
		}
	}

	/**
	 * Gives a document with a form or scripts its script handler, then runs its open scripts (the document's
	 * JavaScript, /Names /JavaScript, and a JavaScript /OpenAction) away from the UI thread, where app.alert waits.
	 */
	private void startScripts(final PDFDocument doc) {
		final Vector<Action> scripts = new Vector<Action>();
		try {
			PdfValue names = doc.getCatalog().get("Names"); //$NON-NLS-1$
			if (names instanceof PdfDictionary) {
				collectScripts(doc, ((PdfDictionary) names).get("JavaScript"), scripts); //$NON-NLS-1$
			}
			PdfValue open = doc.getCatalog().get("OpenAction"); //$NON-NLS-1$
			if (open instanceof PdfDictionary && ((PdfDictionary) open).get("S") != null && ((PdfDictionary) open).get("S").isName("JavaScript")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				ActionDictionaryUtil.collectActions((PdfDictionary) open, scripts, doc.getDestinations(), doc.getLayerManager());
			}
			// Reads as a || b || (c && d): nothing starts when the document already has a script
			// handler, there is no activity, or it has neither a form nor an open script.
			if (doc.getJSHandler() != null || getActivity() == null || doc.getAcroForm() == null && scripts.isEmpty()) {
				return;
			}
		} catch (PDFException e) {
			// A catalog that cannot be read leaves the document without a script handler.
			return;
		}
		final FormScripting handler = new FormScripting(doc, getActivity());
		// Set before the thread starts, so the handler is in place before any open script runs.
		doc.setJSHandler(handler);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Name-tree scripts run before the OpenAction; collected actions that are not a
				// JSAction are skipped.
				for (Action script : scripts) {
					if (script instanceof JSAction) {
						handler.fireDocOpen((JSAction) script);
					}
				}
			}
		}).start();
	}

	/**
	 * Walks a name tree: a node's Names array holds key/value pairs, so values sit at odd indexes
	 * and a trailing key without a value is skipped; Kids are walked depth first. A node that is
	 * not a dictionary adds nothing.
	 */
	private static void collectScripts(PDFDocument doc, PdfValue node, Vector<Action> scripts) throws PDFException {
		if (!(node instanceof PdfDictionary)) {
			return;
		}
		PdfValue names = ((PdfDictionary) node).get("Names"); //$NON-NLS-1$
		for (int i = 1; names instanceof PdfArray && i < ((PdfArray) names).size(); i += 2) {
			if (((PdfArray) names).get(i) instanceof PdfDictionary) {
				ActionDictionaryUtil.collectActions((PdfDictionary) ((PdfArray) names).get(i), scripts, doc.getDestinations(), doc.getLayerManager());
			}
		}
		PdfValue kids = ((PdfDictionary) node).get("Kids"); //$NON-NLS-1$
		for (int i = 0; kids instanceof PdfArray && i < ((PdfArray) kids).size(); i++) {
			collectScripts(doc, ((PdfArray) kids).get(i), scripts);
		}
	}

	public ViewLayout getViewLayout() {
		return viewState.getLayout();
	}

	public ViewLayout getCurrentLayout() {
		return getViewLayout();
	}

	public ViewLayout getDocumentView() {
		return getViewLayout();
	}

	public QPDFViewerView getViewer() {
		return viewerView;
	}

	public QPDFViewerView getViewerView() {
		return viewerView;
	}

	public RelativeLayout getRootLayout() {
		return viewerView;
	}

	/**
	 * The page container of a continuous layout; touches on it scroll the pages.
	 */
	public View getMainView() {
		// null for a PageLayout that is not a ScrollContainerLayout, such as the single-page
		// pager.
		return viewState instanceof ScrollContainerLayout ? ((ScrollContainerLayout) viewState).getPageContainer() : null;
	}

	public TouchController getPageTouchListener() {
		return touchListener;
	}

	public ToolbarController getToolbarController() {
		return toolbarController;
	}

	public AnnotationManager getAnnotSelection() {
		return annotSelection;
	}

	public VIEW_MODE getViewMode() {
		return viewState.getViewMode();
	}

	/**
	 * Shows the document in another mode, at the page it showed.
	 */
	public void setViewMode(VIEW_MODE mode) {
		if (mode == getViewMode()) {
			return;
		}
		// Read before clearDoc empties the old layout; 0 when no document is open.
		final int page = document != null ? getCurrentPage() : 0;
		getCurrentLayout().clearDoc();
		viewerView.removeView(modeViews.get(getViewMode()));
		viewState = pageLayouts.get(mode);
		viewerView.addView(modeViews.get(mode), 0);

		if (document != null) {
			getCurrentLayout().documentOpened();
			// Posted so the jump runs after this view change has been handled.
			viewerView.post(new Runnable() {
				@Override
				public void run() {
					getCurrentLayout().goToPage(page);
				}
			});
		}
	}

	public boolean isTouchLocked() {
		return !touchListener.isActive();
	}

	public AnnotDrawingTool getActiveTool() {
		return touchListener.getCurrentDrawingTool();
	}

	public boolean isNotesEnabled() {
		return viewerView.isNotesEnabled();
	}

	public void newDocument() {
		((DocumentHost) viewerView).newDoc();
	}

	public void saveDocument() {
		((DocumentHost) viewerView).save();
	}

	public int getCurrentPage() {
		return getCurrentLayout().getCurrentPage();
	}

	public float getScale() {
		return scale;
	}

	public float getZoom() {
		return scale;
	}

	/**
	 * View coordinates times this give page coordinates.
	 */
	public float getTouchScale() {
		// At a scale of 2, a 100-pixel drag covers 50 page units.
		return 1 / scale;
	}

	/**
	 * The scale at which the first page fills the viewer's width.
	 */
	public float getFitScale() {
		if (document == null || document.getPageCount() == 0) {
			return 1;
		}
		// Before the viewer is laid out its width is 0, so the screen width is used. A 1080-pixel
		// width and a 540-unit page give 2.
		int width = viewerView.getWidth() > 0 ? viewerView.getWidth() : viewerView.getResources().getDisplayMetrics().widthPixels;
		return width / document.getPage(0).getDisplayWidth();
	}

	public void applyZoom(float zoom) {
		setScale(zoom, null);
	}

	/**
	 * Zooms to this scale, within the layout's limits, keeping the point center of the scroll view where it is.
	 */
	public void setScale(float zoom, PointF center) {
		ViewLayout layout = getCurrentLayout();
		// The limits come from the layout, by default half to four times the fit scale.
		zoom = Math.max(layout.getMinimumScale(), Math.min(layout.getMaximumScale(), zoom));
		// Taken before scale changes. The content point under center stays put: scroll 100, center
		// 200 and ratio 2 give (100 + 200) * 2 - 200 = 400.
		float ratio = zoom / scale;
		scale = zoom;
		layout.zoomChanged(zoom);

		PageScrollView scrollView = layout.getCurrScrollView();
		if (center != null && scrollView != null) {
			scrollView.scrollTo(Math.round((scrollView.getScrollX() + center.x) * ratio - center.x),
					Math.round((scrollView.getScrollY() + center.y) * ratio - center.y));
		}
		updateZoomButtons();

		for (DocumentListener listener : listeners) {
			listener.zoomChanged(zoom);
		}
	}

	/**
	 * A double tap zooms in to twice the fit scale around the point, or back to the fit scale.
	 */
	public void zoomAt(PointF point) {
		// Below 1.5 times the fit scale it zooms to twice the fit scale, otherwise back to fit:
		// with a fit of 1, 1.2 goes to 2 and 2 goes to 1.
		setScale(scale < getFitScale() * 1.5f ? getFitScale() * 2 : getFitScale(), point);
	}

	private void updateZoomButtons() {
		toolbarController.getToolbar().getIbZoomIn().setEnabled(scale < getCurrentLayout().getMaximumScale());
		toolbarController.getToolbar().getIbZoomOut().setEnabled(scale > getCurrentLayout().getMinimumScale());
	}

	/**
	 * Asks for the password of an encrypted document; called while the document loads, off the UI thread.
	 */
	@Override
	public String getPassword() {
		// Blocks the calling thread until the dialog closes, so it must not run on the UI thread,
		// which has to show the dialog. The one-element array lets the click listener hand the
		// text back.
		final String[] password = new String[1];
		final CountDownLatch answered = new CountDownLatch(1);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText field = new EditText(getActivity());
				field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				new AlertDialog.Builder(getActivity()).setTitle(ResourceStrings.getString("password")).setView(field)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								password[0] = field.getText().toString();
							}
						}).setNegativeButton(android.R.string.cancel, null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							// Runs for OK, cancel and back alike; the answer stays null unless OK
							// was pressed.
							@Override
							public void onDismiss(DialogInterface dialog) {
								answered.countDown();
							}
						}).show();
			}
		});
		try {
			answered.await();
		} catch (InterruptedException e) {
			// An interrupted wait answers as if cancelled.
			return null;
		}
		return password[0];
	}
}
