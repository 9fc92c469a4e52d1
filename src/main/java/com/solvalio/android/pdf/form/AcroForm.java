/*
 * Declares the document's whole form as one object. It finds a field by its full dotted name,
 * lists all fields, signature fields and the calculation order, and resets the fields. It exports
 * and imports field values as FDF, XFDF and XDP, each through either a stream or a file path. The
 * field types in this package are reached through getField and getFieldList.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.xml.XmlNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The document's interactive form: its fields, their calculation order, reset, and the field values exported
 * as and imported from FDF, XFDF and XDP.
 */
public interface AcroForm {

	void exportAsFDF(OutputStream out, String fileName, boolean exportEmpty) throws PDFException, IOException;

	void exportAsFDF(String path, boolean exportEmpty) throws PDFException, IOException;

	void exportAsXFDF(OutputStream out, String pdfHRef, boolean exportEmpty) throws PDFException;

	void exportAsXFDF(String path, boolean exportEmpty) throws PDFException;

	void exportAsXDP(OutputStream out, String pdfHRef, boolean binary) throws PDFException, IOException;

	void exportAsXDP(String path, boolean binary) throws PDFException, IOException;

	void importFDF(InputStream in) throws PDFException;

	void importFDF(String path) throws PDFException;

	/**
	 * Takes an XFDF document that is already parsed, where the two overloads below start from a
	 * stream or a path.
	 */
	void importXFDF(XmlNode doc) throws PDFException;

	void importXFDF(InputStream in) throws PDFException;

	void importXFDF(String path) throws PDFException;

	void importXDP(InputStream in) throws PDFException, IOException;

	void importXDP(String path) throws PDFException, IOException;

	FormField getField(String fullFieldName);

	Vector<FormField> getFieldList();

	Vector getSignatureFields();

	Vector getCalculationOrder();

	void resetFields() throws PDFException;
}
