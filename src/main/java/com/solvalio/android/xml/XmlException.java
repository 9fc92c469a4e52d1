package com.solvalio.android.xml;

/**
 * XML that cannot be read.
 */
public class XmlException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is the parser's and can be null.
	 */
	public XmlException(String message) {
		super(message);
	}
}
