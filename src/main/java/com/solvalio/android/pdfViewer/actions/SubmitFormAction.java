package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.objects.PdfArray;

/**
 * Send the form's fields to an address (/SubmitForm).
 */
public class SubmitFormAction extends Action {
	private String submitURL;
	private int flags;
	private PdfArray fields;

	/**
	 * @param flags  the /Flags entry (PDF 32000 table 237)
	 */
	public SubmitFormAction(String submitURL, int flags) {
		this.submitURL = submitURL;
		// Fields stay null, meaning all fields, until setFields is called.
		this.flags = flags;
	}

	@Override
	public String getActionType() {
		return "SubmitForm";
	}

	@Override
	public String getActionTypeDesc() {
		return "Submit a Form";
	}

	public String getSubmitURL() {
		return submitURL;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * @return the /Fields entry: the fields sent, or left out with the Include/Exclude flag; null for all
	 */
	public PdfArray getFields() {
		return fields;
	}

	public void setFields(PdfArray fields) {
		this.fields = fields;
	}
}
