package com.solvalio.android.pdf.path;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.source.InputStreamPDFSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an FDF file (or any PDF-syntax file) from a stream and gives its trailer.  The file is read
 * into memory and indexed like a PDF (FDF files usually have no cross-reference table, so the index
 * is rebuilt by scanning); references in the objects resolve through that index.
 */
public class PdfObjectParser {

	private final InputStream input;
	private XRefReader document;

	public PdfObjectParser(InputStream input) {
		this.input = input;
	}

	/**
	 * Parse the file; return its trailer (for FDF: /Root points to the catalog with the /FDF dictionary).
	 */
	public PdfDictionary parse() throws IOException {
		try {
			// The PDFException becomes an IOException, keeping it as the cause.
			document = new XRefReader(new InputStreamPDFSource(input), null);
		} catch (PDFException e) {
			throw new IOException("Invalid FDF data: " + e.getMessage(), e);
		}
		return document.getTrailer();
	}

	/**
	 * The document the parsed objects belong to (after parse()).
	 */
	public XRefReader getDocument() {
		// Null before parse(), or when parse() threw.
		return document;
	}
}
