/*
 * Abstract base for annotations that carry a text body. The body is held in the contents field and
 * kept in step with the dictionary's "Contents" entry: setContents writes the entry or removes it,
 * and loading reads it after the superclass has loaded.
 */
package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

public abstract class ContentsAnnotation extends AnnotationImpl {
	protected String contents;// relevant text as a String
	
	public ContentsAnnotation(float pageHeight) {
		super(pageHeight);
	}

	/**
	 * A null text removes the "Contents" key. Without a dictionary only the field changes.
	 */
	private void applyContents(String cont, boolean doLabelUpdate) {
		this.contents = cont;
		if (dictionary != null) {
			if (contents != null) {
				dictionary.put("Contents", new PdfString(contents)); //$NON-NLS-1$
			} else {
				dictionary.remove("Contents");						 //$NON-NLS-1$
			}
		}
	}
	
	@Override
	protected void loadFromDictionary(PdfDictionary dict, PageContext pageCntx,	PageResources rsrcs, Destinations destinations, float pageHeight) throws PDFException {
		// The superclass loads first. If the "Contents" key is absent, the field keeps whatever
		// value it already had, and a present value is read as a PdfString.
		super.loadFromDictionary(dict, pageCntx, rsrcs, destinations, pageHeight);
		if (dict.get("Contents") != null) //$NON-NLS-1$
			contents = ((PdfString) dict.get("Contents")).getString(); //$NON-NLS-1$
	}


	@Override
	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		applyContents(contents, true);
	}
}
