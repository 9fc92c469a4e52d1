package com.solvalio.android.pdf.util;

import com.solvalio.android.pdf.source.PDFSource;

import java.io.File;

/**
 * File names as exported forms refer to their PDF.
 */
public final class PdfFileUtil {
	private PdfFileUtil() {
	}

	/**
	 * The PDF's path relative to the folder of the exported file, or its name when it has no path there.
	 */
	public static String relativeName(File exported, PDFSource pdf) {
		String path = pdf != null ? pdf.getPath() : null;
		if (path == null) {
			return pdf != null ? pdf.getName() : null;
		}
		File dir = exported.getAbsoluteFile().getParentFile();
		String pdfPath = new File(path).getAbsolutePath();
		// The separator is appended so that a sibling such as /a/bc is not taken to be inside
		// /a/b.
		if (dir != null && pdfPath.startsWith(dir.getPath() + File.separator)) {
			return pdfPath.substring(dir.getPath().length() + 1);
		}
		// A PDF outside that folder gets its absolute path.
		return pdfPath;
	}
}
