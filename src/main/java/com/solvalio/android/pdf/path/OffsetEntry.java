/*
 * Loads an indirect object stored at a byte offset by parsing "n g obj ... endobj" there. The
 * decrypting load searches the whole file when the header at the offset is wrong, and caches the
 * result when canKeep allows; the other load parses without a decrypter and never fills that
 * cache.
 */
package com.solvalio.android.pdf.path;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;

/**
 * An object stored at a byte offset of the file ("n g obj ... endobj").
 */
public class OffsetEntry extends XRefEntry {

	private final long offset;
	private PdfValue object;

	public OffsetEntry(long offset) {
		this.offset = offset;
	}

	public long getOffset() {
		return offset;
	}

	@Override
	public synchronized PdfValue load(XRefReader reader, PdfReference ref) throws PDFException {
		addHybridEntries(reader);
		if (object != null)
			return object;
		// Passing ref makes readIndirectObject throw when the header at offset carries another
		// object number.
		return adopt(ObjectParser.readIndirectObject(new TokenSource(reader.content, offset), reader, null, ref), ref);
	}

	@Override
	public synchronized PdfValue load(XRefReader reader, PdfEncryption decrypter, PdfReference ref) throws PDFException {
		if (object != null)
			return object;
		if (isEncryptDict(reader, ref))
			decrypter = null;
		PdfValue obj;
		try {
			obj = ObjectParser.readIndirectObject(new TokenSource(reader.content, offset), reader, decrypter, ref);
		} catch (PDFException e) {
			// The offset is wrong: look for the object in the whole file
			long found = XRefScanner.findObject(reader, ref);
			// A search that finds this same offset would only repeat the failure, so the error is
			// logged and null is returned.
			if (found < 0 || found == offset) {
				AppLog.log(e);
				return null;
			}
			obj = ObjectParser.readIndirectObject(new TokenSource(reader.content, found), reader, decrypter, ref);
		}
		adopt(obj, ref);
		if (canKeep(reader, decrypter, ref))
			object = obj;
		return obj;
	}
}
