/*
 * Accumulates a page content stream as operator text in a byte buffer, translating top-left-origin
 * drawing calls into PDF path, text, image and graphics state operators. Y coordinates are flipped
 * against the y translation of the writer's matrix. applyPaint writes only the attributes that
 * differ from the last recorded paint, and registers ExtGState resources on the page for alpha and
 * blend changes. Save and restore emit q and Q and push or pop the recorded paint, so the diff
 * baseline follows the PDF graphics state. The constructor opens one q, and writeStream closes it
 * with a final Q when it deflates the buffer.
 */
package com.solvalio.android.pdfProcess.content;

import android.graphics.Color;
import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.StreamSource;
import com.solvalio.android.pdf.util.ByteBuffer;
import com.solvalio.android.pdf.util.PdfValueUtils;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;

public class PageContentWriter extends PdfStream
{
	/**
	 * Holds uncompressed operator text. Only writeStream deflates it, so drawing calls may keep
	 * appending until then.
	 */
	private ByteBuffer buffer;
	/**
	 * Records the paint at each q and pops it at the matching Q. It must stay balanced with
	 * saveState and restoreState, and the constructor's push holds null.
	 */
	private Stack<PDFPaint> paintStack;
	/**
	 * The last paint written to the stream, or null before any has been written; applyPaint diffs
	 * against it.
	 */
	private PDFPaint paint;
	/**
	 * Its MTRANS_Y value is the flip height used by the coordinate methods; with a translation of
	 * 792, y 100 maps to 692.
	 */
	private Matrix matrix;
	private PDFPage page;
	
	private static final byte spaceChar = ' ';
	public static final byte newlineChar = '\n';

	private static final byte[] saveStateBytes = "q\n".getBytes();
	private static final byte [] restoreStateBytes = "Q\n".getBytes();

	public static final String tmOperator = " Tm";
	public static final String cmOperator = " cm";
	
	public PageContentWriter(Matrix matrix, PDFPage page)
	{
		this.matrix = matrix;
		this.page = page;
		buffer = new ByteBuffer(512);
		paint = null;
		paintStack = new Stack<PDFPaint>();
		// Opens the outer q that writeStream and getDecodedBytes close with a trailing Q.
		prependQ();
	}
	
	public void lineTo(float x, float y)
	{
		float[] data = new float[9];
		matrix.getValues(data);
		float translateY =  data[Matrix.MTRANS_Y];
		
		writeNumber(x, true);
		writeNumber(translateY - y, true);
		writeOperator("l", spaceChar);
	}
	
	/**
	 * Writes a complete m, l, S subpath in one call, so it strokes whatever the paint's style is.
	 */
	public void strokeLine(PDFPaint paint, float x1, float y1, float x2, float y2)
	{
		float[] data = new float[9];
		matrix.getValues(data);
		float translateY =  data[Matrix.MTRANS_Y];
		
		applyPaint(paint);
		writeNumber(x1, true);
		writeNumber(translateY - y1, true);
		writeOperator("m", spaceChar);
		
		writeNumber(x2, true);
		writeNumber(translateY - y2, true);
		writeOperator("l", spaceChar);
		
		writeOperator("S", newlineChar);
	}
	
	private void writeLineWidth(float lineWidth)
	{
		writeNumber(lineWidth, true);
		writeOperator("w", newlineChar);
	}
	
	/**
	 * Writes the six operands in the order scale X, skew Y, skew X, scale Y, translate X,
	 * translate Y, which is the a b c d e f order PDF uses for the same transform.
	 */
	private void writeMatrixOp(Matrix matrix, String operator)
	{
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		
		writeNumber(matrixValues[Matrix.MSCALE_X], true);
		writeString(" ");
		writeNumber(matrixValues[Matrix.MSKEW_Y], true);
		writeString(" ");
		writeNumber(matrixValues[Matrix.MSKEW_X], true);
		writeString(" ");
		writeNumber(matrixValues[Matrix.MSCALE_Y], true);
		writeString(" ");
		writeNumber(matrixValues[Matrix.MTRANS_X], true);
		writeString(" ");
		writeNumber(matrixValues[Matrix.MTRANS_Y], false);
		writeString(" ");
		writeString(operator);
		writeString("\n");
	}
	
