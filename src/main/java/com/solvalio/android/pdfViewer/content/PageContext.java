package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.ColorSpaceFactory;
import com.solvalio.android.pdfViewer.fonts.FontCache;
import com.solvalio.android.pdfViewer.function.TintTransformCache;
import com.solvalio.android.pdfViewer.images.ImageFactory;
import com.solvalio.android.pdfViewer.pattern.PatternFactory;

/**
 * What the drawing of a document's pages shares: the layers (optional content) and the caches of
 * colour spaces, tint transforms, images, patterns and fonts. Make one per document and pass it to
 * every renderer of its pages.
 */
public class PageContext {
	private final LayerManager layers;
	/**
	 * Created eagerly, so getColorSpaces needs no lock. The other caches are made on first use
	 * under the instance lock, so threads drawing pages of one document share a single instance of
	 * each.
	 */
	private final ColorSpaces colorSpaces = new ColorSpaces();
	private TintTransformCache tintTransforms;
	private ImageFactory imageFactory;
	private PatternFactory patternFactory;
	private FontCache fontCache;

	public PageContext() {
		// Without a layer manager all optional content is visible.
		this(null);
	}

	public PageContext(LayerManager layers) {
		this.layers = layers;
	}

	/**
	 * Colour spaces by name or array: convert() is ColorSpaceFactory.getColorSpace.
	 */
	public static class ColorSpaces {
		private final ColorSpaceFactory factory = new ColorSpaceFactory();

		public ColorSpace convert(PdfValue colorSpace, PageResources res, PageContext ctx) throws PDFException {
			return factory.getColorSpace(colorSpace, res, ctx);
		}

		public ColorSpaceFactory getFactory() {
			return factory;
		}
	}

	public ColorSpaces getColorSpaces() {
		return colorSpaces;
	}

	public synchronized TintTransformCache getTintTransforms() {
		if (tintTransforms == null)
			tintTransforms = new TintTransformCache();
		return tintTransforms;
	}

	/**
	 * The layers that decide optional content, or null (all content visible).
	 */
	public LayerManager getOptionalContent() {
		return layers;
	}

	public synchronized ImageFactory getImageFactory() {
		if (imageFactory == null)
			imageFactory = new ImageFactory();
		return imageFactory;
	}

	public synchronized PatternFactory getPatternFactory() {
		if (patternFactory == null)
			patternFactory = new PatternFactory();
		return patternFactory;
	}

	public synchronized FontCache getFontCache() {
		if (fontCache == null)
			fontCache = new FontCache();
		return fontCache;
	}
}
