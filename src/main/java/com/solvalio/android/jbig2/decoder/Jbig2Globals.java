package com.solvalio.android.jbig2.decoder;

import org.apache.pdfbox.jbig2.JBIG2Globals;

/**
 * The global segments of a /JBIG2Globals stream, read once and shared by the images that use them.
 */
public class Jbig2Globals {

	/**
	 * Package-private: only this package can build one or reach the library's globals.
	 */
	final JBIG2Globals globals;

	Jbig2Globals(JBIG2Globals globals) {
		this.globals = globals;
	}
}
