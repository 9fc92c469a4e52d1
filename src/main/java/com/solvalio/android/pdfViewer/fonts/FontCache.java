package com.solvalio.android.pdfViewer.fonts;

import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdfViewer.content.PageContext;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * The fonts of one document, read once per font dictionary (by its reference, or by the
 * dictionary itself when it is direct). The cached fonts are at size 1; PdfFont.create derives the size.
 */
public class FontCache {
	private final HashMap<Object, PdfFont> byReference = new HashMap<Object, PdfFont>();
	private final IdentityHashMap<PdfDictionary, PdfFont> byDictionary = new IdentityHashMap<PdfDictionary, PdfFont>();

	public FontCache() {
	}

	/**
	 * Returns the size-1 font shared by every page of the document; callers get their size through
	 * PdfFont.create, never by changing this instance.
	 */
	public synchronized PdfFont get(PdfDictionary fontDict, PageContext ctx) {
		Object key = referenceOf(fontDict);
		// Indirect dictionaries are keyed by their reference, so every load of the same object
		// shares one entry; direct ones are keyed by identity, so two equal direct dictionaries
		// are read twice.
		PdfFont font = key != null ? byReference.get(key) : byDictionary.get(fontDict);
		if (font == null) {
			font = PdfFont.load(fontDict);
			if (key != null)
				byReference.put(key, font);
			else
				byDictionary.put(fontDict, font);
		}
		return font;
	}

	/** The reference of an indirect font dictionary; null for a direct one (whose getReference is its container's). */
	private static PdfReference referenceOf(PdfDictionary fontDict) {
		PdfReference ref = fontDict.getReference();
		try {
			// A direct dictionary reports its container's reference, so only a reference that
			// resolves to this very dictionary is used; a failing lookup counts as direct.
			return ref != null && ref.getObject() == fontDict ? ref : null;
		} catch (Exception ex) {
			return null;
		}
	}

	public synchronized void clear() {
		byReference.clear();
		byDictionary.clear();
	}
}
