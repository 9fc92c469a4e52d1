/*
 * Holds one level of PDF graphics state for the renderer: stroke settings, the current transform,
 * the fill and stroke colors and a TextState. The text attribute setters swap in a clone of
 * textState before changing a value. The position methods translateText, advanceLine and
 * resetTextPosition change textState in place. createStrokePaint turns the stroke fields into an
 * Android Paint, with lengths mapped through the transform.
 */
package com.solvalio.android.pdfViewer.content;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;

import com.solvalio.android.geom.GeometryUtil;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.DeviceGrayColorSpace;
import com.solvalio.android.pdfViewer.fonts.PdfFont;

import java.util.Hashtable;

public class GraphicsState implements Cloneable {
	private String label;

	private float lineWidth = 1;
	private Cap lineCap = Cap.BUTT;
	private Join lineJoin = Join.MITER;
	private float miterLimit = 10;
	/**
	 * An empty array means a solid line, since createStrokePaint adds a dash effect only for a
	 * non-empty array.
	 */
	private float[] dashArray = new float[0];
	private float dashPhase = 0;
	public Matrix transform = new Matrix();

	private ColorSpace strokeColor = DeviceGrayColorSpace.getInstance();
	private ColorSpace fillColor = DeviceGrayColorSpace.getInstance();

	private TextState textState = new TextState();
	/**
	 * Created on first use by createStrokePaint. super.clone copies this reference, so a state and
	 * its clones share one cache.
	 */
	private Hashtable<Paint, Paint> paintCache;

	/**
	 * Maps the point (len, 0) through m and returns its distance from the origin. Under a scale of
	 * 2, a length of 3 maps to (6, 0) and yields 6.
	 */
	private float transformLength(float len, Matrix m) {
		float[] pts = new float[] { len, 0 };
		m.mapPoints(pts);
		return GeometryUtil.distance(0, 0, pts[0], pts[1]);
	}

	public GraphicsState() {
	}

	public float getMiterLimit() {
		return miterLimit;
	}

	public void setLeading(double leading) {
		if (leading != textState.getLeading()) {
			// Cloning before setting leaves unchanged a TextState obtained earlier through
			// getTextState. Every text attribute setter below follows the same pattern.
			textState = (TextState) textState.clone();
			textState.setLeading(leading);
		}
	}