	/**
	 * A null paint writes nothing and keeps the recorded paint. With no recorded paint, every
	 * attribute is written; otherwise only changed ones are. Colors and stroke width compare by
	 * value, while the dash pattern compares by array reference. Color operators cannot carry
	 * alpha or blend mode, so those go through a page ExtGState selected with gs. A PDFException
	 * from registering it is rethrown unchecked.
	 */
	private void applyPaint(PDFPaint newPaint)
	{
		if (newPaint != null)
		{
			if (paint == null)
			{
				//Write all paint attributes
				writeFillColor(newPaint.getFillColor());
				writeStrokeColor(newPaint.getStrokeColor());
				writeLineWidth(newPaint.getStrokeWidth());
				
				//Write dash patten if we have one
				if (newPaint.getDashPattern() != null)
					writeDashPattern(newPaint.getDashPattern(), newPaint.getDashPhase());
				
				PDFPaint.Composite composite = newPaint.getComposite();
				int alpha = Color.alpha(newPaint.getStrokeColor());
				int fillAlpha = Color.alpha(newPaint.getFillColor());
				
				//If we have a composite or alpha write out an extended graphics state object
				if (composite != null || alpha != 255 || fillAlpha != 255)
				{
					try
					{
						String blendMode = null;
						if (composite != null && composite.equals(PDFPaint.Composite.MULTIPLY))
							blendMode = "Multiply";
						
						//Register our ExtGState object
						String extGStateName = page.useExtGState(alpha / 255f, fillAlpha / 255f, blendMode);
						
						writeString("/");
						writeString(extGStateName);
						writeString(" gs\n");
					} catch (PDFException e)
					{
						throw new RuntimeException(e.getMessage());
					}
				}
			} else
			{
				if (paint.getFillColor() != newPaint.getFillColor())
					writeFillColor(newPaint.getFillColor());
				if (paint.getStrokeColor() != newPaint.getStrokeColor())
					writeStrokeColor(newPaint.getStrokeColor());
				if (paint.getStrokeWidth() != newPaint.getStrokeWidth())
					writeLineWidth(newPaint.getStrokeWidth());
				if (paint.getDashPattern() != newPaint.getDashPattern())
					writeDashPattern(newPaint.getDashPattern(), newPaint.getDashPhase());
				
				//Handle cmposite and alpha change.  If they've changed we write an extended graphics state object
				PDFPaint.Composite oldComposite = paint.getComposite();
				PDFPaint.Composite newComposite = newPaint.getComposite();
				
				int oldAlpha = Color.alpha(paint.getStrokeColor());
				int newAlpha = Color.alpha(newPaint.getStrokeColor());
				
				int oldFillAlpha = Color.alpha(paint.getFillColor());
				int newFillAlpha = Color.alpha(newPaint.getFillColor());
				
				// True when exactly one composite is null, or when both are set and unequal; both
				// null gives false.
				boolean compositeChanged = (((oldComposite != null || newComposite != null) && ((oldComposite == null && newComposite != null) || (oldComposite != null && newComposite == null) || !oldComposite.equals(newComposite))));
				// A change in either alpha or in the composite triggers a new gs, which passes
				// both opacities and the blend mode together.
				boolean alphaChanged = (oldAlpha != newAlpha || oldFillAlpha != newFillAlpha ? true : compositeChanged);

				if (alphaChanged)
				{
					try
					{
						String blendMode = null;
						if (newComposite != null && newComposite.equals(PDFPaint.Composite.MULTIPLY))
							blendMode = "Multiply";
						
						String extGStateName = page.useExtGState(newAlpha / 255f, newFillAlpha / 255f, blendMode);
						
						writeString("/");
						writeString(extGStateName);
						writeString(" gs\n");
					} catch (PDFException e)
					{
						throw new RuntimeException(e.getMessage());
					}
				}
			}
			
			// Records a separate PDFPaint built from the argument as the baseline for the next
			// diff.
			paint = new PDFPaint(newPaint);
		}
	}
	
