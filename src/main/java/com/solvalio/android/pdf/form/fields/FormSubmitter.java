/*
 * Posts a PDF form's data to the HTTP or HTTPS address of a submit-form action and passes the
 * server's reply to a SubmitCallback. submit rejects empty, mail and FTP targets on the caller's
 * thread, optionally asks the user to confirm, then starts a SubmitTask. The task shows a progress
 * dialog, chooses an encoding from the action's flags, streams the body through one of the private
 * writers and hands the response to onResponse. Any failure is kept and shown as a toast when the
 * task ends.
 */
package com.solvalio.android.pdf.form.fields;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.actions.ActionDictionaryUtil;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class FormSubmitter {
	/**
	 * Bit values tested against the action's flags; several may be set together, and the task
	 * resolves them in a fixed priority order.
	 */
	public static final int FLAG_EXCLUDE_FIELDS = 1;
	public static final int FLAG_INCLUDE_NO_VALUE = 2;
	public static final int FLAG_URL_ENCODED = 4;
	public static final int FLAG_XFDF = 32 ;
	public static final int FLAG_SUBMIT_PDF = 256;
	public final static String MIME_HTML = "text/html";
	public final static String MIME_TEXT = "text/plain";
	public final static String MIME_PDF = "application/pdf";
	public final static String MIME_FDF = "application/vnd.fdf";
	public final static String MIME_XFDF = "application/vnd.adobe.xfdf";
	public final static String MIME_XDP = "application/vnd.adobe.xdp+xml";

	/**
	 * writeData supplies the body for whole-document submission, onResponse receives the reply for
	 * every encoding, and requiresWarning decides whether the user must confirm before anything is
	 * sent.
	 */
	public interface SubmitCallback {
		public void writeData(OutputStream out) throws IOException, PDFException;
		public void onResponse(int status, String contentType,
				InputStream in) throws PDFException;
		public boolean requiresWarning();
	}

	private static void writeUrlEncoded(AcroForm form,	DataOutputStream out, boolean exportEmpty, 
			boolean exclude, PdfArray fieldNames, Activity context) throws UnsupportedEncodingException,
			IOException, PDFException {

		StringBuffer buf = new StringBuffer();

		// The action's field list first narrows the form's fields, keeping or dropping the listed
		// ones depending on exclude, before each remaining field decides whether it exports.
		List formFields = ActionDictionaryUtil.filterFields(exclude, fieldNames, form.getFieldList());
		for (int i = 0; i < formFields.size(); ++i) {
			BaseFormField f = (BaseFormField) formFields.get(i);

			// An '&' goes before every exported pair except the first, so skipped fields leave no
			// gaps: with a=1, b skipped and c=3 the body is a=1&c=3.
			if ( !f.shouldExport(exportEmpty)) {
				continue;
			} else if (buf.length() > 0) {
				buf.append("&");
			}

			f.appendValue(buf, exportEmpty);
		}

		// writeBytes keeps only the low byte of each character, so the buffer is expected to hold
		// percent-encoded ASCII.
		out.writeBytes(buf.toString());
	}

	private static void writeFdf(AcroForm form, DataOutputStream out, boolean exportEmpty,
			boolean exclude, PdfArray fieldNames) throws IOException, PDFException {

		// The form must be an AcroFormImpl or the cast fails; the XFDF writer below relies on the
		// same cast.
		AcroFormImpl formImpl = (AcroFormImpl) form;
		formImpl.writeFdf(out, null, exportEmpty, ActionDictionaryUtil.filterFields(exclude, fieldNames, form.getFieldList()));
	}
	
	private static void writeXfdf(AcroForm form, DataOutputStream out, boolean exportEmpty,
			boolean exclude, PdfArray fieldNames) throws IOException, PDFException {
		
		AcroFormImpl formImpl = (AcroFormImpl) form;
		formImpl.writeXfdf(out, null, exportEmpty, ActionDictionaryUtil.filterFields(exclude, fieldNames, form.getFieldList()));
	}
	
	private static void writeWithCallback(DataOutputStream out, SubmitCallback callback) throws IOException, PDFException {
		callback.writeData(out);
	}

	/**
	 * Must be called on the UI thread, since it may show a dialog and starts an AsyncTask; a null
	 * or empty URL returns without doing anything.
	 */
	public static void submit(final SubmitFormAction action,
			final AcroForm form, final SubmitCallback callback, final String productName,
			final Activity context) throws PDFException {
		final String url = action.getSubmitURL();
		if (url == null || url.length() == 0) {
			return;
		} else if (url.toLowerCase().startsWith("mailto")) {
			throw new PDFException("Submit by email is not supported yet."); //$NON-NLS-1$
		} else if (url.toLowerCase().startsWith("ftp")) {
			throw new PDFException("Submit by FTP is not supported yet."); //$NON-NLS-1$
		}
		
		// When a warning is required, the task starts only from the proceed button; cancel or a
		// touch outside the dialog closes it without sending.
		if (callback.requiresWarning()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(ResourceStrings.getString("warningrequired"));
            builder.setPositiveButton(ResourceStrings.getString("proceed"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            new SubmitTask(form, callback, productName, context, url, action).execute();
                    }
            });
            builder.setNegativeButton(ResourceStrings.getString("cancel"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
            });
            AlertDialog ad = builder.create();
            ad.setCanceledOnTouchOutside(true);
            ad.show();
		} else {
			new SubmitTask(form, callback, productName, context, url, action).execute();
		}
	
	}
	
	/**
	 * Each instance performs one submission: onPreExecute runs on the UI thread, doInBackground on
	 * a worker thread, then onPostExecute back on the UI thread.
	 */
	static class SubmitTask extends AsyncTask<Void, Void, Void> {
		private String url;
		private AcroForm form;
		private SubmitFormAction action;
		private Exception error;
		private ProgressDialog progressDialog;
		private String productName;
		private Activity activity;
		private SubmitCallback callback;

		public SubmitTask(AcroForm form, SubmitCallback callback, String productName, Activity activity, String url, SubmitFormAction action) {
			this.form = form;
			this.callback = callback;
			this.productName = productName;
			this.url = url;
			this.activity = activity;
			this.action = action;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			URL postUrl = null;

			HttpURLConnection connection = null;
			DataOutputStream out = null;
			try {
				try {
					postUrl = new URL(url);
				} catch (MalformedURLException e1) {
					url = "http://" + url; //$NON-NLS-1$
					postUrl = new URL(url);
				}
				String protocol = postUrl.getProtocol();
				// Only http and https pass; any other scheme that parses becomes an error reported
				// after the task.
				if (protocol == null
						|| (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https"))) { //$NON-NLS-1$ //$NON-NLS-2$
					throw new PDFException("Unrecognized protocol: " + protocol); //$NON-NLS-1$
				}
				connection = (HttpURLConnection) postUrl.openConnection();
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestMethod("POST"); //$NON-NLS-1$
				connection.setRequestProperty("Accept", MIME_HTML+", "+MIME_TEXT+", "+MIME_FDF+", "+MIME_XFDF);
				connection.setRequestProperty("Solvalio-Product", productName);

				// Parse the action's flags
				int flags = action.getFlags();
				// Example: flags 6 sets INCLUDE_NO_VALUE and URL_ENCODED, giving exportEmpty true,
				// exclude false and a URL-encoded body.
				boolean exportEmpty = (flags & FLAG_INCLUDE_NO_VALUE) != 0;
				boolean exclude = (flags & FLAG_EXCLUDE_FIELDS) != 0;
				PdfArray fieldNames = action.getFields();

				// Content-Type must be set before getOutputStream is called; these branches use
				// the same priority as the writers below, SUBMIT_PDF first, then XFDF, then
				// URL-encoded, with FDF as the fallback, so flags 36 send XFDF.
				if ((flags & FLAG_SUBMIT_PDF) != 0) {
					if (callback == null) {
						throw new PDFException("Unable to save entire document."); //$NON-NLS-1$
					}
					connection.setRequestProperty("Content-Type", MIME_PDF);
				} else if ((flags & FLAG_XFDF) != 0) {
					connection.setRequestProperty("Content-Type", MIME_XFDF);
				} else if ((flags & FLAG_URL_ENCODED) != 0) {
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				} else {
					connection.setRequestProperty("Content-Type", MIME_FDF);
				}
				out = new DataOutputStream(connection.getOutputStream());

				if ((flags & FLAG_SUBMIT_PDF) != 0) {
					writeWithCallback(out, callback);
				} else if ((flags & FLAG_XFDF) != 0) {
					writeXfdf(form, out, exportEmpty, exclude, fieldNames);
				} else if ((flags & FLAG_URL_ENCODED) != 0) {
					writeUrlEncoded(form, out, exportEmpty, exclude, fieldNames, activity);
				} else {
					writeFdf(form, out, exportEmpty, exclude, fieldNames);
				}
				
				
				// getResponseCode completes the request, and the callback reads the reply from the
				// input stream before the finally block disconnects.
				this.progressDialog.dismiss();
				this.callback.onResponse(connection.getResponseCode(), connection
						.getContentType(), connection.getInputStream());
			} catch (Exception ex) {
				try {
					this.progressDialog.dismiss();
				} catch (Exception e) {
				}
				error = ex;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reports the stored failure as a long toast with the exception's message; a
			// successful run shows nothing here, leaving any feedback to onResponse.
			if (error != null) {
			    Log.e("", Log.getStackTraceString(error));
				Toast.makeText(activity, "Error encoding form data: "+error.getMessage(), Toast.LENGTH_LONG).show(); //$NON-NLS-1$
			}
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(activity);
	        this.progressDialog.setMessage(ResourceStrings.getString("submittingdata"));
			this.progressDialog.setCancelable(false);
	        this.progressDialog.show();
		}
	}

}
