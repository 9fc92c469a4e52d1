package com.solvalio.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.android.pdf.annotations.markup.CircleAnnotation;
import com.solvalio.android.pdf.annotations.markup.InkAnnotation;
import com.solvalio.android.pdf.annotations.markup.LineAnnot;
import com.solvalio.android.pdf.annotations.markup.LineAnnotation;
import com.solvalio.android.pdf.annotations.markup.LinkAnnotation;
import com.solvalio.android.pdf.annotations.markup.SquareAnnotation;
import com.solvalio.android.pdf.annotations.markup.TextMarkupAnnotation;
import com.solvalio.android.pdf.annotations.markup.TypewriterAnnotation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.fields.AcroFormImpl;
import com.solvalio.android.pdf.form.fields.SignatureFormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.signature.ByteRangePair;
import com.solvalio.android.pdf.signature.SignatureSupport;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * The viewer with notes: the annotation tools of ToolbarNotes, selecting, moving, editing and deleting annotations,
 * and new, add page, save and save as.
 */
public class QPDFNotesView extends QPDFViewerView implements DocumentHost {
	/** The bytes kept for a signature in /Contents. */
	private static final int CONTENTS_SIZE = 8192;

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
	public AnnotComponent initAnnotComponent(AnnotationImpl annot, PDFPageView pageView) {
		// Link annotations keep the base component; every other kind gets the hideable one.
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
				// which is the item index: 0 is properties, 1 is delete.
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
		// The first matching type wins, so a type that extends another listed here must be checked
		// before it.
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
		// Any other kind gets the base dialog through an empty subclass.
		return new AnnotationPropsDialog(getActivity(), ac, creatingNew) {
		};
	}