	private void writeOperator(String operator, byte padding)
	{
		buffer.append(operator.getBytes());
		buffer.append(padding);
	}
	
	private void writeDashPattern(float[] pattern, float phase)
	{
		PdfArray.writeFloatArray(this, pattern);
		writeNumber(phase, true);
		writeOperator("d", newlineChar);
	}
	
	/**
	 * Turns each 0 to 255 channel into a float fraction, so 255 becomes 1.0 and 0 becomes 0.0.
	 * Alpha is dropped here and handled by ExtGState instead.
	 */
	private String colorToString(int color)
	{
		String r = String.valueOf(Color.red(color) / 255f);
		String g = String.valueOf(Color.green(color) / 255f);
		String b = String.valueOf(Color.blue(color) / 255f);
		
		return r + " " + g + " " + b; 
	}
	
	/**
	 * Reads the recorded paint, so applyPaint with a non-null paint must have run first. A style
	 * other than the three listed writes no painting operator.
	 */
	private void paintOperator()
	{
		if (paint.getStyle() == PDFPaint.Style.STROKE)
			writeOperator("S", newlineChar);
		else if (paint.getStyle() == PDFPaint.Style.FILL)
			writeOperator("f", newlineChar);
		else if (paint.getStyle() == PDFPaint.Style.FILLANDSTROKE)
			writeOperator("B", newlineChar);
	}
	
	private void writeFillAndStrokeColor(int color)
	{
		writeFillColor(color);
		writeStrokeColor(color);
	}
	
	private void writeStrokeColor(int color)
	{
		String colorString = colorToString(color);
		colorString += " RG\n";
		
		buffer.append(colorString.getBytes());
	}
	
	private void writeFillColor(int color)
	{
		String colorString = colorToString(color);
		colorString += " rg\n";
		
		buffer.append(colorString.getBytes());
	}
	
	/**
	 * Q q closes the current saved state and opens a fresh one at the same point in the stream,
	 * without touching the paint stack, then applies a default PDFPaint.
	 */
	public void resetPaint()
	{
		writeString("Q q\n");
		
		applyPaint(new PDFPaint());	
	}
	
	/**
	 * PDF re takes the lower-left corner, so y plus height is flipped. With a translation of 792,
	 * y 100 and height 50, the corner lands at 642.
	 */
	public void fillRect(PDFPaint paint, float x, float y, float width, float height)
	{
		float[] data = new float[9];
		matrix.getValues(data);
		float translateY =  data[Matrix.MTRANS_Y];
		
		applyPaint(paint);
		writeNumber(x, true);
		writeNumber(translateY - (y + height), true);
		writeNumber(width, true);
		writeNumber(height, true);
		writeOperator("re", spaceChar);
		
		paintOperator();
	}
	
	public void fillCurve(PDFPaint paint, float x, float y, float bx, float by, float cx, float cy, float dx, float dy)
	{
		float[] data = new float[9];
		matrix.getValues(data);
		float translateY =  data[Matrix.MTRANS_Y];
		
		applyPaint(paint);
		writeNumber(x, true);
		writeNumber(translateY - y, true);
		writeOperator("m", spaceChar);
		
		writeNumber(bx, true);
		writeNumber(translateY - by, true);
		writeNumber(cx, true);
		writeNumber(translateY - cy, true);
		writeNumber(dx, true);
		writeNumber(translateY - dy, true);
		writeOperator("c", spaceChar);
		
		paintOperator();
	}
	
