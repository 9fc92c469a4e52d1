/*
 * Type 4 function that requires a Range. It reads the stream's decoded bytes as ISO-8859-1 text,
 * one char per byte, and parses them once into a calculator that compute runs on the clipped
 * inputs. A stream without data becomes empty text, which the calculator rejects because it has no
 * '{'.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

/**
 * Type 4 function: a program in the PostScript calculator language.
 */
class PostScriptFunction extends ColorFunction {
	private final PostScriptCalculator program;

	PostScriptFunction(PdfStream stream) throws PDFException {
		super(stream, 1);
		if (range == null)
			throw new PDFException("Missing range in type 4 function.");
		byte[] code = stream.getDecodedBytes();
		program = new PostScriptCalculator(new String(code == null ? new byte[0] : code, java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	@Override
	protected void compute(float[] in, float[] out) throws PDFException {
		program.execute(in, out);
	}
}
