package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.PdfWriter;

import java.io.IOException;
import java.util.Vector;

/**
 * Writes a list's values as a /V array of strings.
 */
final class ListValueWriter {
	private ListValueWriter() {
	}

	/**
	 * Each value is written as a PDF string followed by a space, so an empty list gives "[]"; a
	 * null element becomes the text "null".
	 */
	static void write(Vector values, PdfWriter writer) throws IOException {
		writer.writeText("["); //$NON-NLS-1$
		for (int i = 0; i < values.size(); i++) {
			writer.write(new PdfString(String.valueOf(values.get(i))));
			writer.writeText(" "); //$NON-NLS-1$
		}
		writer.writeText("]\n"); //$NON-NLS-1$
	}
}