	/**
	 * Shows a new document of one empty page.
	 */
	@Override
	public void newDoc() {
		// Objects are numbered 1..3 by position, so the "2 0 R" and "3 0 R" references depend on
		// this order. The page is 612 x 792 points.
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", //$NON-NLS-1$ //$NON-NLS-2$
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>" }; //$NON-NLS-1$
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n"); //$NON-NLS-1$
		// Entry 0 is the head of the free list, and "0 4" covers it plus the three objects. Each
		// entry has the fixed 20-byte layout.
		StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n"); //$NON-NLS-1$
		for (int i = 0; i < objects.length; i++) {
			// The offset is taken before the object is appended, so it points at "N 0 obj". The
			// text is ASCII, so characters equal bytes.
			xref.append(String.format("%010d 00000 n \n", pdf.length())); //$NON-NLS-1$
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// startxref must give the offset of the "xref" keyword.
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// The offsets above hold only while every character encodes as one byte.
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
		// Set again so the view picks up the new page count.
		handler.setDocument(doc, handler.getScale());
		final int last = doc.getPageCount();
		// Posted, so the page change runs after this call returns and after work already queued.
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
		// Only a document read from a file has a path. Others, such as one made by newDoc, are
		// sent to saveAs.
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
		// The document is written to ".part" beside the target and then renamed over it, so a
		// failed write never touches the existing file.
		File part = new File(path + ".part"); //$NON-NLS-1$
		try {
			// Changed annotations must be in their dictionaries before doc.save writes them.
			storeChangedAnnotations(doc);
			OutputStream out = new FileOutputStream(part);
			try {
				doc.save(out);
			} finally {
				out.close();
			}
			// A failed rename is reported as an IOException naming the path.
			if (!part.renameTo(file)) {
				throw new IOException(path);
			}
			handler.getToolbarController().documentSaved(path);
		} catch (IOException e) {
			// The partial file is removed on either kind of failure.
			part.delete();
			ViewerUtils.showErrorToast(getActivity(), e);
		} catch (PDFException e) {
			part.delete();
			ViewerUtils.showErrorToast(getActivity(), e);
		}
	}

	/**
	 * Writes the changed annotations into their dictionaries.
	 */
	private void storeChangedAnnotations(PDFDocument doc) {
		for (int i = 0; i < doc.getPageCount(); i++) {
			for (Annotation annot : doc.getPage(i).getAnnotations()) {
				if (annot instanceof AnnotationImpl && ((AnnotationImpl) annot).isChanged()) {
					((AnnotationImpl) annot).createDictionary(doc, true);
				}
			}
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
	 * Asks for a path and signs the field into a copy of the document there, which is then shown; nothing is written
	 * when signing fails.
	 */
	@Override
	public void signAndSaveAs(final SignatureField sf, final SigningInformation signInfo) {
		final EditText path = new EditText(getContext());
		path.setSingleLine(true);
		new AlertDialog.Builder(getContext()).setTitle(ResourceStrings.getString("saveas")).setView(path) //$NON-NLS-1$
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String file = path.getText().toString().trim();
						// The signed copy is written to ".part" and becomes the target file only
						// after signing succeeds.
						File part = new File(file + ".part"); //$NON-NLS-1$
						try {
							// sf must be a SignatureFormField.
							sign((SignatureFormField) sf, signInfo, part);
							if (!part.renameTo(new File(file))) {
								throw new IOException(file);
							}
						} catch (Exception e) {
							// Nothing is loaded when signing or renaming fails, and the partial
							// file is removed.
							part.delete();
							ViewerUtils.showErrorToast(getActivity(), e);
							return;
						}
						loadDocument(file);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Signs the field as adbe.pkcs7.detached and writes the document to file: the field, with a signature dictionary
	 * whose /Contents is kept free, joins the form and its page; the file read is written again with an incremental
	 * update; the /ByteRange around /Contents is written in, and the signature of those bytes fills /Contents.
	 */
	private void sign(SignatureFormField field, SigningInformation signInfo, File file) throws Exception {
		PDFDocument doc = getDocument();
		if (doc.getDecrypter() != null) {
			// the update would encrypt /Contents, which a signature keeps in clear
			throw new PDFException("Signing an encrypted document is not supported."); //$NON-NLS-1$
		}
		PrivateKey key = signInfo.getPrivateKey();
		Certificate[] chain = signInfo.getCertificateChain();
		storeChangedAnnotations(doc);

		AcroFormImpl form = field.getAcroForm();
		// The form is linked into the catalog only when the catalog has no /AcroForm.
		if (doc.getCatalog().getRaw("AcroForm") == null) { //$NON-NLS-1$
			doc.getCatalog().putReference("AcroForm", form.getDictionary()); //$NON-NLS-1$
		}
		form.addField(doc, null, field);
		// Marks that signatures exist and that the file should only be changed by appending.
		form.setSigFlags(AcroFormImpl.FLAG_SIGNATURES_EXIST | AcroFormImpl.FLAG_APPEND_ONLY);
		// The field's /P must be a page dictionary.
		PdfDictionary pageDict = (PdfDictionary) field.getDictionary().get("P"); //$NON-NLS-1$
		PdfValue annots = pageDict.getEntry("Annots"); //$NON-NLS-1$
		// A missing /Annots, or one that is not an array, is replaced with a new array.
		if (!(annots instanceof PdfArray)) {
			annots = new PdfArray();
			pageDict.put("Annots", annots); //$NON-NLS-1$
		}
		((PdfArray) annots).addReference(field.getDictionary());

		PdfDictionary sigDict = new PdfDictionary();
		sigDict.put("Type", new PdfName(SignatureFormField.SIG)); //$NON-NLS-1$
		PdfReference sigRef = doc.createReference(sigDict);
		field.setValue(sigRef, null);
		field.setFilter("Adobe.PPKLite"); //$NON-NLS-1$
		field.setSubFilter("adbe.pkcs7.detached"); //$NON-NLS-1$
		field.setSignName(signInfo.getSignerName());
		field.setSignDateTime(new Date());
		// Reserves 8192 zero bytes, which is 16384 hex digits between < and >. The signature must
		// fit in that space.
		field.setContents(new byte[CONTENTS_SIZE]);
		Vector<ByteRangePair> ranges = new Vector<ByteRangePair>();
		// Integer.MAX_VALUE has ten digits, so these placeholders reserve enough width for the
		// real offsets to be written over them later.
		ranges.add(new ByteRangePair(0, Integer.MAX_VALUE));
		ranges.add(new ByteRangePair(Integer.MAX_VALUE, Integer.MAX_VALUE));
		field.setByteRanges(ranges);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An incremental update keeps the original bytes at the front and appends the new objects
		// after them.
		doc.saveIncremental(out);
		byte[] pdf = out.toByteArray();

		// the signature dictionary begins /Type /Sig /ByteRange [...] /Contents <...>
		String text = new String(pdf, "ISO-8859-1"); //$NON-NLS-1$
		// The search starts at the original length, so only the appended objects are searched. The
		// leading "\n" keeps "2 0 obj" from matching inside "12 0 obj".
		int obj = text.indexOf("\n" + sigRef.getObjectNumber() + " 0 obj", (int) doc.getContent().length()); //$NON-NLS-1$ //$NON-NLS-2$
		// 12 is the length of "/ByteRange [", so range is the first character inside the brackets.
		int range = text.indexOf("/ByteRange [", obj) + 12; //$NON-NLS-1$
		// "/Contents <" is 11 characters, so adding 10 lands on the '<'. From start to end, the
		// excluded span covers the '<', the hex digits and the '>'.
		int start = text.indexOf("/Contents <", obj) + 10; //$NON-NLS-1$
		int end = text.indexOf('>', start) + 1;
		// Covers every byte except the hex string. With start 1000, end 17386 and a length of
		// 20000, it gives "0 1000 17386 2614".
		StringBuilder byteRange = new StringBuilder("0 " + start + " " + end + " " + (pdf.length - end)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Padded with spaces to the placeholder's width, so no byte after it moves and the offsets
		// stay true.
		while (byteRange.length() < text.indexOf(']', range) - range) {
			byteRange.append(' ');
		}
		// ISO-8859-1 maps each character to one byte, so string positions here are byte positions
		// in pdf.
		System.arraycopy(byteRange.toString().getBytes("ISO-8859-1"), 0, pdf, range, byteRange.length()); //$NON-NLS-1$

		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		// The signed data is both ranges joined, which is the whole file without the <...> string.
		signed.write(pdf, 0, start);
		signed.write(pdf, end, pdf.length - end);
		// end - start - 2 is the number of hex digits between the delimiters; a longer signature
		// cannot be written in place.
		byte[] hex = PdfString.toHex(SignatureSupport.signDetached(signed.toByteArray(), key, chain), false).getBytes("ISO-8859-1"); //$NON-NLS-1$
		if (hex.length > end - start - 2) {
			throw new PDFException("The signature does not fit in /Contents."); //$NON-NLS-1$
		}
		// Written just after '<'; any reserved digits the signature does not cover are left as
		// they were.
		System.arraycopy(hex, 0, pdf, start + 1, hex.length);

		// The file is written only after the signature has been placed.
		OutputStream stream = new FileOutputStream(file);
		try {
			stream.write(pdf);
		} finally {
			stream.close();
		}
	}
}
