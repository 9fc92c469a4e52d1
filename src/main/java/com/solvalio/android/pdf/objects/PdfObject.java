package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.path.XRefReader;
import com.solvalio.android.pdf.util.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

/**
 * Base class of all PDF objects: the defaults of PdfValue (a plain object is no number, no name, has no owner).
 */
public abstract class PdfObject implements PdfValue {

	public int intValue() {
		// Truncates, so a non-number reads as 0.
		return (int) doubleValue();
	}

	public double doubleValue() {
		return 0;
	}

	public float floatValue() {
		return (float) doubleValue();
	}

	public boolean booleanValue() {
		return false;
	}

	public boolean isKeyword(String keyword) {
		return false;
	}

	public boolean isName(String name) {
		return false;
	}

	public boolean isNamed(String name) {
		return isName(name);
	}

	public boolean matches(String name) {
		return isName(name);
	}

	public String asString() {
		return getText();
	}

	public String stringValue() {
		return getText();
	}

	public String getStringValue() {
		return getText();
	}

	public String getText() {
		return null;
	}

	public XRefReader getDocument() {
		return null;
	}

	public PdfReference getReference() {
		return null;
	}

	public PdfObject getParent() {
		return null;
	}

	public void onChildChanged(PdfValue child) {
	}

	public PdfValue resolve() throws PDFException {
		return this;
	}

	/**
	 * Value equality; a reference on either side is compared through its target.
	 */
	public boolean contentEquals(PdfValue other) {
		// Compares by value. If this object resolves to another, that target is compared instead.
		if (other == this)
			return true;
		if (other == null)
			return false;
		PdfValue self = resolve();
		if (self != this)
			return self != null && self.contentEquals(other);
		// The other side is resolved, so a reference there compares by its target.
		return isEqualTo(other.resolve());
	}

	/**
	 * Value equality with a resolved object. Simple objects compare their serialised form.
	 */
	public boolean isEqualTo(PdfValue other) throws PDFException {
		if (other == this)
			return true;
		// The classes must match exactly, so an instance of a subclass never equals one of its
		// superclass through this default.
		if (other == null || other.getClass() != getClass())
			return false;
		// Simple objects are equal when their text forms are equal.
		return toString().equals(other.toString());
	}

	/** Simple objects are immutable, so the copy is the object itself. */
	public PdfValue copy() {
		// Types with mutable state, such as PdfDictionary, override this to copy.
		return this;
	}

	/** Write the PDF syntax; the default writes toString(). */
	public void writeStream(PdfWriter writer, PdfEncryption enc, int objNum, int genNum) throws IOException, PDFException {
		writer.write(toString());
	}

	public void encryptInPlace(PdfEncryption enc, int objNum, int genNum) throws PDFException {
	}

	/**
	 * Add the references reachable from this object to the set (see PdfContainer).
	 */
	protected void collectObjects(Set setObjects) throws PDFException {
	}

	/**
	 * The PDF syntax of this object, unencrypted.
	 */
	public String toPdfString() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// No encryption and object numbers 0, so strings come out in plain form.
			writeStream(new PdfWriter(bos), null, 0, 0);
		} catch (IOException e) {
			// An IOException is rethrown as a PDFException, with the cause kept.
			throw new PDFException(e.getMessage(), e);
		}
		byte[] bytes = bos.toByteArray();
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			chars[i] = (char) (bytes[i] & 0xff);
		return new String(chars);
	}

	/**
	 * Encrypt the bytes of a string of object objNum/genNum (the string cipher of enc).
	 */
	protected static byte[] encrypt(PdfEncryption enc, int objNum, int genNum, byte[] data) throws PDFException {
		return enc.encrypt(objNum, genNum, data);
	}
}