	public void translateText(double tx, double ty) {
		textState.x += tx;
		textState.y += ty;
		// Moving the text origin also starts a new line there, so lineX and lineY follow x and y.
		textState.lineX = textState.x;
		textState.lineY = textState.y;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setRenderMode(int renderMode) {
		if (renderMode != this.textState.getRenderMode()) {
			textState = (TextState) textState.clone();
			textState.setRenderMode(renderMode);
		}
	}

	public void setTextMatrix(Matrix textMatrix) {
		// Matrix.equals compares values, so setting an equal matrix makes no clone.
		if (!textMatrix.equals(textState.getTextMatrix())) {
			textState = (TextState) textState.clone();
			textState.setTextMatrix(textMatrix);
		}
	}

	public void setLineCap(Cap lineCap) {
		this.lineCap = lineCap;
	}

	public void setLineJoin(Join lineJoin) {
		this.lineJoin = lineJoin;
	}

	public void setFillColor(ColorSpace fillColor) {
		this.fillColor = fillColor;
	}

	public void setFont(PdfFont font) {
		// Fonts are compared by identity.
		if (font != textState.getFont()) {
			textState = (TextState) textState.clone();
			textState.setFont(font);
		}
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDashArray(float[] dashArray) {
		this.dashArray = dashArray;
	}

	public String getLabel() {
		return label;
	}

	public void setTextRise(double textRise) {
		if (textRise != textState.getTextRise()) {
			textState = (TextState) textState.clone();
			textState.setTextRise(textRise);
		}
	}

	public void setDashPhase(float dashPhase) {
		this.dashPhase = dashPhase;
	}

	public void setTransform(Matrix transform) {
		this.transform = transform;
	}

	public void setStrokeColor(ColorSpace strokeColor) {
		this.strokeColor = strokeColor;
	}

	public Object clone() {
		GraphicsState gs;
		try {
			gs = (GraphicsState) super.clone(); // keeps the subclass (the renderer's state)
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
		// The Matrix is copied so that later changes to one state's matrix do not reach the other.
		// dashArray and the color objects stay shared.
		gs.transform = new Matrix(this.transform);
		gs.strokeColor = strokeColor;
		gs.fillColor = fillColor;
		gs.lineWidth = lineWidth;
		gs.lineCap = lineCap;
		gs.lineJoin = lineJoin;
		gs.miterLimit = miterLimit;
		gs.dashArray = dashArray;
		gs.dashPhase = dashPhase;
		// The TextState is cloned as well, so in-place position changes after a save do not alter
		// the saved state.
		gs.textState = (TextState) this.textState.clone();
		return gs;
	}

	public ColorSpace getFillColor() {
		return fillColor;
	}

	public void setWordSpacing(double wordSpacing) {
		if (wordSpacing != textState.getWordSpacing()) {
			textState = (TextState) textState.clone();
			textState.setWordSpacing(wordSpacing);
		}
	}

	public void setMiterLimit(float miterLimit) {
		this.miterLimit = miterLimit;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setCharSpacing(double charSpacing) {
		if (charSpacing != textState.getCharSpacing()) {
			textState = (TextState) textState.clone();
			textState.setCharSpacing(charSpacing);
		}
	}

	public Join getLineJoin() {
		return lineJoin;
	}

	public void setHorizontalScale(double horizontalScale) {
		if (horizontalScale != textState.getHorizontalScale()) {
			textState = (TextState) textState.clone();
			textState.setHorizontalScale(horizontalScale);
		}
	}

	public Cap getLineCap() {
		return lineCap;
	}

	public Matrix getTransform() {
		return transform;
	}

	public float getDashPhase() {
		return dashPhase;
	}

	public TextState getTextState() {
		return textState;
	}

	/**
	 * Reset the text position to it's start at the beginning of the page.
	 */
	public void resetTextPosition() {
		textState.x = 0;
		textState.y = 0;
		textState.lineX = 0;
		textState.lineY = 0;
	}

	public Paint createStrokePaint() {
		float width = transformLength(lineWidth, transform);

		float ph = dashPhase;
		// A negative phase is moved into range by adding whole pattern lengths. For {3, 2} and a
		// phase of -7, the sum 5 gives -2 and then 3.
		if (ph < 0 && dashArray != null && dashArray.length != 0) {
			float sum = 0;
			for (int i = 0; i < dashArray.length; i++)
				sum += dashArray[i];
			while (ph <= 0)
				ph += sum;
		}

		float dashes[] = dashArray;
		// A new array is built when the lengths must be mapped through a non-identity transform or
		// the count is odd, because DashPathEffect takes intervals in on/off pairs. For {3} under
		// a scale of 2, the result is {6, 6}.
		if (dashArray != null && dashArray.length > 0 && (!transform.isIdentity() || dashArray.length % 2 != 0)) {
			dashes = new float[dashArray.length * (1 + dashArray.length % 2)]; // an odd array repeats to an even one
			for (int i = 0; i < dashes.length; i++) {
				dashes[i] = transformLength(dashArray[i % dashArray.length], transform);
			}
		}

		Paint p = new Paint();
		p.setStrokeWidth(width);
		p.setStrokeCap(lineCap);
		p.setStrokeJoin(lineJoin);
		p.setStrokeMiter(miterLimit);
		// The phase is mapped through the transform in the same way as the dash lengths.
		if (dashes != null && dashes.length > 0)
			p.setPathEffect(new DashPathEffect(dashes, transformLength(ph, transform)));

		// The new Paint is its own cache key. On a hit, the stored instance is returned instead;
		// on a miss, the new one is stored and returned.
		if (paintCache != null && paintCache.containsKey(p))
			p = paintCache.get(p);
		else {
			if (paintCache == null)
				paintCache = new Hashtable<Paint, Paint>();
			paintCache.put(p, p);
		}
		return p;
	}

	public float[] getDashArray() {
		return dashArray;
	}

	/**
	 * Advances to the next text line: moves y down by the leading and makes the
	 * current position the start of the new line.
	 */
	public void advanceLine() {
		textState.y -= textState.getLeading();
		textState.lineX = textState.x;
		textState.lineY = textState.y;
	}

	public ColorSpace getStrokeColor() {
		return strokeColor;
	}
}
