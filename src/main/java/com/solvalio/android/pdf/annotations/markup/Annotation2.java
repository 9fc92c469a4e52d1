package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.TriggerActions;

import java.util.List;

/**
 * The class behind the Annotation interface; so far what the viewer calls.
 */
public abstract class Annotation2 implements Annotation {

	public abstract PDFPage getPage();

	public abstract List<Action> getActions(PDFPage page) throws PDFException;

	public abstract TriggerActions getTriggerActions();
}
