package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.path.XRefReader;
import com.solvalio.android.pdf.util.PdfWriter;

import java.io.IOException;

/**
 * An indirect reference "n g R". It resolves through its document, is the parent of the object it points to
 * (so an edit of that object marks the document modified), and answers the value methods for its target.
 * Equal references have the same number, generation and document.
 */
public class PdfReference extends PdfObject {

	private final XRefReader document;
	private final int objNum;
	private final int genNum;

	public PdfReference(XRefReader document, int objNum, int genNum) {
		this.document = document;
		this.objNum = objNum;
		this.genNum = genNum;
	}

	public int getObjectNumber() {
		return objNum;
	}

	public int getGeneration() {
		return genNum;
	}

	@Override
	public XRefReader getDocument() {
		return document;
	}

	@Override
	public PdfReference getReference() {
		return this;
	}

	/** The object as stored (may be a PdfDeferredObject), or null when missing. */
	public PdfValue getTarget() throws PDFException {
		// Without a document there is nothing to look up, so the reference counts as missing.
		return document != null ? document.resolveObject(this) : null;
	}

	/** The referenced object, or null when missing. */
	public PdfValue getObject() throws PDFException {
		PdfValue target = getTarget();
		// Only one level of deferral is unwrapped; a plain target is returned as it is.
		if (target instanceof PdfDeferredObject)
			target = ((PdfDeferredObject) target).getWrapped();
		return target;
	}

	@Override
	public PdfValue resolve() throws PDFException {
		return getObject();
	}

	/** The target changed: the document is modified, in this object. */
	@Override
	public void onChildChanged(PdfValue child) {
		// A reference without a document has nowhere to report the change.
		if (document != null)
			document.objectChanged(this);
	}

	@Override
	public double doubleValue() {
		PdfValue t = getObject();
		// A missing target reads as 0, false or null in these value methods, so callers need no
		// null check.
		return t != null ? t.doubleValue() : 0;
	}

	@Override
	public int intValue() {
		PdfValue t = getObject();
		return t != null ? t.intValue() : 0;
	}

	@Override
	public boolean booleanValue() {
		PdfValue t = getObject();
		return t != null && t.booleanValue();
	}

	@Override
	public boolean isName(String name) {
		PdfValue t = getObject();
		return t != null && t.isName(name);
	}

	@Override
	public String getText() {
		PdfValue t = getObject();
		return t != null ? t.getText() : null;
	}

	/** References are compared as references. */
	@Override
	public boolean isEqualTo(PdfValue other) {
		return equals(other);
	}

	@Override
	public boolean contentEquals(PdfValue other) {
		// Two references to the same object are equal in content even when the target is missing;
		// otherwise the target is compared with other as given.
		if (equals(other))
			return true;
		PdfValue t = getObject();
		return t != null && other != null && t.contentEquals(other);
	}

	@Override
	public void writeStream(PdfWriter writer, PdfEncryption enc, int objNum, int genNum) throws IOException, PDFException {
		// References are written as n g R and never encrypted. The objNum and genNum parameters
		// name the containing object and are not used; toString uses this reference's own numbers.
		writer.write(toString());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof PdfReference))
			return false;
		PdfReference r = (PdfReference) o;
		// The document is compared by identity, so the same numbers in two documents make
		// different references.
		return r.objNum == objNum && r.genNum == genNum && r.document == document;
	}

	@Override
	public int hashCode() {
		// The document is left out of the hash. That stays consistent with equals, but references
		// from different documents can collide.
		return objNum * 31 + genNum;
	}

	@Override
	public String toString() {
		return objNum + " " + genNum + " R"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
