package com.solvalio.viewer.render;

import android.graphics.Picture;

import com.solvalio.android.pdf.path.PathPicture;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * A page's recorded drawing, shared by the tiles of that page.
 */
class PageDrawable {
	/**
	 * Either a PathPicture or a Picture; which constructor built it decides the type.
	 */
	final Object content;
	final Object tileId;

	PageDrawable(PathPicture picture, PDFPage page) {
		content = picture;
		tileId = page;
	}

	PageDrawable(Picture picture, PDFPage page) {
		content = picture;
		tileId = page;
	}
}
