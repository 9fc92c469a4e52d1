/*
 * Holds a ViewHandler made in the constructor, which owns the document, current layout, scale,
 * toolbar controller and annotation selection; most public methods just forward to it.
 * handleActions is the one larger path: it dispatches each PDF action by its type to page
 * navigation, file or URL viewing, named commands, hiding annotations, layer visibility, scripts,
 * form reset or form submission. Form submission first asks the user, and scripts run on their own
 * thread. Dialog results, intents and error toasts use the Activity set through setActivity.
 */
package com.solvalio.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.actions.ActionDictionaryUtil;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.android.pdf.annotations.markup.CheckBoxWidget;
import com.solvalio.android.pdf.annotations.markup.ChoiceWidget;
import com.solvalio.android.pdf.annotations.markup.LinkAnnotation;
import com.solvalio.android.pdf.annotations.markup.RadioButtonWidget;
import com.solvalio.android.pdf.annotations.markup.SignatureWidget;
import com.solvalio.android.pdf.annotations.markup.TextFieldWidget;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.fields.AcroFormImpl;
import com.solvalio.android.pdf.form.fields.FormSubmitter;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.HideShowAction;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.NamedAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SetOCGState;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.notes.javascript.format.FormScripting;
import com.solvalio.notes.views.annotcomps.editors.CheckBoxEditor;
import com.solvalio.notes.views.annotcomps.editors.DateTimeEditor;
import com.solvalio.notes.views.annotcomps.editors.TextFieldEditor;
import com.solvalio.notes.views.annotcomps.editors.ToggleEditor;
import com.solvalio.viewer.layout.DocumentLoadTask;
import com.solvalio.viewer.layout.ViewHandler;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;
import com.solvalio.viewer.views.annotcomps.SignatureComponent;
import com.solvalio.viewer.views.pages.PageScrollView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

	/**
	 * Each zoomIn multiplies the scale by this and each zoomOut divides by it: 1.0 becomes 1.5 and
	 * then 2.25, and one zoomOut takes 2.25 back to 1.5.
	 */
	private static final float ZOOM_STEP = 1.5f;

	/**
	 * Null until setActivity is called; view(), form submission and the error toasts use it.
	 */
	private Activity activity;
	protected ViewHandler handler;

	public QPDFViewerView(Context context) {
		super(context);
		// Built here, so every other method can reach the handler from construction on.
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

	/**
	 * This viewer answers false; a subclass may override it.
	 */
	public boolean isNotesEnabled() {
		return false;
	}

	/**
	 * Loads a document from a file path (String) or an InputStream, with a progress dialog, and shows its first page.
	 */
	public void loadDocument(Object pathOrStream) {
		// The same DocumentLoadTask, built with a page number, also opens the file of a
		// GotoPageRemoteAction.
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
	 * The component that shows a selected annotation: a link's, a form field's editor or a signature field's; null for any other.
	 */
	public AnnotComponent initAnnotComponent(AnnotationImpl annot, PDFPageView pageView) {
		// The checks run in order and the first match wins, so a widget type must come before any
		// type it extends if both are listed.
		if (annot instanceof LinkAnnotation) {
			return new LinkComponent(annot, pageView);
		} else if (annot instanceof TextFieldWidget) {
			return new DateTimeEditor(annot, pageView);
		} else if (annot instanceof CheckBoxWidget) {
			return new CheckBoxEditor(annot, pageView);
		} else if (annot instanceof RadioButtonWidget) {
			return new ToggleEditor(annot, pageView);
		} else if (annot instanceof ChoiceWidget) {
			return new TextFieldEditor(annot, pageView);
		} else if (annot instanceof SignatureWidget) {
			return new SignatureComponent(annot, pageView);
		}
		return null;
	}

	public Vector<AnnotComponent> getSelectedAnnotation() {
		return handler.getAnnotSelection().getComponents();
	}

	public boolean clearAnnotationSelection() {
		return handler.getAnnotSelection().clearComponents();
	}

	/**
	 * Returns the existing component of the annotation or creates one on the current layout's page
	 * view at pageIdx, a 0-based index; AnnotDrawingTool.finishDrawing opens the props dialog only
	 * when this is not null.
	 */
	public AnnotComponent selectAnnotation(AnnotationImpl annot, int pageIdx) {
		return handler.getAnnotSelection().getOrCreateComponent(annot, handler.getCurrentLayout().getPageView(pageIdx));
	}

	/**
	 * Runs the actions of a link or an annotation, in order; a form is sent once the user agrees.
	 */
	public void handleActions(List<Action> actions) {
		// With no document open or no action list, nothing runs.
		if (handler.getDocument() == null || actions == null) {
			return;
		}
		for (Action action : actions) {
			// Each action has its own try, so a PDFException shows a toast and the later actions
			// still run.
			try {
				if (action instanceof GotoPageAction) {
					// The action's page index is 0-based and goToPage takes a 1-based number, so
					// index 0 goes to page 1.
					handler.getCurrentLayout().goToPage(((GotoPageAction) action).getPage().getPageIndex() + 1);
				} else if (action instanceof GotoPageRemoteAction) {
					GotoPageRemoteAction remote = (GotoPageRemoteAction) action;
					// A remote action without a file name is skipped; otherwise the name is
					// resolved by documentFile and opened at the action's page number.
					if (remote.getFileName() != null) {
						new DocumentLoadTask(remote.getPageNumber(), handler).execute(documentFile(remote.getFileName()).getPath());
					}
				} else if (action instanceof URLAction) {
					if (((URLAction) action).getURL() != null) {
						view(Uri.parse(((URLAction) action).getURL()));
					}
				} else if (action instanceof LaunchAction) {
					// The file name is resolved against the open document's folder before it is
					// handed to view().
					if (((LaunchAction) action).getFileName() != null) {
						view(Uri.fromFile(documentFile(((LaunchAction) action).getFileName())));
					}
				} else if (action instanceof NamedAction) {
					runNamedAction(((NamedAction) action).getActionName());
				} else if (action instanceof HideShowAction) {
					hideShow((HideShowAction) action);
				} else if (action instanceof SetOCGState) {
					setLayers((SetOCGState) action);
				} else if (action instanceof JSAction) {
					runScript((JSAction) action);
				} else if (action instanceof ResetForm) {
					resetForm((ResetForm) action);
				} else if (action instanceof SubmitFormAction) {
					askSubmitForm((SubmitFormAction) action);
				}
			} catch (PDFException e) {
				ViewerUtils.showErrorToast(activity, e);
			}
		}
	}

	/**
	 * Runs a JavaScript action through the document's script handler, away from the UI thread (app.alert waits there).
	 */
	private void runScript(final JSAction action) {
		final FormScripting scripts = handler.getDocument().getJSHandler();
		// Without a script handler the script is only logged and skipped.
		if (scripts == null) {
			Log.w("QPDFViewerView", "JavaScript not run: the document has no script handler"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A new thread is started for each script action, so several scripts may run at
				// once.
				scripts.fireMouseUp(action, null, Boolean.FALSE, Boolean.FALSE, null);
			}
		}).start();
	}

	/**
	 * Sets the fields the action names (or all but those, or all) back to their default values.
	 */
	private void resetForm(ResetForm action) throws PDFException {
		AcroFormImpl form = handler.getDocument().getAcroForm();
		if (form == null) {
			return;
		}
		// The low bit of the flags, PDF's Include/Exclude flag, is passed as a boolean together
		// with the action's field list and all fields of the form.
		List fields = ActionDictionaryUtil.filterFields((action.getFlags() & 1) != 0, action.getFields(), form.getFieldList());
		// The list is raw; each element is cast to FormField before reset.
		for (Object field : fields) {
			((FormField) field).reset();
		}
	}

	/**
	 * Asks the user before the form's fields go to the address the document names, and sends them on OK.
	 */
	private void askSubmitForm(final SubmitFormAction action) {
		// The message has the submit address filled into the "sendformto" string; Cancel has no
		// listener, so nothing is sent.
		new AlertDialog.Builder(getContext()).setMessage(String.format(ResourceStrings.getString("sendformto"), action.getSubmitURL()))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							submitForm(action);
						} catch (PDFException e) {
							ViewerUtils.showErrorToast(activity, e);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Sends the form's fields (or the whole document) to the action's address, as its flags say.
	 */
	private void submitForm(SubmitFormAction action) throws PDFException {
		AcroFormImpl form = handler.getDocument().getAcroForm();
		if (form == null) {
			return;
		}
		// FormSubmitter decides from the action what to send; writeData is where the whole
		// document is saved into its stream.
		FormSubmitter.submit(action, form, new FormSubmitter.SubmitCallback() {
			@Override
			public void writeData(OutputStream out) throws IOException, PDFException {
				handler.getDocument().save(out);
			}

			@Override
			public void onResponse(int status, String contentType, InputStream in) {
				// Only answers of 400 and up are logged, for example 404; a 200 passes silently
				// and the body is not read.
				if (status >= 400) {
					Log.w("QPDFViewerView", "form submitted, answer " + status); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			@Override
			public boolean requiresWarning() {
				// The user has already agreed in askSubmitForm before this method runs.
				return false;
			}
		}, getContext().getPackageName(), activity);
	}

	/**
	 * A file an action names: relative to the open document's folder unless absolute.
	 */
	private File documentFile(String name) {
		File file = new File(name);
		// Only a relative name and a document opened from a file are resolved against that file's
		// folder: with the document at /sdcard/docs/a.pdf, "b.pdf" becomes /sdcard/docs/b.pdf.
		// Absolute names, and any name when the document comes from a stream, are used as given.
		if (!file.isAbsolute() && handler.getDocument().getPDFSource() instanceof FilePDFSource) {
			file = new File(new File(((FilePDFSource) handler.getDocument().getPDFSource()).getPath()).getParentFile(), name);
		}
		return file;
	}

	private void view(Uri uri) {
		try {
			getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (RuntimeException e) {
			// no app for it, or (Android 7 and later) a file: address the system does not hand to another app
			ViewerUtils.showErrorToast(activity, e);
		}
	}

	/**
	 * Only these four names are handled and any other name does nothing; next and previous go
	 * through the toolbar controller, first and last go straight to the layout with 1-based page
	 * numbers.
	 */
	private void runNamedAction(String name) {
		if ("NextPage".equals(name)) {
			handler.getToolbarController().nextPage();
		} else if ("PrevPage".equals(name)) {
			handler.getToolbarController().prevPage();
		} else if ("FirstPage".equals(name)) {
			handler.getCurrentLayout().goToPage(1);
		} else if ("LastPage".equals(name)) {
			handler.getCurrentLayout().goToPage(handler.getDocument().getPageCount());
		}
	}

	/**
	 * Hides or shows the annotations whose /T or /NM is the action's name, and draws their pages again.
	 */
	private void hideShow(HideShowAction action) throws PDFException {
		PDFDocument doc = handler.getDocument();
		// Every page of the document is searched, not only the visible ones, since any page can
		// hold an annotation with that name.
		for (int i = 0; i < doc.getPageCount(); i++) {
			boolean changed = false;
			for (Annotation annot : doc.getPage(i).getAnnotations()) {
				if (annot instanceof AnnotationImpl && isNamed(((AnnotationImpl) annot).getDictionary(), action.getFieldName())) {
					((AnnotationImpl) annot).setHidden(action.isHide());
					changed = true;
				}
			}
			// Only pages where an annotation changed are redrawn; the layout's page view index i
			// is taken to match the document's page index i.
			if (changed) {
				handler.getCurrentLayout().getPageView(i).redraw();
			}
		}
	}

	private static boolean isNamed(PdfDictionary dict, String name) throws PDFException {
		// A missing dictionary or name matches nothing; otherwise /T or /NM must equal the name
		// exactly, case included.
		if (dict == null || name == null) {
			return false;
		}
		PdfValue t = dict.getEntry("T");
		PdfValue nm = dict.getEntry("NM");
		return (t != null && name.equals(t.getText())) || (nm != null && name.equals(nm.getText()));
	}

	/**
	 * Turns the action's layers (those of the document's LayerManager) on, off or over, and draws the pages again.
	 */
	private void setLayers(SetOCGState action) {
		for (SetOCGState.Sequence sequence : action.getSequences()) {
			int mode = sequence.getMode();
			// ON shows the layer and TOGGLE flips it; any other mode hides it. A visible layer
			// under TOGGLE gets false, so it is hidden.
			for (Object layer : sequence.getLayers()) {
				((Layer) layer).setVisible(mode == SetOCGState.OCG_ACTION_ON || (mode == SetOCGState.OCG_ACTION_TOGGLE && !((Layer) layer).isVisible()));
			}
		}
		// Every page view of the current layout is redrawn, because a layer can appear on any
		// page.
		for (int i = 0; i < handler.getCurrentLayout().getPageCount(); i++) {
			handler.getCurrentLayout().getPageView(i).redraw();
		}
	}

	/**
	 * A left-to-right swipe goes back a page, and the opposite swipe goes forward.
	 */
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
		// Without a center the view's middle is used, and that may itself be null when the layout
		// has no scroll view.
		handler.setScale(handler.getScale() * ZOOM_STEP, center != null ? center : viewCenter());
	}

	public void zoomOut(PointF center) {
		handler.setScale(handler.getScale() / ZOOM_STEP, center != null ? center : viewCenter());
	}

	private PointF viewCenter() {
		PageScrollView scrollView = handler.getCurrentLayout().getCurrScrollView();
		// For a scroll view 1080 by 1920 the center is (540, 960).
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
						// The text is trimmed and passed as a String, so DocumentLoadTask gets a
						// path and not a stream.
						loadDocument(path.getText().toString().trim());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Asks for a page number and goes to that page.
	 */
	public void inputPage() {
		// With no document open there is no page range, so no dialog is shown.
		if (handler.getDocument() == null) {
			return;
		}
		final EditText number = new EditText(getContext());
		number.setInputType(InputType.TYPE_CLASS_NUMBER);
		number.setSingleLine(true);
		// The title shows the valid range, for example "(1 - 12)" for a document of twelve pages.
		new AlertDialog.Builder(getContext())
				.setTitle(ResourceStrings.getString("gotopage") + " (1 - " + handler.getDocument().getPageCount() + ")")
				.setView(number).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Empty or non-numeric input throws NumberFormatException, which is
							// caught, so the dialog just closes.
							int page = Integer.parseInt(number.getText().toString().trim());
							// Numbers outside the range are ignored with no message: for twelve
							// pages, 0 and 13 do nothing.
							if (page >= 1 && page <= handler.getDocument().getPageCount()) {
								handler.getCurrentLayout().goToPage(page);
							}
						} catch (NumberFormatException e) {
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
