package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.path.XRefReader;
import com.solvalio.android.pdf.util.PdfWriter;

import java.io.IOException;

/**
 * A PDF value: null, boolean, number, string, name, array, dictionary, stream, reference or (content) operator.
 * PdfObject is the base class that implements it; a PdfReference answers the value methods for its target.
 */
public interface PdfValue {

	/** Integer value of a number (0 for other objects). */
	public int intValue();

	/** Real value of a number (0 for other objects). */
	public double doubleValue();

	public float floatValue();

	/** Value of a boolean (false for other objects). */
	public boolean booleanValue();

	/** True for an operator/keyword token with this text. */
	public boolean isKeyword(String keyword);

	/** Name tests, case-insensitive; false for objects that are not names. Synonyms. */
	public boolean isName(String name);

	public boolean isNamed(String name);

	/**
	 * This is a name test like isName; PdfString.matches(PdfValue) is a different overload that
	 * compares bytes.
	 */
	public boolean matches(String name);

	/** Text of a string (decoded) or name (without slash); null for other objects unless they have a plain text form. Synonyms. */
	public String asString();

	public String stringValue();

	public String getStringValue();

	public String getText();

	/** The document (XRefReader) that owns this object, or null. */
	public XRefReader getDocument();

	/** The indirect reference under which this object is stored, or null. */
	public PdfReference getReference();

	/**
	 * Change notices travel up through parents. A PdfReference parent turns them into a
	 * modification of its document.
	 */
	public PdfObject getParent();

	/** Called by a child container when it changed. */
	public void onChildChanged(PdfValue child);

	/** A reference gives its target, other objects give themselves. */
	public PdfValue resolve() throws PDFException;

	/** Value equality (references compare as references inside containers). */
	public boolean contentEquals(PdfValue other);

	/**
	 * Unlike contentEquals this may throw. PdfReference and PdfString implement it as plain
	 * equality, without resolving.
	 */
	public boolean isEqualTo(PdfValue other) throws PDFException;

	/** A copy of this value; containers are copied deeply (up to references). */
	public PdfValue copy();

	/** Write the PDF syntax of this object; strings and stream data are encrypted when enc is not null. */
	public void writeStream(PdfWriter writer, PdfEncryption enc, int objNum, int genNum) throws IOException, PDFException;

	/** Encrypt the strings (and stream data) of this object in place, for the given object number. */
	public void encryptInPlace(PdfEncryption enc, int objNum, int genNum) throws PDFException;
}
