/*
 * Executes PDF content-stream operators onto an Android Canvas: path operators build a Path, and
 * painting operators clip, fill or stroke it. Clip state is tracked in clipPath, which saveState
 * pushes onto clipStack and restoreState pops. A transparency group is drawn into an offscreen
 * bitmap: beginLayer moves the real canvas into savedCanvas and draws on a bitmap canvas, and
 * endLayer composites the bitmap back. While a layer is open, every save, restore, concat and clip
 * is mirrored onto savedCanvas so both canvases stay in step.
 */
package com.solvalio.android.pdf.path;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.group.TransparencyGroup;
import com.solvalio.android.pdf.objects.Operator;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.content.CustomRenderer;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.images.ImageSource;
import com.solvalio.android.pdfViewer.pattern.Shading;
import com.solvalio.viewer.render.ViewerUtils;

import java.util.Stack;

public class PathRenderer extends BaseRenderer {
	/**
	 * Path being built by the path construction operators
	 */
	private Path currentPath;
	/**
	 * Current point and start of the current subpath (v takes the current point as its first control point)
	 */
	private PointF currentPoint = new PointF();
	/**
	 * This is where h returns the current point.
	 */
	private PointF subpathStart = new PointF();
	/**
	 * Non-null only while a layer is open. It then holds the canvas that the layer is composited
	 * onto.
	 */
	private Canvas savedCanvas;
	/**
	 * Matrix passed to transparency groups and custom renderers
	 */
	private Matrix baseMatrix;

	private Bitmap layerBitmap;

	/**
	 * Layer bitmaps are sized to the canvas clip bounds captured in the constructor.
	 */
	int layerWidth;
	int layerHeight;

	/**
	 * Current clip area, and those saved by q
	 */
	private Path clipPath;
	private Stack<Path> clipStack = new Stack<Path>();
	protected Canvas canvas;

	public PathRenderer(PageResources pageResources, PageContext context,
			Canvas canvas, Matrix baseMatrix) {
		super(pageResources, context);
		this.canvas = canvas;
		this.baseMatrix = baseMatrix;
		this.clipPath = new Path();
		if (this.canvas != null)
			this.clipPath.addRect(new RectF(this.canvas.getClipBounds()),
					Path.Direction.CW);
		if (canvas != null) {
			layerWidth = canvas.getClipBounds().width();
			layerHeight = canvas.getClipBounds().height();
		}
	}

	private void endLayer(TransparencyGroup group) {
		try {
			// The bitmap already holds device pixels, so it is drawn at 0,0 under an identity
			// matrix. The bitmap is recycled and the canvas swapped back even when rendering
			// fails.
			group.render(canvas, baseMatrix);

			savedCanvas.save();
			savedCanvas.setMatrix(new Matrix());
			savedCanvas.drawBitmap(layerBitmap, 0, 0, null);
			savedCanvas.restore();
		} catch (Throwable t) {
			ViewerUtils.logThrowable(t);
		}
		if (layerBitmap != null)
			layerBitmap.recycle();
		this.canvas = savedCanvas;
		this.savedCanvas = null;
	}

	private void beginLayer() {
		this.savedCanvas = this.canvas;
		layerBitmap = Bitmap.createBitmap(layerWidth, layerHeight,
				Bitmap.Config.ARGB_8888);
		this.canvas = new Canvas(layerBitmap);
		// Copying the matrix lets drawing into the layer land at the same pixels it would have
		// reached on the real canvas.
		this.canvas.setMatrix(this.savedCanvas.getMatrix());
		if (clipPath != null) {
			canvas.clipPath(clipPath);
		}
	}

	@Override
	protected void restoreState() {
		// The group is read before the state pops. A layer ends only when this restore removes the
		// state that opened it. After endLayer, canvas is the original and savedCanvas is null, so
		// the original canvas is restored exactly once.
		TransparencyGroup endGroup = state.getPendingGroup();
		super.restoreState();
		if (!clipStack.isEmpty())
			clipPath = clipStack.pop();
		if (endGroup != null && state.getPendingGroup() == null) {
			endLayer(endGroup);
		}
		canvas.restore();
		if (savedCanvas != null)
			savedCanvas.restore();
	}

	@Override
	protected void concatMatrix(Matrix matrix) {
		this.canvas.concat(matrix);
		if (savedCanvas != null)
			this.savedCanvas.concat(matrix);
		// The transform is kept in the state as well, because the stroker, filler and shading draw
		// with state.transform.
		state.transform.preConcat(matrix);
	}

