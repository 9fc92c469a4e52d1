/*
 * Builds the normal appearance of a list-box form widget. The appearance is a clipped "/Tx"
 * marked-content block that paints a blue bar behind each selected row and then writes every
 * export option as one line of text, with selected rows in white. buildAppearance either creates a
 * new "N" stream whose BBox is sized from the rotated rectangle, or splices freshly built content
 * over the /Tx…EMC section of an existing stream, keeping the text around it. Afterwards the
 * drawing picture and cache are reset so the widget is painted from the new stream. Loading reads
 * only the appearance state and then creates the appearance.
 */
package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetList;
import com.solvalio.android.pdf.form.fields.BaseFormField;
import com.solvalio.android.pdf.form.fields.ListFormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.ContentBuffer;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.RotationTransform;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.fonts.encoding.MacRomanEncoding;

import java.util.Vector;

public class ListBoxAnnotation extends ChoiceWidget implements WidgetList {
	
	public ListBoxAnnotation(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}

	/**
	 * The values argument holds the field's current selections; w and h are the appearance box
	 * size in unrotated units.
	 */
	private byte[] buildAppearanceStream(Vector values, double w, double h) {

		PdfFont font = getFont();
		double fH = font.getLineHeight();
		double frameY = 0;
		ContentBuffer apStream = new ContentBuffer();
		apStream.append("/Tx BMC q ");   //$NON-NLS-1$
		// The clip is inset by one unit on every side; for w=100 and h=40 it becomes "1 1 98 38 re
		// W n".
		apStream.append("\n" + "1 1 " + decimalFormat.format(w - 2) + " " + decimalFormat.format(h - 2) + " re W n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		int[] sels = getListField().getSelectedIndices(values);
		
		if (sels != null && sels.length >= 1) {
			// Scrolls the content so the first selected row stays visible. With fH=12, h=40 and
			// first selection 3: 4*12+1-40 = 9, so frameY becomes 10. With selection 1 the result
			// is -15 and there is no shift.
			double frameDelta = ((sels[0] + 1) * fH) + 1 - h ;
			if (frameDelta >=0) {
				frameY = frameDelta + 1;
			}
		}
		for (int i = 0;i < sels.length; ++i) {
			apStream.append("\n0.1922 0.4157 0.7725 rg");//$NON-NLS-1$
			// A row's bar starts at h - fH*(index+1) - 1 + frameY; with h=40, fH=12, index 3 and
			// frameY 10 that is 1, so the bar spans y=1 to 13 inside the clip.
			apStream.append("\n" + "1" + " " + decimalFormat.format(h - fH * (sels[i] + 1) - 1 + frameY) + " " + decimalFormat.format((w - 2)) + " " + decimalFormat.format(fH) + " re f"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		
		// Start Text block
		apStream.append("\nBT\n");  //$NON-NLS-1$
		
		// A default appearance string is appended as it is. Without one, a Tf operator is built
		// from the field's font name and size.
		String da = getDefaultAppearance();
		
		if (da != null) {
			apStream.append(da);
		} else {
			apStream.append("/" + formField.getFieldInfo().getFontName() + " " + formField.getFieldInfo().getFontSize() + " Tf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		// The text origin sits at the top of the box, less one unit and the font descent, and is
		// lifted by frameY. Each option then moves down fH before it is drawn, so the first line
		// is one line height below that origin.
		apStream.append("\n1 0 0 1 1 " + decimalFormat.format(frameY + (h - 1 - font.getDescent())) + " Tm"); //$NON-NLS-1$ //$NON-NLS-2$
		
		Vector exportOptions = getListField().getExportOptions();
		
		if (exportOptions != null && exportOptions.size() > 0) {
			for (int i = 0; i < exportOptions.size(); ++i) {
				String txt = getListField().getExportValue(i);
				
				
				// A row counts as selected when its export option object is contained in values.
				// It is drawn with white fill ("1 g"), and black ("0 g") is restored afterwards.
				if (values.contains(exportOptions.get(i))) {
					apStream.append("\n1 g"); //$NON-NLS-1$
					apStream.append("\n0 " + decimalFormat.format(-fH) + " Td"); //$NON-NLS-1$ //$NON-NLS-2$
					if (txt != null) {
						apStream.append("\n"); //$NON-NLS-1$
						// Option text is encoded as MacRoman and written as a PDF literal string.
						apStream.append(PdfString.toLiteral(MacRomanEncoding.getInstance().encode(txt, false)));
						apStream.append(" Tj"); //$NON-NLS-1$
					}
					apStream.append("\n0 g"); //$NON-NLS-1$
				} else {
					apStream.append("\n0 " + decimalFormat.format(-fH) + " Td"); //$NON-NLS-1$ //$NON-NLS-2$
					if (txt != null) {
						apStream.append("\n"); //$NON-NLS-1$
						apStream.append(PdfString.toLiteral(MacRomanEncoding.getInstance().encode(txt, false)));
						apStream.append(" Tj"); //$NON-NLS-1$
					}
				}
			}	
		}
		// end Text appendance
		apStream.append("\nET "); //$NON-NLS-1$
		// pop the rendering stack
		apStream.append("\nQ EMC"); //$NON-NLS-1$
		
		return apStream.toByteArray();
	}
	
	@Override
	protected void buildAppearance(PageContentWriter contentStream, ContentPainter ex) throws PDFException {
		PdfDictionary dict = dictionary;
		// The AcroForm default resources; a new stream receives a copy of them.
		PdfDictionary res = ((BaseFormField)getField()).getAcroForm().getDrDict();
		// Get a list of the selected values
		Vector values = ((ListFormField)getField()).getValues();
		
		if (dict != null) {

			PdfDictionary ap = (PdfDictionary)dict.get("AP"); //$NON-NLS-1$
			if (ap == null) {
				ap = new PdfDictionary();
				dict.put("AP", ap); //$NON-NLS-1$
			}
			
			// Grab the normal appearance.
			PdfValue nAp = ap.get("N"); //$NON-NLS-1$
			PdfArray rectArr = (PdfArray) dict.get("Rect"); //$NON-NLS-1$
			// The rectangle is transformed for the widget's rotation. Absolute values keep the
			// BBox width and height non-negative whatever the sign of the transformed size.
			RotationTransform rtInfo = PdfUtil.buildRectTransform(getRotation(), getRectangle());			
			double annoW = Math.abs(rtInfo.size.x);
			double annoH = Math.abs(rtInfo.size.y);

			if (nAp == null) {
				PdfStream nStream = new PdfStream();
				PdfArray bbox = new PdfArray();
				bbox.add(new PdfNumber(0));
				bbox.add(new PdfNumber(0));
				bbox.add(new PdfNumber(annoW));
				bbox.add(new PdfNumber(annoH));
				nStream.put("BBox", bbox); //$NON-NLS-1$
				if (res != null)
					nStream.put("Resources", res.copy()); //$NON-NLS-1$
				nStream.compressData(buildAppearanceStream(values, annoW, annoH));
				ap.set("N", nStream); //$NON-NLS-1$
			} else if (nAp != null && nAp instanceof PdfStream){
				PdfStream nStream = (PdfStream)nAp;
				byte[] origStreamData = nStream.getDecodedBytes();
				String nApStr = new String(origStreamData);
				byte[] byteArray;
				applyResources(nStream,res);
				
				// Without a "/Tx" marker the whole stream is replaced. Otherwise the text before
				// "/Tx" and after the last "EMC" is kept around the rebuilt block.
				int index = nApStr.indexOf("/Tx"); //$NON-NLS-1$
				int endIdx = nApStr.lastIndexOf("EMC") + 3; //$NON-NLS-1$

				if (index < 0) {
					byteArray = buildAppearanceStream(values, annoW, annoH);
				} else {
					String prependString = nApStr.substring(0, index);
					String appendString = nApStr.substring(endIdx, nApStr.length());
					ContentBuffer contentBuilder = new ContentBuffer();
					contentBuilder.append(prependString);
					contentBuilder.append(buildAppearanceStream(values, annoW, annoH));
					contentBuilder.append(appendString);
					byteArray = contentBuilder.toByteArray();
				}
				nStream.compressData(byteArray);
			}

		}


		// NULL for the new appearance to be recreated.
		drawingPicture = null;
		
		// This runs after the stream data has been replaced, so the appearance holder is refreshed
		// from the new content.
		clearCache();
		setAppearanceHolder(getCachedAppearance());
	}
	


	/**
	 * Unlike the other loaders in this package, this one does not call super.loadFromDictionary.
	 * It only records the "AS" state and builds the appearance.
	 */
	@Override
	protected void loadFromDictionary(PdfDictionary dict, PageContext pageCntx, PageResources rsrcs, Destinations destinations, float pageHeight) throws PDFException {
		
		// "AS" is cast to PdfName; when it is absent, appearanceState keeps its previous value.
		PdfName as = (PdfName)dict.get("AS"); //$NON-NLS-1$
		
		if (as != null)
			appearanceState = as.getName();
		
		if (rsrcs != null)
			rsrcs.getOrCreateResources(null, false);
		
		createAppearance(null, false);
	}

	/**
	 * Assumes the widget's form field is a ListFormField.
	 */
	public ListFormField getListField() {
		return (ListFormField)formField;
	}

	@Override
	public boolean isToggleable() {
		return false;
	}
}
