/*
 * Opens a PDF off the UI thread and hands it to the ViewHandler. onPreExecute may show a
 * non-cancelable progress dialog and calls beforeDocumentLoad. doInBackground opens the document
 * from a file path or an InputStream and stores any Throwable instead of letting it escape.
 * onPostExecute dismisses the dialog, installs the document and posts a move to the requested page
 * or destination, or shows an error toast.
 */
package com.solvalio.viewer.layout;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.solvalio.android.common.PageDestination;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.render.ViewerUtils;

import java.io.InputStream;

public class DocumentLoadTask extends AsyncTask<Object, Void, Void> {
	protected Throwable m_Exception;
	protected String m_ExceptionMessage;
	protected PDFDocument m_LoadedDoc;
	protected ProgressDialog m_Dialog;
	protected ViewHandler mHandler;
	
	/**
	 * -1 means no page was requested; only the int constructor sets another value.
	 */
	private int pageIndex = -1;
	private PageDestination destination = null;

	public DocumentLoadTask(int pageIndex, ViewHandler handler) {
		this.pageIndex = pageIndex;
		this.mHandler = handler;
	}
	
	public DocumentLoadTask(PageDestination dest, ViewHandler handler) {
		this.destination = dest;
		this.mHandler = handler;
	}
	
	public DocumentLoadTask(ViewHandler handler) {
		this.mHandler = handler;
	}

	@Override
	protected Void doInBackground(Object... params) {
		try {
			// Only String and InputStream parameters are handled; any other type leaves
			// m_LoadedDoc null and ends in the error branch of onPostExecute.
			if (params[0] instanceof String) {
				m_LoadedDoc = initDocument((String) params[0]);
			}
			else if (params[0] instanceof InputStream) {
				m_LoadedDoc = mHandler.openDocument(new InputStreamPDFSource((InputStream) params[0]), mHandler, mHandler.getActivity());
			}
		} catch (Throwable e) {
			m_Exception = e;
			if (e instanceof OutOfMemoryError) {
				m_ExceptionMessage = ResourceStrings.getString("ranoutofmemory") + ".";
			}
		}

		return null;
	}
	
	/**
	 * The file-path case goes through this protected method, so a subclass can change how paths
	 * are opened.
	 */
	protected PDFDocument initDocument(String fileName) throws PDFException {
		return mHandler.openDocument(new FilePDFSource(fileName), mHandler, mHandler.getActivity());
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// m_Dialog exists only if showProgressDialog was true in onPreExecute, so the flag
			// must keep that value until this point.
			if (mHandler.showProgressDialog) {
				m_Dialog.dismiss();
			}
		} catch (Exception e) {
			return;
		}

		try {
			if (m_Exception == null && m_LoadedDoc != null) {
				// A destination zoom above 0 is passed on; in every other case setDocument
				// receives -1.0F.
				float zoomLevel = destination != null && destination.getZoom() > 0 ? destination.getZoom() : -1.0F;
				mHandler.setDocument(m_LoadedDoc, zoomLevel);
				// pageIndex goes to goToPage unchanged as a 1-based number, while the
				// destination's page index is zero-based and gets 1 added.
				if (pageIndex != -1) {
					// The move is posted to the scroll view so it runs on a later turn of the UI
					// thread rather than inside setDocument.
					mHandler.getViewLayout().getCurrScrollView().post(new Runnable() {

						@Override
						public void run() {
							mHandler.getViewLayout().goToPage(pageIndex);
						}
						
					});
				} else if (destination != null) {
					mHandler.getViewLayout().getCurrScrollView().post(new Runnable() {

						@Override
						public void run() {
							mHandler.getViewLayout().goToPage(destination.getPageIndex() + 1, destination.getX(), destination.getY());
						}
						
					});
				}
			} 
			else {
				// A prepared message wins over the exception, and the generic loading text is used
				// only when neither exists.
				if (!ViewerUtils.isBlank(m_ExceptionMessage)) {
					ViewerUtils.showLongToast(mHandler.getActivity(), m_ExceptionMessage);
				}
				else if (m_Exception != null) {
					ViewerUtils.showErrorToast(mHandler.getActivity(), m_Exception);
				}
				else {
					ViewerUtils.showLongToast(mHandler.getActivity(), ResourceStrings.getString("errorloading") + ".");
				}
			}
		} catch (Throwable t) {
			// Failures while applying the result are logged and shown as a toast, with the same
			// out-of-memory text used in doInBackground.
			Log.e("", Log.getStackTraceString(t));
			if (t instanceof OutOfMemoryError) {
				ViewerUtils.showLongToast(mHandler.getActivity(), ResourceStrings.getString("ranoutofmemory") + ".");
			}
			else {
				ViewerUtils.showLongToast(mHandler.getActivity(), t.getMessage());
			}
		}
	}

	@Override
	protected void onPreExecute() {
		if (mHandler.showProgressDialog) {
			m_Dialog = new ProgressDialog(mHandler.getActivity());
			m_Dialog.setMessage(ResourceStrings.getString("loadingdocument")); //$NON-NLS-1$
			m_Dialog.setCancelable(false);
			m_Dialog.show();
		}
		// beforeDocumentLoad runs on the UI thread before doInBackground starts.
		mHandler.beforeDocumentLoad();
	}
}
