/*
 * Declares what a screen holding an open PDFDocument offers to dialogs and drawing tools: activity
 * and context, drawing-tool control, saving, signing, page and document creation, and annotation
 * dialog builders. PkcsLoginDialog calls getActivity for error toasts and signAndSaveAs once a key
 * store has loaded.
 */
package com.solvalio.notes.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public interface DocumentHost {
	Activity getActivity();

	Context getContext();

	public void startDrawingTool(AnnotDrawingTool adt);

	public void clearDrawingTool();

	public void signAndSaveAs(SignatureField sf, SigningInformation signInfo);

	public void save();

	public void save(String sPDFPath);

	public void saveAs();

	public void addNewPage();

	public void newDoc();
	
	public PDFDocument getDocument();

	public Dialog initAnnotContextDialog(AnnotComponent ac);

	public Dialog initAnnotPropsDialog(AnnotComponent ac, boolean bCreatingNew);

}
