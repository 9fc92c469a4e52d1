package com.solvalio.android.pdfViewer.content;

import android.graphics.Matrix;

import com.solvalio.android.pdfViewer.fonts.PdfFont;

/**
 * The text state parameters (PDF 32000 9.3) and the text position of a text object.
 * x, y is the start of the current line in text space when set by Td/TD/T*;
 * lineX, lineY the line start the next line operator moves from.
 */
public class TextState implements Cloneable {
	public double x, y, lineX, lineY;

	private double charSpacing;
	private double wordSpacing;
	/** Horizontal scaling in percent (Tz), 100 by default. */
	private double horizontalScale = 100;
	private double leading;
	private PdfFont font;
	private int renderMode;
	private double textRise;
	private Matrix textMatrix = new Matrix();

	public TextState() {
	}

	public double getCharSpacing() {
		return charSpacing;
	}

	public void setCharSpacing(double charSpacing) {
		this.charSpacing = charSpacing;
	}

	public double getWordSpacing() {
		return wordSpacing;
	}

	public void setWordSpacing(double wordSpacing) {
		this.wordSpacing = wordSpacing;
	}

	public double getHorizontalScale() {
		return horizontalScale;
	}

	public void setHorizontalScale(double horizontalScale) {
		this.horizontalScale = horizontalScale;
	}

	public double getLeading() {
		return leading;
	}

	public void setLeading(double leading) {
		this.leading = leading;
	}

	public PdfFont getFont() {
		return font;
	}

	public void setFont(PdfFont font) {
		this.font = font;
	}

	public int getRenderMode() {
		return renderMode;
	}

	public void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
	}

	public double getTextRise() {
		return textRise;
	}

	public void setTextRise(double textRise) {
		this.textRise = textRise;
	}

	public Matrix getTextMatrix() {
		return textMatrix;
	}

	/**
	 * The matrix is stored, not copied, so later changes to the argument show up in this state.
	 */
	public void setTextMatrix(Matrix textMatrix) {
		this.textMatrix = textMatrix;
	}

	@Override
	public Object clone() {
		try {
			// super.clone copies fields shallowly. The text matrix is copied because Matrix is
			// mutable, while the font stays shared.
			TextState ts = (TextState) super.clone();
			ts.textMatrix = new Matrix(textMatrix);
			return ts;
		} catch (CloneNotSupportedException e) {
			// Not reached, since the class implements Cloneable.
			throw new InternalError();
		}
	}
}
