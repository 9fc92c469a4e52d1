package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;

import java.io.UnsupportedEncodingException;

/**
 * Action for running a javascript
 *
 */
public class JSAction extends Action {

	public static String ACTION_TYPE_DESCRIPTION = "Javascript Action";

	private PdfReference action;
	private String javascript;

	/**
	 * @param r  reference to the stream holding the javascript
	 */
	public JSAction(PdfReference r) {
		action = r;
	}

	/**
	 *
	 * @param js  javascript
	 */
	public JSAction(String js) {
		this.javascript = js;
	}

	@Override
	public String getActionType() {
		return "JavaScript";
	}

	@Override
	public String getActionTypeDesc() {
		return ACTION_TYPE_DESCRIPTION;
	}

	/**
	 * returns the JavaScript
	 *
	 * @return the javascript, or null if there is none
	 * @throws PDFException
	 */
	public String getJavascript() throws PDFException {
		// An inline script given to the constructor takes precedence. The referenced stream is
		// decoded again on every call; the result is not kept.
		if (javascript != null)
			return javascript;

		if (action != null){

			PdfStream ps = (PdfStream)action.getObject();
			byte[] buf = ps.getDecodedBytes();
			if (buf != null){
				// Bytes FE FF, which read as -2 and -1 in signed Java bytes, mark UTF-16BE text.
				// The decoder keeps the marker, so the string starts with U+FEFF.
				if (buf.length >= 2 && buf[0] == -2 && buf[1] == -1){
					try {
						//assumed UTF16 big endian
						return new String(buf, "UTF-16BE");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					// Without the marker, each byte becomes one character, read as Latin-1.
					try {
						return new String(buf, "ISO-8859-1");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Reached when there is no script, the stream yields no bytes, or the charset is
		// unavailable.
		return null;
	}

	@Override
	public String toString() {
		return ACTION_TYPE_DESCRIPTION;
	}
}
