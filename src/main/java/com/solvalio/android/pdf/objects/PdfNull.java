/*
 * Represents the PDF null: all instances are equal, hash to 0 and print as the keyword null.
 */
package com.solvalio.android.pdf.objects;

/**
 * The PDF null object.
 */
public class PdfNull extends PdfObject {

	public PdfNull() {
	}

	@Override
	public String toString() {
		return "null"; //$NON-NLS-1$
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PdfNull;
	}

	@Override
	public int hashCode() {
		return 0;
	}
}
