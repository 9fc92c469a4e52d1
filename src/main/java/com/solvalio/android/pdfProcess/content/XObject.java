package com.solvalio.android.pdfProcess.content;

/**
 * An XObject as seen from a content stream: the resource name it is drawn with ("/name Do").
 */
public class XObject {
	/**
	 * The key of the XObject resource dictionary, for example Im1 as ContentPainter makes it.
	 */
	public String name;

	public XObject(String name) {
		this.name = name;
	}
}
