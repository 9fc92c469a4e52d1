package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.SquareAnnotation;
import com.solvalio.android.pdf.form.fields.AcroFormImpl;
import com.solvalio.android.pdf.form.fields.SignatureFormField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.notes.dialogs.signature.PkcsLoginDialog;
import com.solvalio.notes.host.DocumentHost;
import com.solvalio.viewer.render.ViewerUtils;

/**
 * Draws where a signature goes: on release a signature field is made there, on the page it was drawn on (/P), and
 * PkcsLoginDialog asks for the key that signs it. The field joins the document when it is signed.
 */
public class SignatureDrawingTool extends AnnotDrawingTool {

	public SignatureDrawingTool(Context context) {
		super(context);
	}

	/**
	 * A frame that shows the field's rectangle while it is drawn.
	 */
	@Override
	protected Annotation initAnnot(PointF point) {
		SquareAnnotation frame = new SquareAnnotation((String) null);
		frame.setBorderWidth(1);
		frame.setColor(Color.BLUE);
		// This frame is only a preview. It is never added to the page, because finishDrawing is
		// replaced here.
		frame.setRectangle(startPoint.x, startPoint.y, 0, 0);
		return frame;
	}

	@Override
	protected void finishDrawing() {
		DocumentHost host = (DocumentHost) getViewer();
		endTool();
		if (m_Annot == null) {
			return;
		}
		try {
			PDFDocument doc = host.getDocument();
			PDFPage page = pageView.getPage();
			// A document without an AcroForm gets a new one to hold the field.
			AcroFormImpl form = doc.getAcroForm() != null ? doc.getAcroForm() : new AcroFormImpl(doc);
			// The display rectangle is passed together with the page's height and rotation.
			SignatureFormField field = SignatureFormField.createField(form, null, SignatureFormField.SIGNATURE, new RectF(m_Annot.getRectangle()),
					page.flipHeight(), page.getPageRotation());
			// /P ties the field to the page it was drawn on.
			field.getDictionary().put("P", page.getPageDict().getReference()); //$NON-NLS-1$
			// The field is handed to the dialog and not added here.
			new PkcsLoginDialog(getContext(), host, field).show();
		} catch (PDFException e) {
			ViewerUtils.showErrorToast(getViewer().getActivity(), e);
		}
	}
}