	@Override
	protected void addPathSegment(Operator operator, Stack tokens)
			throws PDFException {
		if (currentPath == null) {
			/** h without a current path is ignored **/
			if (operator.is("h"))
				return;
			// Starting a new path drops any clip rule left over from an earlier path.
			currentPath = new Path();
			state.pendingClipRule = null;
		}

		if (operator.is("m")) {
			// Operands come off the stack last-first, so y is popped before x.
			float y = PdfUtil.toFloat(tokens.pop());
			float x = PdfUtil.toFloat(tokens.pop());
			currentPath.moveTo(x, y);
			subpathStart.set(x, y);
			currentPoint.set(x, y);
		} else if (operator.is("l")) {
			float y = PdfUtil.toFloat(tokens.pop());
			float x = PdfUtil.toFloat(tokens.pop());
			currentPath.lineTo(x, y);
			currentPoint.set(x, y);
		} else if (operator.is("c")) {
			float y3 = PdfUtil.toFloat(tokens.pop());
			float x3 = PdfUtil.toFloat(tokens.pop());
			float y2 = PdfUtil.toFloat(tokens.pop());
			float x2 = PdfUtil.toFloat(tokens.pop());
			float y1 = PdfUtil.toFloat(tokens.pop());
			float x1 = PdfUtil.toFloat(tokens.pop());
			currentPath.cubicTo(x1, y1, x2, y2, x3, y3);
			currentPoint.set(x3, y3);
		} else if (operator.is("v")) {
			float y3 = PdfUtil.toFloat(tokens.pop());
			float x3 = PdfUtil.toFloat(tokens.pop());
			float y2 = PdfUtil.toFloat(tokens.pop());
			float x2 = PdfUtil.toFloat(tokens.pop());
			// For v, the current point serves as the first control point.
			currentPath.cubicTo(currentPoint.x, currentPoint.y, x2, y2, x3, y3);
			currentPoint.set(x3, y3);
		} else if (operator.is("y")) {
			float y3 = PdfUtil.toFloat(tokens.pop());
			float x3 = PdfUtil.toFloat(tokens.pop());
			float y2 = PdfUtil.toFloat(tokens.pop());
			float x2 = PdfUtil.toFloat(tokens.pop());
			// For y, the second control point is the end point itself.
			currentPath.cubicTo(x2, y2, x3, y3, x3, y3);
			currentPoint.set(x3, y3);
		} else if (operator.is("h")) {
			currentPath.close();
			currentPoint.set(subpathStart);
		} else if (operator.is("re")) {
			float height = PdfUtil.toFloat(tokens.pop());
			float width = PdfUtil.toFloat(tokens.pop());
			float y = PdfUtil.toFloat(tokens.pop());
			float x = PdfUtil.toFloat(tokens.pop());
			currentPath.moveTo(x, y);
			currentPath.lineTo(x + width, y);
			currentPath.lineTo(width + x, y + height);
			currentPath.lineTo(x, height + y);
			currentPath.close();
			// After re, both the current point and the subpath start are the rectangle's origin.
			subpathStart.set(x, y);
			currentPoint.set(x, y);
		} else if (operator.is("W")) {
			// W and W* only record the rule. The clip is applied when the path is painted, in
			// paintPath.
			state.pendingClipRule = operator.getText();
		} else if (operator.is("W*")) {
			state.pendingClipRule = operator.getText();
		} else
			throw new PDFException("Unrecognized path command: "
					+ operator.getText());
	}

	@Override
	protected void drawTextArray(PdfArray object) throws PDFException {
		drawArray(object, canvas);
	}

	@Override
	protected void beginGroup(TransparencyGroup group) {
		// Only one layer is open at a time: a pending group's layer is finished before a new one
		// starts.
		if (savedCanvas != null && state.getPendingGroup() != null)
			endLayer(state.getPendingGroup());
		if (group != null)
			beginLayer();
		super.beginGroup(group);
	}

	@Override
	protected void drawForm(CustomRenderer renderer) throws PDFException {
		boolean v = renderer.isVisible();
		if (visibilityFilter != null)
			v &= visibilityFilter.isVisible();
		if (v) {
			// The save and restore around the renderer keep its clip and matrix changes from
			// leaking into later drawing.
			saveState();

			renderer.render(canvas, baseMatrix);

			restoreState();
		}
	}

