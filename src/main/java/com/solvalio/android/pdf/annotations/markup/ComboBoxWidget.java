/*
 * Builds and draws the appearance of a combo box form widget. renderContent takes the field's
 * value, swaps it for its display label when there is one, and passes it to applyValue. When a
 * JavaScript handler exists, the value is first formatted on a background task. applyValue writes
 * a /Tx marked text block into the widget's normal appearance stream. It creates the stream when
 * there is none, or splices the new block in place of the old one. It then clears the cached
 * pictures, invalidates the widget and fires a modified event. A fitted font size is used when the
 * field's font size is zero, and a dropdown arrow is drawn on top when the render hint asks for
 * it.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.WidgetCombo;
import com.solvalio.android.pdf.form.fields.BaseFormField;
import com.solvalio.android.pdf.form.fields.ComboBoxField;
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
import com.solvalio.android.pdfViewer.content.TextState;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.fonts.encoding.MacRomanEncoding;
import com.solvalio.viewer.render.ViewerUtils;

public class ComboBoxWidget extends ChoiceWidget implements WidgetCombo {

	// Instantiate a new FormWidget
	public ComboBoxWidget(float pageHeight, BaseFormField ff) {
		super(pageHeight, ff);
	}

	/**
	 * Alignment 4 right-aligns with a 2-unit gap, 0 centres, and any other value left-aligns at 2.
	 * For dx 100 and text width 40 these give x = 58, 30 and 2.
	 */
	private PointF computeTextPosition(String text, PdfFont pdfFont, float dx, float dy, int align) {
		// Get the size of the text
		float strLen = (float) pdfFont.getWidth(PdfUtil.toStringOrEmpty(text).toCharArray(), new TextState());

		// Determine starting offset
		float x = (align == 4 ? dx - strLen - 2 : (align == 0 ? (dx - strLen) / 2 : 2));

		// Centres the line vertically from the font metrics as returned; for example, dy 20,
		// ascent 8 and descent 2 give y = (20 - 8 + 2) / 2 = 7.
		float y = (dy - pdfFont.getAscent() + pdfFont.getDescent()) / 2;

		return new PointF(x, y);
	}

	private byte[] buildAppearanceStream(String value, float dx, float dy) {
		// Generate appearance stream
		ContentBuffer contentBuffer = new ContentBuffer();

		contentBuffer.append("/Tx BMC q ");
		// Clips drawing to the box inset by one unit on each side; for a 100 by 20 box this writes
		// "1 1 98 18 re W n".
		contentBuffer.append("1 1 " + (dx - 2) + " " + (dy - 2) + " re W n");
		
		contentBuffer.append("\nBT\n");

		// Append the font and font size
		String dadata = getDefaultAppearance();
		// A default appearance string is copied in as-is. Otherwise a Tf operator is built from
		// the field's font name and size.
		if (dadata != null)
			contentBuffer.append(dadata);
		else
			contentBuffer.append("/" + formField.getFieldInfo().getFontName() + " " + formField.getFieldInfo().getFontSize() + " Tf");
		
		// Make sure the string has content
		if (!PdfUtil.isBlank(value)) {
			// Position text according to the field's alignment
			PointF pt = computeTextPosition(value, getFont(), dx, dy, getHorzTextAlign());

			// Draw the string
			contentBuffer.append("\n" + decimalFormat.format(pt.x) + " " + decimalFormat.format(pt.y) + " Td");

			contentBuffer.append("\n");
			// The value is encoded with MacRoman and written as a PDF literal string before the
			// show-text operator.
			contentBuffer.append(PdfString.toLiteral(MacRomanEncoding.getInstance().encode(value, false)));
			contentBuffer.append(" Tj");
		}

		// This closes the text object, the saved graphics state and the marked content opened at
		// the start. applyValue looks for that /Tx ... EMC span when it replaces text later.
		contentBuffer.append("\nET \nQ EMC");

		return contentBuffer.toByteArray();
	}

	private void drawArrow(Canvas canvas) {
		// The rectangle is transformed with the negated rotation, so the arrow is placed in the
		// field's own orientation.
		RotationTransform transform = PdfUtil.buildRectTransform(-getRotation(), getRectangle());
		float dx = Math.abs(transform.size.x);
		float dy = Math.abs(transform.size.y);

		canvas.concat(transform.matrix);

		// The arrow is a filled right triangle in the (dx, dy) corner, with legs one third of the
		// box height; a height of 18 gives 6-unit legs.
		float arrowSize = dy / 3f;

		Paint paint = new Paint();
		paint.setMaskFilter(null);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL_AND_STROKE);
		Path arrow = new Path();
		arrow.moveTo(dx - arrowSize, dy);
		arrow.lineTo(dx, dy);
		arrow.lineTo(dx, dy - arrowSize);
		arrow.close();
		canvas.drawPath(arrow, paint);
	}

	private void applyValue(String value) throws PDFException {
		PdfDictionary annotDict = this.dictionary;
		// The form's DR resource dictionary is attached to a new stream, or handed to
		// applyResources for an existing one, so that the font named in the text block can be
		// found.
		PdfDictionary resources = ((BaseFormField) this.getField()).getAcroForm().getDrDict();

		if (annotDict != null) {
			// Retrieve the appearance dictionary
			PdfDictionary AP = (PdfDictionary) annotDict.get("AP");
			if (AP == null) {
				AP = new PdfDictionary();
				annotDict.put("AP", AP);
			}

			// Reset the appearance stream
			PdfValue N = AP.get("N");

			// Width and height are taken after applying the rotation, so dx and dy follow the
			// field's orientation and can be swapped compared with the page rectangle.
			RotationTransform transform = PdfUtil.buildRectTransform(getRotation(), getRectangle());
			float dx = Math.abs(transform.size.x);
			float dy = Math.abs(transform.size.y);

			// With no normal appearance, a new stream is made with a BBox of 0 0 dx dy and the
			// newly built text block.
			if (N == null) {
				PdfStream AS = new PdfStream();
				// Set the first 4 values of the BBox array
				PdfArray bbox = new PdfArray();
				bbox.add(new PdfNumber(0.0));
				bbox.add(new PdfNumber(0.0));
				bbox.add(new PdfNumber(dx));
				bbox.add(new PdfNumber(dy));
				AS.put("BBox", bbox);

				// Copy acroform resources to widget
				if (resources != null)
					AS.put("Resources", resources.getValue());

				AS.setData(buildAppearanceStream(value, dx, dy));

				// Assign the stream to the appearance dictionary
				AP.putStream("N", AS);
			} else if (N != null && N instanceof PdfStream) {
				PdfStream AS = (PdfStream) N;

				// The existing stream is decoded to a String with the platform's default charset
				// before it is searched.
				byte[] streamData = AS.getDecodedBytes();
				String s = new String(streamData);

				applyResources(AS, resources);

				// If "/Tx" is found, everything before it and everything after the last "EMC" is
				// kept. The +3 below skips the three letters of "EMC" itself.
				int beginTx = s.indexOf("/Tx");
				int endTx = s.lastIndexOf("EMC");

				if (beginTx < 0) {
					// Build completely new appearance stream
					streamData = buildAppearanceStream(value, dx, dy);
				} else {
					// Replace only the marked text content, keep what surrounds it
					String preTx = s.substring(0, beginTx);
					String postTx = s.substring(endTx + 3, s.length());
					ContentBuffer outsideBMC = new ContentBuffer();

					outsideBMC.append(preTx);
					outsideBMC.append(buildAppearanceStream(value, dx, dy));
					outsideBMC.append(postTx);
					streamData = outsideBMC.toByteArray();
				}
				AS.setData(streamData);
			}
		}
		// Both caches are cleared so the next draw is built again from the updated appearance
		// stream.
		drawingPicture = null;
		cachedAppearance = null;
		invalidate();
		// drawn from the new appearance at once, and the page drawn again
		setAppearanceHolder(getCachedAppearance());
		fireModifiedEvent();
	}

	/**
	 * If the acroform has no font size, auto select the font size
	 */
	@Override
	public void refreshAppearance() {
		if (((BaseFormField) this.getField()).getFieldInfo().getFontSize() == 0)
			fitFontSize();
		// The fitted font is set before the inherited refresh runs, so the new appearance uses it.
		super.refreshAppearance();
	}

	@Override
	public void draw(Canvas canvas, boolean printing) {
		// The arrow is drawn after the inherited drawing, so it sits on top of the field.
		super.draw(canvas, printing);

		if (PDFRenderHints.isRenderDropdown()) {
			drawArrow(canvas);
		}
	}

	@Override
	protected void renderContent(PageContentWriter contentWriter, ContentPainter painter) throws PDFException {
		String value = ((ComboBoxField) getField()).getValue();
		String displayValue = ((ComboBoxField) getField()).getDisplayValue(value);
		// When the field has no display label for its value, the raw value is shown instead.
		if (ViewerUtils.isBlank(displayValue)) {
			displayValue = value;
		}
		
		// Formatting runs in doInBackground, and applyValue runs in onPostExecute. A PDFException
		// there is only printed, so the appearance stays as it was.
		AsyncTask<String, Void, String> updateContentTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return formatValue(params[0]);
			}
			
			@Override
			protected void onPostExecute(String value) {
				try {
					applyValue(value);
				} catch (PDFException e) {
					e.printStackTrace();
				}
			}
		};
		
		// With a JavaScript handler the value is formatted in the background first
		if (getComboField().getAcroForm().getDocument().getJSHandler() != null) {
			updateContentTask.execute(displayValue);
		} else {
			applyValue(displayValue);
		}
	}

	/**
	 * Load the annotation information from the dictionary
	 * 
	 * @param dict
	 *            Fields dictionary entries
	 * @param parentContext
	 *            Loading context
	 * @param parentRes
	 *            Document resources
	 * @param pageHeight
	 *            Height of current page
	 */
	@Override
	protected void loadFromDictionary(PdfDictionary dict, PageContext parentContext, PageResources parentRes, Destinations destinations, float pageHeight) throws PDFException {
		// A non-null AS name is stored as the current appearance state; without AS the state is
		// left unchanged.
		PdfName appState = (PdfName) dict.get("AS");
		if (appState != null) {
			this.appearanceState = appState.getName();
		}

		if (parentRes != null)
			parentRes.getOrCreateResources(null, false);

		// The appearance is created here without the inherited loading step being called.
		createAppearance(null, false);
	}

	/**
	 * Fit the font size to the height of the combo box
	 */
	public void fitFontSize() {
		RotationTransform transform = PdfUtil.buildRectTransform(getRotation(), getRectangle());
		double xFactor = Math.abs(transform.size.x);
		double yFactor = Math.abs(transform.size.y);

		// The upper limit is 62% of the field height, capped at 42; a height of 20 gives 12.4.
		float maxSize = (float) (yFactor * 0.62);
		maxSize = Math.min(42, maxSize);

		String text = getComboField().getValue();
		if (text != null) {
			PdfFont pdfFont = getFont();

			double textWidth = pdfFont.getWidth(text.toCharArray(), new TextState());
			float unitsPerEm = pdfFont.getFontSize();
			// The size is scaled so that the text width matches the field width. For example,
			// width 100, text width 500 and font size 12 give 2.4, which is raised to the minimum
			// of 4. An empty value has zero width, so the size becomes infinite and is then capped
			// at the upper limit.
			float size = (float) (xFactor / textWidth) * unitsPerEm;

			size = Math.max(4, size);
			size = Math.min(maxSize, size);

			setFont(pdfFont.deriveFont(size));
		}
	}

	public ComboBoxField getComboField() {
		return (ComboBoxField) formField;
	}
}
