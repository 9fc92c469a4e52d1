/*
 * Resolves an object stored inside an object stream by asking the shared ObjectStream for this
 * entry's object number and passing the result through adopt; the decrypting load caches the value
 * when canKeep allows.
 */
package com.solvalio.android.pdf.path;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;

/**
 * An object stored in an object stream (/Type /ObjStm).
 */
public class CompressedEntry extends XRefEntry {

	private final ObjectStream stream;
	private final PdfReference ref;
	private PdfValue object;

	public CompressedEntry(ObjectStream stream, PdfReference ref) {
		this.stream = stream;
		this.ref = ref;
	}

	public ObjectStream getObjectStream() {
		return stream;
	}

	@Override
	public synchronized PdfValue load(XRefReader reader, PdfReference ref) throws PDFException {
		addHybridEntries(reader);
		// The cached value is only ever set by the decrypting load, so this returns early only
		// after that load has kept an object.
		if (object != null)
			return object;
		PdfValue obj = stream.getObject(this.ref.getObjectNumber(), null, false);
		if (obj == null)
			throw new PDFException("Object " + ref + " not found in object stream " + stream.getNumber());
		return adopt(obj, ref);
	}

	@Override
	public synchronized PdfValue load(XRefReader reader, PdfEncryption decrypter, PdfReference ref) throws PDFException {
		if (object != null)
			return object;
		// The same flag decides whether the stream may retain the object and whether this entry
		// caches it.
		boolean keep = canKeep(reader, decrypter, ref);
		PdfValue obj;
		try {
			obj = adopt(stream.getObject(this.ref.getObjectNumber(), decrypter, keep), ref);
		} catch (PDFException e) {
			// a broken object stream: its objects are null, as missing objects are
			AppLog.log(e);
			// Unlike the other load, a failing stream yields null instead of throwing.
			return null;
		}
		if (keep)
			object = obj;
		return obj;
	}
}