	/**
	 * Same as fillRect, but it flips against the given pageHeight instead of the matrix
	 * translation.
	 */
	public void drawPaintedRect(float pageHeight, PDFPaint paint, float x, float y, float width, float height)
	{
		//Apply the paint
		applyPaint(paint);
		
		//Write the re operator
		writeNumber(x, true);
		writeNumber(pageHeight - (y + height), true);
		writeNumber(width, true);
		writeNumber(height, true);
		writeOperator("re", spaceChar);
	
		//Write paint operator
		paintOperator();
	}
	
	/**
	 * moveTo, lineTo and curveTo write no paint; paintShape applies a paint and closes the shape
	 * with its painting operator.
	 */
	public void moveTo(float x, float y)
	{
		float[] data = new float[9];
		matrix.getValues(data);
		float translateY =  data[Matrix.MTRANS_Y];
		
		writeNumber(x, true);
		writeNumber(translateY - y, true);
		writeOperator("m", spaceChar);
	}
	
	public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3)
	{
		float[] data = new float[9];
		matrix.getValues(data);
		float translateY =  data[Matrix.MTRANS_Y];
		
		//Invert the point
		writeNumber(x1, true);
		writeNumber(translateY - y1, true);
		writeNumber(x2, true);
		writeNumber(translateY - y2, true);
		writeNumber(x3, true);
		writeNumber(translateY - y3, true);
		writeOperator("c", spaceChar);

	}
	
	public void paintShape(PDFPaint paint)
	{
		applyPaint(paint);
		paintOperator();
	}
	
	public float getTranslateY()
	{
		float[] data = new float[9];
		matrix.getValues(data);
		return data[Matrix.MTRANS_Y];
	}
	
	/**
	 * Writes a fixed two-decimal value with the sign written separately: -3.456 gives -3.46, and
	 * 1.05 gives 1.05 thanks to the zero padding. When the hundredths round to 100, as for 2.999,
	 * the integer part is bumped and written with no decimals, giving 3.
	 */
	public void writeNumber(float number, boolean isFollowedBySpace)
	{
		// Writes the number with two decimal places
		String integerPart2;
		String decPart2;

		if (number < 0)
		{
			writeString("-");
			number = -number;
		}
		
		long integerPart;

		
		integerPart = (long) number;
		long decPart = Math.round(((number-integerPart) * 100));

		//Check for rollover of hundredths value
		if (decPart == 100)
		{
			integerPart++;
			writeString(Long.toString(integerPart));
		} else
		{
			integerPart2 = Long.toString(integerPart); 
			decPart2 = Long.toString(decPart);

			writeString(integerPart2);
			writeString(".");

			if (decPart < 10)
				writeString("0");
			
			writeString(decPart2);
		}

		if (isFollowedBySpace)
			buffer.append(spaceChar);
		
	}
	
	public void writeNamedOperator(String operator, String name)
	{
		PdfName.writeName(this, name);
		this.writeString(" ");
		this.writeOperator(operator, newlineChar);	
	}
	
	public PDFPage getPage()
	{
		return page;
	}
	
	/**
	 * Flips the rectangle the same way as fillRect, then marks it as the clip path with W.
	 */
	public void clipRect(float x, float y, float width, float height)
	{
		float[] data = new float[9];
		matrix.getValues(data);
		float translateY =  data[Matrix.MTRANS_Y];
		
		writeNumber(x, true);
		writeNumber(translateY - (y + height), true);
		writeNumber(width, true);
		writeNumber(height, true);
		writeOperator("re", spaceChar);
		writeOperator("W", newlineChar);
	}
	
	/**
	 * Writes the given matrix as it stands, without combining it with the writer's own matrix.
	 */
	public void concatMatrix(Matrix matrix)
	{
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		
		writeNumber(matrixValues[Matrix.MSCALE_X], true);
		writeString(" ");
		writeNumber(matrixValues[Matrix.MSKEW_Y], true);
		writeString(" ");
		writeNumber(matrixValues[Matrix.MSKEW_X], true);
		writeString(" ");
		writeNumber(matrixValues[Matrix.MSCALE_Y], true);
		writeString(" ");
		writeNumber(matrixValues[Matrix.MTRANS_X], true);
		writeString(" ");
		writeNumber(matrixValues[Matrix.MTRANS_Y], false);
		writeString(" ");
		writeOperator("cm", newlineChar);

	}
	
	/**
	 * Runs inside its own q and Q, so the directly written colors end with the text, and the
	 * popped paint restores the diff baseline. The text matrix is the writer's matrix
	 * pre-concatenated with m, so m applies first. Symbol and ZapfDingbats take the fully escaped
	 * string; other fonts get the lightly escaped string re-encoded through WinAnsiEncoding and
	 * written as raw bytes.
	 */
	public void drawText(String string, int color, Matrix m, String fontName, float fontSize) throws PDFException
	{
		//Save state
		saveState();
		
		writeFillAndStrokeColor(color);
		
		//Write beginning of text operator
		writeString("BT\n");
		
		//Concatenate current matrix with graphics matrix
		Matrix cm = new Matrix(matrix);
		cm.preConcat(m);
		
		//Now write Tm operator
		writeMatrixOp(cm, tmOperator);
		
		//Write font string
		writeString("/" + fontName + " " + String.valueOf(fontSize) + " Tf\n");
		
		if ("ZapfDingbats".equalsIgnoreCase(fontName) ||
				"Symbol".equalsIgnoreCase(fontName))
		{
			//Fully escape it
			String encodedString = PdfValueUtils.encodeString(string, 1);
			
			writeString(encodedString);
		} else
		{
		
			//Now write escaped string - do not fully escape it
			String encodedString = PdfValueUtils.encodeString(string, 0);
			
			FontEncoding winAnsiEncoding = FontEncoding.forName("WinAnsiEncoding");
			byte[] stringBytes = winAnsiEncoding.encode(encodedString, false);
			
			writeRaw(stringBytes);
		}
		
		//Write Tj operator
		writeString(" Tj\n");
		
		//Write ending of text
		writeString("ET\n");
		
		//Restore original

		restoreState();
	}
	
	/**
	 * Draws a named XObject inside q and Q. The cm operand is the writer's matrix pre-concatenated
	 * with transform, so transform applies before the page mapping.
	 */
	public void drawXObject(XObject xObject, PDFPaint paint, Matrix transform)
	{
		//Save state
		saveState();
		
		if (paint != null)
			applyPaint(paint);
		
		Matrix cm = new Matrix(matrix);
		cm.preConcat(transform);
		writeMatrixOp(cm, cmOperator);
		
		String xObjectName = "/" + xObject.name + " Do\n";
		writeString(xObjectName);
		
		//Restore original
		restoreState();
	}
	
	/**
	 * Like drawText, except that nativeMatrix alone becomes the text matrix, with no writer matrix
	 * or flip.
	 */
	public void drawTextRaw(String string, int color, Matrix nativeMatrix, String fontName, float fontSize) throws PDFException
	{
		saveState();
		
		writeFillAndStrokeColor(color);
		writeString("BT\n");
		
		writeMatrixOp(nativeMatrix, tmOperator);
		
		//Write font string
		writeString("/" + fontName + " " + String.valueOf(fontSize) + " Tf\n");
		
		if ("ZapfDingbats".equalsIgnoreCase(fontName) ||
				"Symbol".equalsIgnoreCase(fontName))
		{
			//Fully escape it
			String encodedString = PdfValueUtils.encodeString(string, 1);
			
			writeString(encodedString);
		} else
		{
		
			//Now write escaped string - do not fully escape it
			String encodedString = PdfValueUtils.encodeString(string, 0);
			
			FontEncoding winAnsiEncoding = FontEncoding.forName("WinAnsiEncoding");
			byte[] stringBytes = winAnsiEncoding.encode(encodedString, false);
			
			writeRaw(stringBytes);
		}
		
		//Write Tj operator
		writeString(" Tj\n");
		
		//Write ending of text
		writeString("ET\n");
		
		//Restore original

		restoreState();
	}

	/**
	 * Uses nativeMatrix alone as the cm operand.
	 */
	public void drawXObjectDirect(XObject xObject, PDFPaint paint, Matrix nativeMatrix)
	{
		//Save state
		saveState();
		
		if (paint != null)
			applyPaint(paint);
		
		writeMatrixOp(nativeMatrix, cmOperator);
		
		String xObjectName = "/" + xObject.name + " Do\n";
		writeString(xObjectName);
		
		//Restore original
		restoreState();
	}
	
	/**
	 * On each call, deflates the buffer plus a closing Q that balances the constructor's q, and
	 * sets the result as raw data before the superclass writes the object. The Q goes only into
	 * the compressed copy, not into the buffer.
	 */
	@Override
	public void writeStream(PdfWriter writer, PdfEncryption version, int objNumber, int genNumber) throws IOException, PDFException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream zos = new DeflaterOutputStream(bos);
		
		buffer.writeTo(zos);
		
		//Write final restore state operator
		zos.write(restoreStateBytes);
		
		zos.flush();
		zos.close();
		
		setRawDataFiltered(bos.toByteArray(), "FlateDecode");
		super.writeStream(writer, version, objNumber, genNumber);
	}
	
	/**
	 * Appends the caller's path operator bytes as given, then paints them with the paint's style.
	 */
	public void fillBytes(byte[] glyphBody, PDFPaint paint)
	{
		applyPaint(paint);
		writeRaw(glyphBody);
		paintOperator();
	}
	
	/**
	 * Replaces the whole operator buffer with the given bytes rather than compressing them.
	 */
	@Override
	public void compressData(byte[] data) throws PDFException
	{
		buffer = new ByteBuffer(data);
	}
	
	/**
	 * Returns the buffer with the closing Q appended, matching what writeStream compresses.
	 */
	@Override
	public byte[] getDecodedBytes() throws PDFException
	{
		return buffer.toByteArrayWith(restoreStateBytes);
	}

	@Override
	public InputStream getDecodedStream() throws PDFException
	{
		return buffer.toInputStream(0);
	}
	
	public void writeRaw(byte[] bytes)
	{
		buffer.append(bytes);
	}
	
	public void writeString(String string)
	{
		buffer.append(string.getBytes());
	}
	
	public void writeByte(int b)
	{
		
		buffer.append((byte)b);
	}

	/**
	 * Pushes the current paint before writing q, so the matching appendQ can bring it back as the
	 * diff baseline.
	 */
	@Override
	public void prependQ()
	{
		writeRaw(saveStateBytes);
		paintStack.push(paint);
	}
	
	/**
	 * Pops the stack, so a call beyond the pushes made so far, the constructor's included, throws
	 * EmptyStackException.
	 */
	@Override
	public void appendQ()
	{
		buffer.append(restoreStateBytes);
		paint = paintStack.pop();
	}
	
	public void saveState()
	{
		prependQ();
	}

	public void restoreState()
	{
		appendQ();
	}

	/**
	 * The copy gets its own buffer bytes and a cloned paint stack but shares the matrix and page.
	 * Its recorded paint starts null, so applyPaint writes this writer's full paint into the
	 * copied buffer and records it; a null paint writes nothing.
	 */
	@Override
	public PdfValue copy()
	{
		PageContentWriter w = new PageContentWriter(this, source);
		w.setParent(null);

		w.buffer = new ByteBuffer(buffer.toByteArray());
		w.matrix = matrix;
		w.page = page;
		w.paintStack = (Stack<PDFPaint>) paintStack.clone();
		w.applyPaint(paint);
		return w;
	}

	private PageContentWriter(PdfDictionary model, StreamSource s)
	{
		super(model, s);
	}

	
}
