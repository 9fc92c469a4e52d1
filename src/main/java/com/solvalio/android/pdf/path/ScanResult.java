package com.solvalio.android.pdf.path;

import com.solvalio.android.pdf.objects.PdfDictionary;

import java.util.Hashtable;

/**
 * What XRefScanner found by reading a whole file.
 */
public class ScanResult {

	/** The trailer (the last one, completed with the keys of earlier ones), or null. */
	public PdfDictionary trailer;

	/** Offset of the last cross-reference stream object, or -1. */
	public long offset = -1L;

	/** PdfReference to XRefEntry (OffsetEntry) for every "n g obj" found; later ones win. */
	public Hashtable objectIndex = new Hashtable();

	/**
	 * The largest object number in the index; addStreamEntries raises it with Math.max. It is 0
	 * until set.
	 */
	public int maxObjectNumber;

	/** Offset of the last cross-reference section (table or stream), or -1. */
	public long xrefOffset = -1L;
}
