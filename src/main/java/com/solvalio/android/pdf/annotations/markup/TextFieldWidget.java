/*
 * Builds the normal appearance of a text field's widget from the field's value. renderContent
 * formats the value, masks it with asterisks for a password field, and sizes a form stream to the
 * widget's bounds, swapping width and height when the rotation is a quarter or three-quarter turn.
 * buildAppearanceStream writes the content: a clip inset by one unit, the field's /DA or a
 * default, and one positioned Tj per line. The stream becomes /AP /N in the widget's dictionary,
 * the cached drawings are cleared, and the appearance holder is rebuilt from the new /AP.
 */
package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetText;
import com.solvalio.android.pdf.form.fields.BaseFormField;
import com.solvalio.android.pdf.form.fields.TextFormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoder;

/**
 * The widget of a text field: its appearance stream shows the field's value, formatted by the field's format
 * script, in the field's font, aligned as the field says.
 */
public class TextFieldWidget extends FormWidget implements WidgetText {

	public TextFieldWidget(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}

	public TextFormField getTextField() {
		return (TextFormField) formField;
	}

	public TextFormField getFormField() {
		return (TextFormField) formField;
	}

	public boolean isMultiLine() {
		return getTextField().isMultiLine();
	}

	@Override
	public void setMaxLength(Integer max) {
		// max is unboxed, so a null max throws.
		getTextField().setMaxLen(max.intValue());
	}

	@Override
	public String getValueText() {
		String value = getTextField().getValue();
		// A null value shows as empty; any other value is shown as formatValue returns it.
		return value == null ? "" : formatValue(value); //$NON-NLS-1$
	}

	private byte[] buildAppearanceStream(String text, float w, float h) {
		StringBuilder buf = new StringBuilder();
		// The clip starts at 1,1 and is w-2 by h-2, leaving one unit clear on each side; W n clips
		// without painting.
		buf.append("/Tx BMC q 1 1 ").append(decimalFormat.format(w - 2)).append(' ').append(decimalFormat.format(h - 2)).append(" re W n\nBT\n"); //$NON-NLS-1$ //$NON-NLS-2$
		String da = getAppearanceText();
		PdfFont font = getFont();
		// The field's /DA sets the font and colour inside BT; when it is null, Helv 12 in black is
		// used.
		buf.append(da != null ? da : "/Helv 12 Tf 0 g").append('\n'); //$NON-NLS-1$
		if (!PdfUtil.isBlank(text)) {
			// A multi-line field splits on CR LF, CR or LF; a single-line field turns line breaks
			// into spaces and draws one line.
			String[] lines = isMultiLine() ? text.split("\r\n|\r|\n") : new String[] { text.replace('\n', ' ').replace('\r', ' ') }; //$NON-NLS-1$
			double lineHeight = font.getLineHeight();
			// In a multi-line field the first baseline is one ascent below the top margin. A
			// single-line field uses (h - ascent - descent) / 2, e.g. 4.5 for h 20, ascent 9 and
			// descent 2.
			float y = isMultiLine() ? (float) (h - 2 - font.getAscent()) : (h - font.getAscent() - font.getDescent()) / 2;
			int align = getHorzTextAlign();
			for (String line : lines) {
				float width = (float) font.getWidth(line.toCharArray(), null);
				// Alignment 0 centres the line, 4 puts it 2 units from the right, and anything
				// else 2 from the left; e.g. w 100 and width 40 give x 30, 58 or 2.
				float x = align == 0 ? (w - width) / 2 : align == 4 ? w - 2 - width : 2;
				buf.append("1 0 0 1 ").append(decimalFormat.format(x)).append(' ').append(decimalFormat.format(y)).append(" Tm\n"); //$NON-NLS-1$ //$NON-NLS-2$
				buf.append(PdfString.toLiteral(FontEncoder.getInstance().encode(line, false))).append(" Tj\n"); //$NON-NLS-1$
				// Each further line is one line height lower.
				y -= lineHeight;
			}
		}
		buf.append("ET Q EMC"); //$NON-NLS-1$
		// ISO-8859-1 turns each char from 0 to 255 into the byte of the same value.
		return buf.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/**
	 * Writes /AP /N from the field's value, as its format script shows it.
	 */
	@Override
	protected void renderContent(PageContentWriter writer, ContentPainter painter) throws PDFException {
		// With no dictionary to hold /AP, or with empty bounds, nothing is written.
		if (dictionary == null || bounds.isEmpty()) {
			return;
		}
		String value = getTextField().getValue();
		String text = value == null ? null : formatValue(value);
		if (getTextField().isPassword() && text != null) {
			// The regex . matches every character except line terminators, so those are kept and
			// everything else becomes an asterisk.
			text = text.replaceAll(".", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// At 90 or 270 degrees, width and height are swapped so the box matches the turned widget.
		boolean turned = getRotation() % 180 != 0;
		float w = turned ? bounds.height() : bounds.width();
		float h = turned ? bounds.width() : bounds.height();
		PdfStream stream = new PdfStream();
		PdfArray bbox = new PdfArray();
		bbox.add(new PdfNumber(0));
		bbox.add(new PdfNumber(0));
		bbox.add(new PdfNumber(w));
		bbox.add(new PdfNumber(h));
		stream.put("BBox", bbox); //$NON-NLS-1$
		PdfDictionary dr = getTextField().getAcroForm().getDrDict();
		if (dr != null) {
			// A copy of the form's /DR lets the font named in /DA resolve inside the stream.
			stream.put("Resources", dr.copy()); //$NON-NLS-1$
		}
		stream.setData(buildAppearanceStream(text, w, h));
		PdfDictionary ap = new PdfDictionary();
		ap.put("N", getTextField().getAcroForm().getDocument().createReference(stream)); //$NON-NLS-1$
		dictionary.put("AP", ap); //$NON-NLS-1$
		// Clearing both caches makes the next draw use the new appearance.
		drawingPicture = null;
		cachedAppearance = null;
		setAppearanceHolder(AppearanceBuilder.buildAppearance(ap, new PageContext(), renderContext, bounds));
	}
}