	@Override
	protected void paintShading(Shading shading) {
		shading.draw(clipPath, canvas, state.transform, state.getFillPaint());
	}

	@Override
	protected void drawImage(ImageSource imageSource) {
		boolean v = imageSource.isVisible();
		if (visibilityFilter != null)
			v &= visibilityFilter.isVisible();
		if (v) {
			int savedCount = canvas.save();

			Matrix squash = new Matrix();
			// These steps map image pixels onto the unit square with a flip: row 0 lands at y=1
			// and row height lands at y=0.
			squash.preScale(1f / imageSource.getWidth(),
					-1f / imageSource.getHeight());// flips the image vertically
			squash.preTranslate(0, -imageSource.getHeight());
			canvas.concat(squash);

			boolean aa = state.getFillPaint().isAntiAlias();
			// Antialiasing is turned off for the image and then put back, so later fills keep the
			// paint's setting.
			state.getFillPaint().setAntiAlias(false);
			imageSource.draw(canvas, state.getFillPaint());
			state.getFillPaint().setAntiAlias(aa);

			canvas.restoreToCount(savedCount);
		}
	}

	@Override
	protected void drawText(char[] chars) {
		drawChars(chars, canvas);
	}

	protected void fillOrStroke(Path path, Operator operator)
			throws PDFException {
		// The s, F, f, f*, b and b* operators close the path before painting.
		if (operator.is("s") || operator.is("F") || operator.is("f")
				|| operator.is("f*") || operator.is("b") || operator.is("b*")) {
			/**
			 * close all of the paths for the fill operators (also stroke
			 * operator)
			 **/
			path.close();
		}

		if (operator.is("f*") || operator.is("b*") || operator.is("B*"))
			path.setFillType(Path.FillType.EVEN_ODD);
		else if (operator.is("F") || operator.is("f") || operator.is("B")
				|| operator.is("b"))
			path.setFillType(Path.FillType.WINDING);

		// S and s only stroke, and f, F and f* only fill. The B and b forms fill first and then
		// stroke the same path.
		if (operator.is("S") || operator.is("s"))
			state.getStroker().draw(path, canvas, state.transform,
					state.getStrokePaint());
		else if (operator.is("f") || operator.is("F") || operator.is("f*"))
			state.getFiller().draw(path, canvas, state.transform,
					state.getFillPaint());
		else if (operator.is("B*") || operator.is("b*") || operator.is("B")
				|| operator.is("b")) {
			state.getFiller().draw(path, canvas, state.transform,
					state.getFillPaint());
			state.getStroker().draw(path, canvas, state.transform,
					state.getStrokePaint());
		} else if (operator.is("n")) {
			// noop
		} else
			throw new PDFException("Unrecognized path command: "
					+ operator.getText());
	}

	@Override
	protected void missingFont(String fontName) {
	}

	@Override
	protected void noOp() {
	}

	@Override
	protected Matrix currentMatrix() {
		return canvas.getMatrix();
	}

	@Override
	protected void applyClip() {
		if (state.getClipPath() != null) {

			canvas.clipPath(state.getClipPath());
			if (savedCanvas != null)
				savedCanvas.clipPath(state.getClipPath());
			state.clearClip();
		}
	}

	@Override
	protected void saveState() {
		super.saveState();
		// The clip pushed here is restored by the pop in restoreState, so the two calls must stay
		// paired.
		clipStack.push(clipPath);
		canvas.save();
		if (savedCanvas != null)
			savedCanvas.save();
	}

	@Override
	protected void paintPath(Operator operator, Stack tokens)
			throws PDFException {
		if (currentPath != null) {
			String rule = state.pendingClipRule;
			state.pendingClipRule = null;
			// A pending W or W* intersects the canvas clip with the path before it is painted. A
			// copy is kept in clipPath for later layers and shadings.
			if (rule != null) {
				/** clip with the non-zero winding rule **/
				if ("W".equals(rule))
					currentPath.setFillType(Path.FillType.WINDING);
				/** clip with the even-odd rule **/
				else
					currentPath.setFillType(Path.FillType.EVEN_ODD);

				canvas.clipPath(currentPath);
				if (savedCanvas != null)
					savedCanvas.clipPath(currentPath);
				clipPath = new Path(currentPath);
			}

			// The n operator paints nothing, so after it only the clip takes effect.
			if (!operator.is("n"))
				fillOrStroke(currentPath, operator);

			// Clearing the path makes the next path operator start a fresh one.
			currentPath = null;
		}
	}
}
