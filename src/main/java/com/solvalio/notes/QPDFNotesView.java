package com.solvalio.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.Annotation2;
import com.solvalio.android.pdf.annotations.markup.CircleAnnotation;
import com.solvalio.android.pdf.annotations.markup.InkAnnotation;
import com.solvalio.android.pdf.annotations.markup.LineAnnot;
import com.solvalio.android.pdf.annotations.markup.LineAnnotation;
import com.solvalio.android.pdf.annotations.markup.LinkAnnotation;
import com.solvalio.android.pdf.annotations.markup.SquareAnnotation;
import com.solvalio.android.pdf.annotations.markup.TextMarkupAnnotation;
import com.solvalio.android.pdf.annotations.markup.TypewriterAnnotation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.annotprops.CirclePropsDialog;
import com.solvalio.notes.dialogs.annotprops.FreeTextPropsDialog;
import com.solvalio.notes.dialogs.annotprops.InkPropsPane;
import com.solvalio.notes.dialogs.annotprops.LinePropsPane;
import com.solvalio.notes.dialogs.annotprops.MarkupPropsDialog;
import com.solvalio.notes.dialogs.annotprops.SquarePropsDialog;
import com.solvalio.notes.dialogs.annotprops.TypewriterPropsDialog;
import com.solvalio.notes.host.DocumentHost;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The viewer with notes: the annotation tools of ToolbarNotes, selecting, moving, editing and deleting annotations,
 * and new, add page, save and save as.
 */
public class QPDFNotesView extends QPDFViewerView implements DocumentHost {

	public QPDFNotesView(Context context) {
		super(context);
	}

	@Override
	public boolean isNotesEnabled() {
		return true;
	}

	@Override
	public PDFDocument getDocument() {
		return handler.getDocument();
	}

	@Override
	public void startDrawingTool(AnnotDrawingTool tool) {
		clearAnnotationSelection();
		handler.getPageTouchListener().setDrawingTool(tool);
	}

	@Override
	public void clearDrawingTool() {
		handler.getPageTouchListener().clearDrawingTool();
		handler.getToolbarController().clearToolSelection();
	}

	/**
	 * Draws the page's annotations again, after one was added or changed.
	 */
	public void redrawCachedAnnots(PDFPageView pageView) {
		pageView.redraw();
	}

	@Override
	public AnnotComponent initAnnotComponent(Annotation2 annot, PDFPageView pageView) {
		return annot instanceof LinkAnnotation ? super.initAnnotComponent(annot, pageView) : new AnnotComponentHideable(annot, pageView);
	}

	/**
	 * What a long press on an annotation offers: its properties, or deleting it.
	 */
	@Override
	public Dialog initAnnotContextDialog(final AnnotComponent ac) {
		String[] items = { ResourceStrings.getString("properties"), ResourceStrings.getString("delete") }; //$NON-NLS-1$ //$NON-NLS-2$
		return new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					initAnnotPropsDialog(ac, false).show();
				} else {
					ac.delete();
				}
			}
		}).create();
	}

	/**
	 * The props dialog of the annotation's kind; the base dialog shows the contents.
	 */
	@Override
	public Dialog initAnnotPropsDialog(AnnotComponent ac, boolean creatingNew) {
		Annotation annot = ac.getAnnot();
		if (annot instanceof SquareAnnotation) {
			return new SquarePropsDialog(getActivity(), ac, creatingNew);
		} else if (annot instanceof CircleAnnotation) {
			return new CirclePropsDialog(getActivity(), ac, creatingNew);
		} else if (annot instanceof LineAnnot) {
			return new LinePropsPane(getActivity(), ac, creatingNew);
		} else if (annot instanceof InkAnnotation) {
			return new InkPropsPane(getActivity(), ac, creatingNew);
		} else if (annot instanceof TypewriterAnnotation) {
			return new TypewriterPropsDialog(getActivity(), ac, creatingNew);
		} else if (annot instanceof LineAnnotation) {
			return new FreeTextPropsDialog(getActivity(), ac, creatingNew);
		} else if (annot instanceof TextMarkupAnnotation) {
			return new MarkupPropsDialog(getActivity(), ac, creatingNew);
		}
		return new AnnotationPropsDialog(getActivity(), ac, creatingNew) {
		};
	}

	/**
	 * Shows a new document of one empty page.
	 */
	@Override
	public void newDoc() {
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", //$NON-NLS-1$ //$NON-NLS-2$
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>" }; //$NON-NLS-1$
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n"); //$NON-NLS-1$
		StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n"); //$NON-NLS-1$
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length())); //$NON-NLS-1$
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$
		loadDocument(new ByteArrayInputStream(pdf.toString().getBytes()));
	}

	/**
	 * Adds an empty page at the end and shows it.
	 */
	@Override
	public void addNewPage() {
		PDFDocument doc = getDocument();
		if (doc == null) {
			return;
		}
		doc.addPage();
		handler.setDocument(doc, handler.getScale());
		final int last = doc.getPageCount();
		post(new Runnable() {
			@Override
			public void run() {
				handler.getCurrentLayout().goToPage(last);
			}
		});
	}

	/**
	 * Writes the document back to its file; a document that has none asks for a path.
	 */
	@Override
	public void save() {
		if (getDocument() != null && getDocument().getPDFSource() instanceof FilePDFSource) {
			save(((FilePDFSource) getDocument().getPDFSource()).getPath());
		} else {
			saveAs();
		}
	}

	/**
	 * Writes the document, with its changed annotations, to this path: first to a file beside it, which then takes its place.
	 */
	@Override
	public void save(String path) {
		PDFDocument doc = getDocument();
		if (doc == null) {
			return;
		}
		File file = new File(path);
		File part = new File(path + ".part"); //$NON-NLS-1$
		try {
			for (int i = 0; i < doc.getPageCount(); i++) {
				for (Annotation annot : doc.getPage(i).getAnnotations()) {
					if (annot instanceof Annotation2 && ((Annotation2) annot).isChanged()) {
						((Annotation2) annot).createDictionary(doc, true);
					}
				}
			}
			OutputStream out = new FileOutputStream(part);
			try {
				doc.save(out);
			} finally {
				out.close();
			}
			if (!part.renameTo(file)) {
				throw new IOException(path);
			}
			handler.getToolbarController().documentSaved(path);
		} catch (IOException e) {
			part.delete();
			ViewerUtils.showErrorToast(getActivity(), e);
		} catch (PDFException e) {
			part.delete();
			ViewerUtils.showErrorToast(getActivity(), e);
		}
	}

	/**
	 * Asks for a path and writes the document there.
	 */
	@Override
	public void saveAs() {
		final EditText path = new EditText(getContext());
		path.setSingleLine(true);
		new AlertDialog.Builder(getContext()).setTitle(ResourceStrings.getString("saveas")).setView(path) //$NON-NLS-1$
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						save(path.getText().toString().trim());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Signing comes with the signatures issue.
	 */
	@Override
	public void signAndSaveAs(SignatureField sf, SigningInformation signInfo) {
	}
}
