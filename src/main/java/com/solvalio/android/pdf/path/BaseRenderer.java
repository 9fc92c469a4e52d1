/*
 * Interprets a PDF content stream token by token. render pulls tokens from ObjectParser, collects
 * operands on a stack, assembles inline arrays and dictionaries, and hands each operator to
 * execute, which either updates the RenderState or calls the abstract painting hooks a subclass
 * supplies. Graphics states are saved on a stack of clones and marked-content visibility on a
 * second stack, and render unwinds both to their starting size when the stream ends or fails. Text
 * positioning keeps its own text and line matrices between BT and ET, and clipping text is
 * gathered until ET. Forms, Type 3 glyphs and soft masks run child renderers whose nesting is
 * bounded by MAX_DEPTH.
 */
package com.solvalio.android.pdf.path;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.group.TransparencyGroup;
import com.solvalio.android.pdf.objects.ByteSource;
import com.solvalio.android.pdf.objects.Operator;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PeekInputStream;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.content.CustomRenderer;
import com.solvalio.android.pdfViewer.content.OptionalContentGroup;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.content.TextState;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.images.ImageSource;
import com.solvalio.android.pdfViewer.pattern.Shading;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

/**
 * The content stream interpreter (PDF 32000 8-9, 14.6): it reads the operands and operators of a
 * content stream and keeps the graphics state, the text state and the marked-content visibility.
 * Painting goes through the hooks a subclass (PathRenderer) implements.
 */
public abstract class BaseRenderer {
	private static final String TAG = "BaseRenderer";
	/** Forms, patterns and Type 3 glyphs nest at most this deep (a guard against cycles). */
	static final int MAX_DEPTH = 16;

	/**
	 * saveState pushes this object and continues on a clone, and restoreState brings the pushed
	 * object back, so operators always mutate the object held here.
	 */
	protected RenderState state = new RenderState();
	/** The visibility of the marked content being drawn (BDC /OC), or null outside of any. */
	protected OptionalContentGroup visibilityFilter;

	/**
	 * Operand names for fonts, XObjects, shadings, patterns, ExtGStates and marked-content
	 * properties are looked up here.
	 */
	protected PageResources resources;
	/**
	 * The constructor substitutes a new PageContext for null; it supplies the colour-space,
	 * pattern and image factories and the optional-content layers.
	 */
	protected PageContext context;

	/**
	 * render records the size of this stack on entry and pops back to it at the end, so q left
	 * open inside one stream does not leak into the caller.
	 */
	private final Stack<RenderState> stateStack = new Stack<RenderState>();
	/** The visibility filters of the open marked-content sequences (null entries for unmarked ones). */
	private final Stack<OptionalContentGroup> markedStack = new Stack<OptionalContentGroup>();
	/**
	 * 0 unless inheritState sets it; children get depth + 1, and forms, Type 3 glyphs and soft
	 * masks are skipped once it reaches MAX_DEPTH.
	 */
	int depth;

	// text object
	private Matrix textMatrix = new Matrix();
	/**
	 * Start of the current text line; Td, TD, T*, ' and " move it and reset textMatrix to a copy,
	 * while glyph advances move only textMatrix.
	 */
	private Matrix lineMatrix = new Matrix();
	/**
	 * Glyph outlines gathered for the clipping render modes 4-7 within one BT/ET; ET installs them
	 * as the clip.
	 */
	private Path textClip;

	public BaseRenderer(PageResources resources, PageContext context) {
		this.resources = resources;
		this.context = context != null ? context : new PageContext();
	}

	/**
	 * Starts from a copy of a parent renderer's state (forms, Type 3 glyphs, annotation appearances).
	 */
	public void inheritState(RenderState parent, int depth) {
		// Without a parent the current state is kept and only the depth changes.
		if (parent != null)
			state = parent.copyForChild();
		this.depth = depth;
	}

	public RenderState getState() {
		return state;
	}

	public PageContext getContext() {
		return context;
	}

	public PageResources getResources() {
		return resources;
	}

	// ---- hooks

	protected abstract void concatMatrix(Matrix matrix) throws PDFException;

	/**
	 * Called for m l c v y h re W W*; tokens holds only the operands read since the previous
	 * operator, the last one on top.
	 */
	protected abstract void addPathSegment(Operator operator, Stack tokens) throws PDFException;

	/** The path-painting operators S s f F f* B B* b b* n. */
	protected abstract void paintPath(Operator operator, Stack tokens) throws PDFException;

	/** TJ. */
	protected abstract void drawTextArray(PdfArray object) throws PDFException;

	/** Paints a form XObject. */
	protected abstract void drawForm(CustomRenderer renderer) throws PDFException;

	/** sh. */
	protected abstract void paintShading(Shading shading) throws PDFException;

	/**
	 * Called for image XObjects and inline images, in both cases only when the content is not
	 * hidden.
	 */
	protected abstract void drawImage(ImageSource imageSource) throws PDFException;

	/** Tj ' ": the string's bytes as chars 0-255. */
	protected abstract void drawText(char[] chars) throws PDFException;

	/** Tf with a font that is not in the resources. */
	protected abstract void missingFont(String fontName) throws PDFException;

	/**
	 * Called for operators recognised but not acted on here: ri i d0 d1 BX EX MP DP.
	 */
	protected abstract void noOp() throws PDFException;

	/**
	 * softMask draws the mask group through this matrix so it lines up with the masked content.
	 */
	protected abstract Matrix currentMatrix() throws PDFException;

	/** Clips to state.getClipPath() (text clipping modes) and clears it. */
	protected abstract void applyClip() throws PDFException;

	/**
	 * The pushed object is the live state and the clone becomes current, so restoreState only has
	 * to swap the saved object back.
	 */
	protected void saveState() {
		stateStack.push(state);
		state = (RenderState) state.clone();
	}

	/**
	 * A Q with nothing saved is ignored.
	 */
	protected void restoreState() {
		if (!stateStack.isEmpty())
			state = stateStack.pop();
	}

	/**
	 * Only records the group on the current state object, so restoring an earlier state object
	 * drops it again; null clears it, as SMask /None does.
	 */
	protected void beginGroup(TransparencyGroup group) {
		state.setPendingGroup(group);
	}

	/**
	 * True only inside marked content whose optional-content group, or through Nested any
	 * enclosing one, is turned off.
	 */
	protected boolean isHidden() {
		return visibilityFilter != null && !visibilityFilter.isVisible();
	}

	// ---- the interpreter

	/**
	 * Runs a content stream. Unbalanced q are closed at its end; errors in one operator are logged
	 * and the rest of the stream still runs.
	 */
	public void render(PeekInputStream in) throws PDFException {
		// Marked-content sequences this stream leaves open are closed at its end, restoring the
		// filter that was active before it.
		int baseMarked = markedStack.size();
		Stack<Object> operands = new Stack<Object>();
		// the content runs one state deeper, so that a soft mask set at its top level ends with it
		int outerDepth = stateStack.size();
		saveState();
		// Q cannot pop below this level, so extra Q cannot restore the implicit save above or
		// states saved by the caller.
		int baseDepth = stateStack.size();
		try {
			for (;;) {
				// Keywords such as [, <<, true, false and null arrive as Operator tokens;
				// everything else is an operand.
				PdfValue token = ObjectParser.readToken(in);
				if (token == ObjectParser.EOF)
					break;
				if (token instanceof Operator) {
					Operator op = (Operator) token;
					String text = op.getText();
					if ("[".equals(text)) {
						operands.push(readArray(in));
						continue;
					}
					if ("<<".equals(text)) {
						operands.push(readDictionary(in));
						continue;
					}
					// Booleans and null are operands even though they come as keyword tokens, so
					// they are pushed rather than executed.
					if ("true".equals(text) || "false".equals(text) || "null".equals(text)) {
						operands.push(token);
						continue;
					}
					try {
						// BI reads its own dictionary and image bytes straight from the stream and
						// does not use the operand stack.
						if ("BI".equals(text))
							inlineImage(in);
						else
							execute(op, operands, baseDepth);
					} catch (PDFException e) {
						// A failing operator is only logged; the operands are still cleared below
						// and the next operator runs normally.
						Log.w(TAG, "Error in operator " + text + ": " + e.getMessage());
					} catch (RuntimeException e) {
						Log.w(TAG, "Error in operator " + text, e);
					}
					// Operands never outlive their operator, so extra or malformed operands cannot
					// shift the indices the next operator reads.
					operands.clear();
				} else
					operands.push(token);
			}
		} finally {
			// Runs on exceptions from the tokenizer too: restoring to outerDepth undoes both the
			// implicit save and any q left open.
			while (stateStack.size() > outerDepth)
				restoreState();
			while (markedStack.size() > baseMarked)
				visibilityFilter = markedStack.pop();
		}
	}

	/**
	 * Runs a content stream as a transparency group: drawn opaque into a layer that is then
	 * composited with the group's alpha. A null group runs the stream directly.
	 */
	public void render(PeekInputStream in, TransparencyGroup group) throws PDFException {
		if (group == null) {
			render(in);
			return;
		}
		// This outer save holds the pending group and the forced full alphas so they end with the
		// stream; the content is drawn opaque inside the layer and render then saves once more on
		// top.
		saveState();
		try {
			beginGroup(group);
			state.setFillAlpha(1);
			state.setStrokeAlpha(1);
			render(in);
		} finally {
			restoreState();
		}
	}

	/**
	 * Reads up to the matching ], recursing for nested [ and <<, so the whole array becomes one
	 * operand; an unterminated array ends at EOF with what it has.
	 */
	private PdfArray readArray(PeekInputStream in) throws PDFException {
		PdfArray array = new PdfArray();
		for (;;) {
			PdfValue token = ObjectParser.readToken(in);
			if (token == ObjectParser.EOF || token.isKeyword("]"))
				break;
			if (token.isKeyword("["))
				token = readArray(in);
			else if (token.isKeyword("<<"))
				token = readDictionary(in);
			array.add(token);
		}
		return array;
	}

	/**
	 * Non-name keys are skipped one token at a time; EOF or >> where a value is expected ends the
	 * dictionary and drops that key.
	 */
	private PdfDictionary readDictionary(PeekInputStream in) throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		for (;;) {
			PdfValue key = ObjectParser.readToken(in);
			if (key == ObjectParser.EOF || key.isKeyword(">>"))
				break;
			if (!(key instanceof PdfName))
				continue;
			PdfValue value = ObjectParser.readToken(in);
			if (value == ObjectParser.EOF || value.isKeyword(">>"))
				break;
			if (value.isKeyword("["))
				value = readArray(in);
			else if (value.isKeyword("<<"))
				value = readDictionary(in);
			dict.put(((PdfName) key).getName(), value);
		}
		return dict;
	}

	/**
	 * Index 0 is the top of the stack, the operand just before the operator; for a b c d e f cm, a
	 * is index 5.
	 */
	private static float num(Stack<Object> operands, int indexFromEnd) {
		return PdfUtil.toFloat(operands.get(operands.size() - 1 - indexFromEnd));
	}

	/**
	 * Android matrix values are row-major [scaleX skewX transX, skewY scaleY transY, 0 0 1], so
	 * PDF's a b c d e f lands as a c e / b d f; [1 0 0 1 10 20] gives a translation by 10, 20.
	 */
	private static Matrix matrixOf(float a, float b, float c, float d, float e, float f) {
		Matrix m = new Matrix();
		m.setValues(new float[] { a, c, e, b, d, f, 0, 0, 1 });
		return m;
	}

	/**
	 * A missing or short array gives null rather than a partial matrix.
	 */
	static Matrix matrixOf(PdfArray a) throws PDFException {
		if (a == null || a.size() < 6)
			return null;
		return matrixOf(a.get(0).floatValue(), a.get(1).floatValue(), a.get(2).floatValue(), a.get(3).floatValue(),
				a.get(4).floatValue(), a.get(5).floatValue());
	}

	/**
	 * Names give their bare text and other values fall back to getText, so a string operand can
	 * also serve where a name is expected.
	 */
	private static String nameOf(Object o) {
		return o instanceof PdfName ? ((PdfName) o).getName() : (o instanceof PdfValue ? ((PdfValue) o).getText() : null);
	}

	/**
	 * Each case checks the operand count and silently ignores an operator with too few; operands
	 * are read from the top of the stack.
	 */
	private void execute(Operator op, Stack<Object> operands, int baseDepth) throws PDFException {
		String o = op.getText();
		int n = operands.size();
		switch (o) {
		// ---- graphics state
		case "q":
			saveState();
			break;
		case "Q":
			// baseDepth keeps Q from popping states saved outside this stream.
			if (stateStack.size() > baseDepth)
				restoreState();
			break;
		case "cm":
			if (n >= 6)
				concatMatrix(matrixOf(num(operands, 5), num(operands, 4), num(operands, 3), num(operands, 2),
						num(operands, 1), num(operands, 0)));
			break;
		case "w":
			if (n >= 1)
				state.setLineWidth(num(operands, 0));
			break;
		case "J":
			if (n >= 1)
				state.setLineCap(cap((int) num(operands, 0)));
			break;
		case "j":
			if (n >= 1)
				state.setLineJoin(join((int) num(operands, 0)));
			break;
		case "M":
			if (n >= 1)
				state.setMiterLimit(num(operands, 0));
			break;
		case "d":
			// The dash array is the second operand from the top and the phase the top one, as in
			// [3 2] 0 d.
			if (n >= 2 && operands.get(n - 2) instanceof PdfArray) {
				state.setDashArray(PdfUtil.toFloatArray((PdfArray) operands.get(n - 2)));
				state.setDashPhase(num(operands, 0));
			}
			break;
		case "ri":
		case "i":
		case "d0":
		case "d1":
		case "BX":
		case "EX":
		case "MP":
		case "DP":
			noOp();
			break;
		case "gs":
			// A name not found gives null, which extGState ignores.
			if (n >= 1)
				extGState(resources.findExtGStateDict(nameOf(operands.peek())));
			break;

		// ---- colour
		case "CS":
		case "cs":
			if (n >= 1) {
				// Selecting a colour space also resets the colour to that space's initial value
				// from initialColor.
				ColorSpace cs = colorSpace(operands.peek());
				if (o.equals("CS"))
					state.setStrokeColor(cs, initialColor(cs));
				else
					state.setFillColor(cs, initialColor(cs));
			}
			break;
		case "SC":
		case "SCN":
			// setColor uses every operand, however many components the space has.
			setColor(operands, true);
			break;
		case "sc":
		case "scn":
			setColor(operands, false);
			break;
		case "G":
		case "g":
			// deviceColor reads exactly count operands from the top and ignores any extra below
			// them.
			if (n >= 1)
				deviceColor(o.equals("G"), "DeviceGray", operands, 1);
			break;
		case "RG":
		case "rg":
			if (n >= 3)
				deviceColor(o.equals("RG"), "DeviceRGB", operands, 3);
			break;
		case "K":
		case "k":
			if (n >= 4)
				deviceColor(o.equals("K"), "DeviceCMYK", operands, 4);
			break;

		// ---- paths
		case "m":
		case "l":
		case "c":
		case "v":
		case "y":
		case "h":
		case "re":
		case "W":
		case "W*":
			addPathSegment(op, operands);
			break;
		case "S":
		case "s":
		case "f":
		case "F":
		case "f*":
		case "B":
		case "B*":
		case "b":
		case "b*":
		case "n":
			// hidden content still clips
			paintPath(isHidden() ? new Operator("n") : op, operands);
			break;

		// ---- text
		case "BT":
			// Each text object starts with identity text and line matrices and no pending text
			// clip.
			textMatrix = new Matrix();
			lineMatrix = new Matrix();
			textClip = null;
			break;
		case "ET":
			// The text clip is applied once per text object, after all its glyphs have been
			// collected.
			if (textClip != null) {
				state.setClipPath(textClip);
				textClip = null;
				applyClip();
			}
			break;
		case "Tc":
			if (n >= 1)
				state.setCharSpacing(num(operands, 0));
			break;
		case "Tw":
			if (n >= 1)
				state.setWordSpacing(num(operands, 0));
			break;
		case "Tz":
			if (n >= 1)
				state.setHorizontalScale(num(operands, 0));
			break;
		case "TL":
			if (n >= 1)
				state.setLeading(num(operands, 0));
			break;
		case "Ts":
			if (n >= 1)
				state.setTextRise(num(operands, 0));
			break;
		case "Tr":
			if (n >= 1)
				state.setRenderMode((int) num(operands, 0));
			break;
		case "Tf":
			if (n >= 2)
				setFont(nameOf(operands.get(n - 2)), num(operands, 0));
			break;
		case "Td":
			if (n >= 2)
				moveText(num(operands, 1), num(operands, 0));
			break;
		case "TD":
			if (n >= 2) {
				// TD sets the leading to -ty before moving, so a later T* repeats the step: 0 -14
				// TD makes the leading 14.
				state.setLeading(-num(operands, 0));
				moveText(num(operands, 1), num(operands, 0));
			}
			break;
		case "Tm":
			if (n >= 6) {
				// Tm replaces both matrices instead of concatenating with them.
				lineMatrix = matrixOf(num(operands, 5), num(operands, 4), num(operands, 3), num(operands, 2),
						num(operands, 1), num(operands, 0));
				textMatrix = new Matrix(lineMatrix);
			}
			break;
		case "T*":
			nextLine();
			break;
		case "Tj":
			// Non-string operands are ignored; the raw bytes become chars 0-255 for the drawText
			// hook.
			if (n >= 1 && operands.peek() instanceof PdfString)
				drawText(PdfUtil.bytesToChars(((PdfString) operands.peek()).getBytes()));
			break;
		case "'":
			// The line advances before the string is shown.
			nextLine();
			if (n >= 1 && operands.peek() instanceof PdfString)
				drawText(PdfUtil.bytesToChars(((PdfString) operands.peek()).getBytes()));
			break;
		case "\"":
			// Operands are aw ac string: word spacing is third from the top, character spacing
			// second.
			if (n >= 3) {
				state.setWordSpacing(num(operands, 2));
				state.setCharSpacing(num(operands, 1));
				nextLine();
				if (operands.peek() instanceof PdfString)
					drawText(PdfUtil.bytesToChars(((PdfString) operands.peek()).getBytes()));
			}
			break;
		case "TJ":
			if (n >= 1 && operands.peek() instanceof PdfArray)
				drawTextArray((PdfArray) operands.peek());
			break;

		// ---- XObjects, shadings, marked content
		case "Do":
			if (n >= 1)
				doXObject(nameOf(operands.peek()));
			break;
		case "sh":
			if (n >= 1 && !isHidden())
				shade(nameOf(operands.peek()));
			break;
		case "BMC":
			// BMC pushes the filter unchanged so the matching EMC pops back to the same value.
			markedStack.push(visibilityFilter);
			break;
		case "BDC":
			// The tag is the second operand from the top and the properties the top one.
			beginMarked(n >= 2 ? operands.get(n - 2) : null, n >= 1 ? operands.peek() : null);
			break;
		case "EMC":
			// An EMC with no open sequence is ignored.
			if (!markedStack.isEmpty())
				visibilityFilter = markedStack.pop();
			break;
		default:
			// unknown operators are ignored (PDF 32000 7.8.2 with BX/EX; elsewhere too, to be lenient)
			break;
		}
	}

	/**
	 * Any value other than 1 or 2, such as 7, falls back to butt; join below falls back to miter
	 * the same way.
	 */
	private static Paint.Cap cap(int v) {
		return v == 1 ? Paint.Cap.ROUND : (v == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
	}

	private static Paint.Join join(int v) {
		return v == 1 ? Paint.Join.ROUND : (v == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
	}

	// ---- ExtGState

	private void extGState(PdfDictionary gs) throws PDFException {
		if (gs == null)
			return;
		PdfValue v;
		// Only numeric entries are applied; an entry of another type leaves the state as it was.
		if ((v = gs.getEntry("LW")) instanceof PdfNumber)
			state.setLineWidth(v.floatValue());
		if ((v = gs.getEntry("LC")) instanceof PdfNumber)
			state.setLineCap(cap(v.intValue()));
		if ((v = gs.getEntry("LJ")) instanceof PdfNumber)
			state.setLineJoin(join(v.intValue()));
		if ((v = gs.getEntry("ML")) instanceof PdfNumber)
			state.setMiterLimit(v.floatValue());
		// D has the form [[dash array] phase].
		if ((v = gs.getEntry("D")) instanceof PdfArray && ((PdfArray) v).size() >= 2
				&& ((PdfArray) v).get(0) instanceof PdfArray) {
			state.setDashArray(PdfUtil.toFloatArray((PdfArray) ((PdfArray) v).get(0)));
			state.setDashPhase(((PdfArray) v).get(1).floatValue());
		}
		// the keys are case-sensitive here: CA and ca differ
		if ((v = rawNumber(gs, "CA")) != null)
			state.setStrokeAlpha(v.floatValue());
		if ((v = rawNumber(gs, "ca")) != null)
			state.setFillAlpha(v.floatValue());
		// BM may be an array of modes, of which only the first is used; Normal and Compatible are
		// stored as null.
		if ((v = gs.getEntry("BM")) != null) {
			if (v instanceof PdfArray && ((PdfArray) v).size() > 0)
				v = ((PdfArray) v).get(0);
			String bm = nameOf(v);
			state.setBlendMode("Normal".equals(bm) || "Compatible".equals(bm) ? null : bm);
		}
		v = gs.getEntry("SMask");
		if (v instanceof PdfDictionary)
			softMask((PdfDictionary) v);
		else if (v != null && v.isName("None") && state.ownsSoftMask()) {
			// SMask /None only acts when this state's ownsSoftMask flag is set, which softMask
			// sets.
			beginGroup(null); // ends the masked layer
			state.setOwnsSoftMask(false);
		}
		// Font is [font dictionary, size]; anything but a dictionary in the first slot is ignored.
		if ((v = gs.getEntry("Font")) instanceof PdfArray && ((PdfArray) v).size() >= 2) {
			PdfArray f = (PdfArray) v;
			if (f.get(0) instanceof PdfDictionary)
				state.setFont(PdfFont.create((PdfDictionary) f.get(0), f.get(1).floatValue(), context));
		}
	}

	/**
	 * A soft mask (PDF 32000 11.6.5.2): what is drawn from here until the state is restored goes
	 * into a layer that is then masked by the luminosity (or alpha) of the mask's group, drawn at
	 * the current matrix. Ignored inside another group of the same content stream.
	 */
	private void softMask(PdfDictionary mask) throws PDFException {
		PdfValue g = mask.getEntry("G");
		// A mask is built only for a PathRenderer, which has the layer size, and not while another
		// group is pending or at the nesting limit.
		if (!(g instanceof PdfStream) || state.getPendingGroup() != null || !(this instanceof PathRenderer)
				|| depth >= MAX_DEPTH)
			return;
		PathRenderer self = (PathRenderer) this;
		int w = self.layerWidth, h = self.layerHeight;
		if (w <= 0 || h <= 0)
			return;
		// S /Alpha takes the mask from the group's alpha; any other subtype takes luminosity.
		boolean alpha = "Alpha".equals(nameOf(mask.getEntry("S")));
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (!alpha) {
			// Luminosity masks start on a backdrop: opaque black unless BC gives a colour.
			int backdrop = 0xff000000;
			PdfValue bc = mask.getEntry("BC");
			if (bc instanceof PdfArray && ((PdfArray) bc).size() > 0) {
				float[] c = PdfUtil.toFloatArray((PdfArray) bc);
				// With three or more components the luminosity is 0.3 R + 0.59 G + 0.11 B,
				// otherwise the first component alone; [0.5] clamps and scales to round(127.5) =
				// 128.
				float y = c.length >= 3 ? 0.3f * c[0] + 0.59f * c[1] + 0.11f * c[2] : c[0];
				int l = Math.round(Math.max(0, Math.min(1, y)) * 255);
				backdrop = 0xff000000 | l << 16 | l << 8 | l;
			}
			canvas.drawColor(backdrop);
		}
		// The mask group is drawn through the current matrix so it lines up with the content it
		// masks.
		canvas.setMatrix(currentMatrix());
		CustomRenderer form = new CustomRenderer((PdfStream) g, resources, context);
		// No parent state is passed, but depth + 1 keeps masks within masks bounded by MAX_DEPTH.
		form.setParentState(null, depth + 1);
		form.render(canvas, canvas.getMatrix());
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		// Each pixel becomes alpha only: the mask value goes into the top byte and the colour bits
		// are cleared. White gives 0.3*255 + 0.59*255 + 0.11*255 + 0.5 = 255.5, truncated to 255.
		for (int k = 0; k < px.length; ++k) {
			int p = px[k];
			int a = alpha ? p >>> 24
					: (int) (0.3f * ((p >> 16) & 0xff) + 0.59f * ((p >> 8) & 0xff) + 0.11f * (p & 0xff) + 0.5f);
			px[k] = a << 24;
		}
		bitmap.setPixels(px, 0, w, 0, 0, w, h);
		// The group carries the mask bitmap; setting ownsSoftMask lets a later SMask /None end it.
		beginGroup(new TransparencyGroup(1, false, false, bitmap));
		state.setOwnsSoftMask(true);
	}

	/** The number stored under exactly this key (PdfDictionary.get may ignore case). */
	private static PdfValue rawNumber(PdfDictionary d, String key) throws PDFException {
		// Scans for an exact key because getEntry may match CA when ca is asked for; the value is
		// resolved, and a non-number gives null.
		java.util.Enumeration keys = d.keys();
		while (keys.hasMoreElements()) {
			Object k = keys.nextElement();
			if (key.equals(k)) {
				PdfValue v = d.getRaw(key);
				if (v != null)
					v = v.resolve();
				return v instanceof PdfNumber ? v : null;
			}
		}
		return null;
	}

	// ---- colour

	private ColorSpace colorSpace(Object name) throws PDFException {
		// An operand that is not a PdfValue is wrapped as a name from its string form before
		// conversion.
		PdfValue obj = name instanceof PdfValue ? (PdfValue) name : new PdfName(String.valueOf(name));
		return context.getColorSpaces().convert(obj, resources, context);
	}

	/** The initial colour of a colour space (PDF 32000 8.6.8, table 74). */
	private static float[] initialColor(ColorSpace cs) {
		// A component count that throws falls back to one component.
		int n = 1;
		try {
			n = Math.max(1, cs.getComponentCount());
		} catch (RuntimeException e) {
			n = 1;
		}
		float[] v = new float[n];
		// The kind is chosen by class simple name: Separation and DeviceN start at all 1, a Cmyk
		// class with 4 components at 0 0 0 1, everything else at zeros.
		String kind = cs.getClass().getSimpleName();
		if (kind.contains("Separation") || kind.contains("DeviceN"))
			java.util.Arrays.fill(v, 1);
		else if (kind.contains("Cmyk") && n == 4)
			v[3] = 1;
		return v;
	}

	private void deviceColor(boolean stroke, String space, Stack<Object> operands, int count) throws PDFException {
		ColorSpace cs = colorSpace(new PdfName(space));
		float[] v = new float[count];
		// Components are read bottom-up: for 0.1 0.2 0.3 rg, v[0] = num(2) = 0.1 and v[2] = num(0)
		// = 0.3.
		for (int k = 0; k < count; ++k)
			v[k] = num(operands, count - 1 - k);
		if (stroke)
			state.setStrokeColor(cs, v);
		else
			state.setFillColor(cs, v);
	}

	private void setColor(Stack<Object> operands, boolean stroke) throws PDFException {
		ArrayList<Float> values = new ArrayList<Float>();
		String pattern = null;
		// Numbers become components in order, and a name selects a pattern; with several names the
		// last one wins.
		for (Object o : operands) {
			if (o instanceof PdfName)
				pattern = ((PdfName) o).getName();
			else
				values.add(PdfUtil.toFloat(o));
		}
		float[] v = new float[values.size()];
		for (int k = 0; k < v.length; ++k)
			v[k] = values.get(k);
		// The colour space already set by CS or cs is kept and only the components change; no
		// numeric operands gives null components.
		ColorSpace cs = stroke ? state.getStrokeColor() : state.getFillColor();
		if (stroke)
			state.setStrokeColor(cs, v.length > 0 ? v : null);
		else
			state.setFillColor(cs, v.length > 0 ? v : null);
		// A failed lookup or build is logged and leaves a null pattern on the state.
		if (pattern != null) {
			Shading shading = null;
			try {
				PdfDictionary dict = resources.findPatternDict(pattern);
				if (dict != null)
					shading = context.getPatternFactory().getPattern(dict, context, resources);
			} catch (Exception e) {
				Log.w(TAG, "Pattern " + pattern + " not drawn: " + e);
			}
			if (stroke)
				state.setStrokePattern(shading);
			else
				state.setFillPattern(shading);
		}
	}

	// ---- text

	private void setFont(String name, float size) throws PDFException {
		// An unknown font is reported to missingFont and clears the font, so text shows nothing
		// until the next Tf.
		PdfDictionary fontDict = name != null ? resources.findFontDict(name) : null;
		if (fontDict == null) {
			missingFont(name);
			state.setFont(null);
			return;
		}
		state.setFont(PdfFont.create(fontDict, size, context));
	}

	private void moveText(float tx, float ty) {
		// preTranslate applies the offset in the line's own coordinates, so Td moves by tx, ty
		// through the current line matrix.
		lineMatrix.preTranslate(tx, ty);
		textMatrix = new Matrix(lineMatrix);
	}

	private void nextLine() {
		// T* is Td with 0 and -leading: a leading of 14 moves the line down 14 units.
		moveText(0, (float) -state.getTextState().getLeading());
	}

	private static float horizontalScale(TextState ts) {
		// Tz is a percentage: 100 gives a factor of 1.
		return (float) (ts.getHorizontalScale() / 100);
	}

	/**
	 * Shows a string (Tj ' "): draws its glyphs by the render mode and advances the text matrix.
	 */
	protected void drawChars(char[] chars, Canvas canvas) throws PDFException {
		showText(PdfUtil.toBytes(chars), canvas);
	}

	/**
	 * TJ: strings and position adjustments in thousandths of text space units.
	 */
	protected void drawArray(PdfArray array, Canvas canvas) throws PDFException {
		TextState ts = state.getTextState();
		PdfFont font = ts.getFont();
		// Without a font the size is 0, so number adjustments then move nothing.
		float size = font != null ? font.getFontSize() : 0;
		for (int k = 0; k < array.size(); ++k) {
			PdfValue item = array.get(k);
			if (item instanceof PdfString)
				showText(((PdfString) item).getBytes(), canvas);
			else if (item instanceof PdfNumber) {
				// Adjustments are subtracted: 250 at size 10 gives -2.5, times the horizontal
				// scale, so horizontal text moves left.
				float adjust = -item.floatValue() / 1000f * size;
				if (font != null && font.isVertical())
					textMatrix.preTranslate(0, adjust);
				else
					textMatrix.preTranslate(adjust * horizontalScale(ts), 0);
			}
		}
	}

	private void showText(byte[] bytes, Canvas canvas) throws PDFException {
		TextState ts = state.getTextState();
		PdfFont font = ts.getFont();
		if (font == null || bytes == null)
			return;
		int mode = ts.getRenderMode();
		// Render modes 0 fill, 1 stroke, 2 both, 3 invisible, 4-6 the same plus clip, 7 clip only.
		boolean fill = mode == 0 || mode == 2 || mode == 4 || mode == 6;
		boolean stroke = mode == 1 || mode == 2 || mode == 5 || mode == 6;
		boolean clip = mode >= 4 && mode <= 7;
		// Without a canvas nothing is drawn, but the text matrix still advances and glyphShown
		// still runs for content that is not hidden.
		boolean visible = !isHidden() && canvas != null;
		float size = font.getFontSize();
		boolean vertical = font.isVertical();
		float th = vertical ? 1 : horizontalScale(ts);
		float rise = (float) ts.getTextRise();
		float cs = (float) ts.getCharSpacing();
		float ws = (float) ts.getWordSpacing();
		// The clip path is created once per text object; Type 3 glyphs are never added to it.
		if (clip && textClip == null && !font.isType3())
			textClip = new Path();

		int[] codes = font.decodeCodes(bytes);
		for (int code : codes) {
			float w0 = font.getCodeWidth(code);
			Matrix glyph = new Matrix(textMatrix); // a vertical font's outlines already hang from their position vector
			// Glyph space is the text matrix, then the rise, then the font size scaled
			// horizontally by Tz (1 for vertical fonts).
			glyph.preTranslate(0, rise);
			glyph.preScale(size * th, size);
			// Type 3 glyphs are drawn only when visible and filled or stroked; clip-only Type 3
			// text has no effect.
			if (visible && font.isType3()) {
				if (fill || stroke)
					drawType3Glyph(font, code, glyph, canvas);
			} else if ((visible || clip) && (fill || stroke || clip)) { // hidden content still clips
				Path outline = font.getGlyphPath(code);
				if (outline != null) {
					Path p = new Path(outline);
					p.transform(glyph);
					if (fill && visible)
						state.getFiller().draw(p, canvas, state.transform, state.getFillPaint());
					if (stroke && visible)
						state.getStroker().draw(p, canvas, state.transform, state.getStrokePaint());
					if (clip)
						textClip.addPath(p);
				}
			}
			// glyphShown is skipped inside hidden optional content, though the advance below still
			// happens.
			if (!isHidden())
				glyphShown(font, code, glyph);
			// Word spacing is added only where the font reports a single-byte space code.
			float spacing = font.isSingleByteSpace(code) ? cs + ws : cs;
			// Horizontal advance is (w0 * size + spacing) * Th: width 0.5 at size 12 with Tc 1 and
			// Tz 100 gives 7.
			if (vertical)
				textMatrix.preTranslate(0, font.getVerticalAdvance(code) * size + spacing);
			else
				textMatrix.preTranslate((w0 * size + spacing) * th, 0);
		}
	}

	/**
	 * Called for each glyph shown, visible or not drawn (no canvas): glyph maps the glyph's space (em units, pen
	 * at the origin) to user space before the CTM (state.transform). The text layer records glyphs here.
	 */
	protected void glyphShown(PdfFont font, int code, Matrix glyph) {
	}

	private void drawType3Glyph(PdfFont font, int code, Matrix glyph, Canvas canvas) throws PDFException {
		PdfStream proc = font.getCharProc(code);
		if (proc == null || depth >= MAX_DEPTH)
			return;
		Matrix m = new Matrix(glyph);
		// The font matrix maps glyph-procedure units into the glyph space before the glyph matrix
		// applies.
		Matrix fm = font.getFontMatrix();
		if (fm != null)
			m.preConcat(fm);
		// The canvas returns to this save count even if the glyph procedure throws.
		int count = canvas.save();
		try {
			canvas.concat(m);
			PathRenderer child = PathPicture.createRenderer(font.getType3Resources(resources), context, canvas, canvas.getMatrix());
			// The child starts from a copy of this state one level deeper; its own render unwinds
			// its q and marked content.
			child.inheritState(state, depth + 1);
			child.render(new PeekInputStream(proc.getDecodedStream()));
		} finally {
			canvas.restoreToCount(count);
		}
	}

	// ---- XObjects

	private void doXObject(String name) throws PDFException {
		PdfDictionary x = name != null ? resources.findXObjectDict(name) : null;
		// A name that is missing or not a stream is ignored.
		if (!(x instanceof PdfStream))
			return;
		PdfStream stream = (PdfStream) x;
		PdfValue subtype = stream.getEntry("Subtype");
		// Images go through the image factory, forms or streams without Subtype through a
		// CustomRenderer; other subtypes are ignored.
		if (subtype != null && subtype.isName("Image")) {
			if (isHidden())
				return;
			ImageSource image = context.getImageFactory().getImage(stream, resources, context);
			if (image != null)
				drawImage(image);
		} else if (subtype == null || subtype.isName("Form")) {
			if (isHidden() || depth >= MAX_DEPTH)
				return;
			CustomRenderer form = new CustomRenderer(stream, resources, context);
			form.setParentState(state, depth + 1);
			drawForm(form);
		}
	}

	/** sh: the shading fills the current clip, in user space. */
	private void shade(String name) throws PDFException {
		PdfDictionary sh = name != null ? resources.findShadingDict(name) : null;
		if (sh == null)
			return;
		// The shading is wrapped in a type 2 pattern dictionary so the pattern factory can build
		// it.
		PdfDictionary pattern = new PdfDictionary();
		pattern.put("PatternType", new PdfInteger(2));
		pattern.put("Shading", sh);
		final Shading shading;
		try {
			shading = context.getPatternFactory().getPattern(pattern, context, resources);
		} catch (Exception e) {
			Log.w(TAG, "Shading " + name + " not drawn: " + e);
			return;
		}
		if (shading == null)
			return;
		// The wrapper ignores the path it is given and covers the canvas clip bounds with an
		// identity draw matrix, so only the canvas's own matrix places the shading.
		paintShading(new Shading() {
			@Override
			public void draw(Path ignored, Canvas canvas, Matrix drawMatrix, Paint paint) {
				shading.draw(clipArea(canvas), canvas, new Matrix(), paint);
			}

			@Override
			public void clip(Path ignored, Canvas canvas, Matrix drawMatrix, Paint paint) {
				shading.clip(clipArea(canvas), canvas, new Matrix(), paint);
			}
		});
	}

	/** The canvas clip bounds in its current coordinates. */
	private static Path clipArea(Canvas canvas) {
		// Only the bounding rectangle is taken; the canvas clip itself still limits what is
		// painted.
		Rect r = canvas.getClipBounds();
		Path p = new Path();
		p.addRect(new RectF(r), Path.Direction.CW);
		return p;
	}

	// ---- marked content

	private void beginMarked(Object tag, Object props) throws PDFException {
		// Every BDC pushes, OC or not, so each EMC pops exactly one entry.
		markedStack.push(visibilityFilter);
		if (!"OC".equals(nameOf(tag)))
			return;
		PdfDictionary oc = null;
		// Properties may be inline or a name in the Properties resources.
		if (props instanceof PdfDictionary)
			oc = (PdfDictionary) props;
		else if (props instanceof PdfName)
			oc = resources.findPropertiesDict(((PdfName) props).getName());
		// The new filter wraps the current one, so content inside a hidden outer group stays
		// hidden.
		if (oc != null)
			visibilityFilter = new Nested(oc, context.getOptionalContent(), visibilityFilter);
	}

	/** Marked content inside other marked content: hidden when either is hidden. */
	private static class Nested extends OptionalContentGroup {
		private final OptionalContentGroup outer;

		Nested(PdfDictionary oc, com.solvalio.android.pdfViewer.content.LayerManager layers, OptionalContentGroup outer) {
			super(oc, layers);
			this.outer = outer;
		}

		@Override
		public boolean isVisible() {
			return (outer == null || outer.isVisible()) && super.isVisible();
		}
	}

	// ---- inline images

	private void inlineImage(PeekInputStream in) throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		// Keys and values up to ID form the image dictionary; EOF before ID abandons the image.
		for (;;) {
			PdfValue key = ObjectParser.readToken(in);
			if (key == ObjectParser.EOF)
				return;
			if (key.isKeyword("ID"))
				break;
			if (!(key instanceof PdfName))
				continue;
			PdfValue value = ObjectParser.readToken(in);
			if (value.isKeyword("["))
				value = readArray(in);
			else if (value.isKeyword("<<"))
				value = readDictionary(in);
			dict.put(((PdfName) key).getName(), value);
		}
		byte[] data;
		try {
			data = readInlineData(in, dict);
		} catch (IOException e) {
			throw new PDFException("Error reading inline image: " + e.getMessage(), e);
		}
		// The data are read even when hidden, so the stream continues after EI.
		if (isHidden())
			return;
		PdfStream stream = new PdfStream(dict, new ByteSource(data));
		// Length is set to the bytes actually read.
		stream.put("Length", new PdfInteger(data.length));
		ImageSource image = context.getImageFactory().loadImage(stream, resources, context);
		if (image != null)
			drawImage(image);
	}

	private PdfValue entry(PdfDictionary d, String abbr, String full) throws PDFException {
		// The abbreviated key wins when both forms are present.
		PdfValue v = d.getEntry(abbr);
		return v != null ? v : d.getEntry(full);
	}

	/**
	 * The bytes between ID and EI: counted from the dictionary when unfiltered, else up to
	 * whitespace EI followed by whitespace or the end.
	 */
	private byte[] readInlineData(PeekInputStream in, PdfDictionary dict) throws IOException, PDFException {
		// One whitespace byte after ID, or CR LF, separates the keyword from the data and is not
		// part of it.
		int c = in.peek();
		if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0) {
			in.read();
			if (c == '\r' && in.peek() == '\n')
				in.read();
		}
		PdfValue l = entry(dict, "L", "Length"); // PDF 2.0
		int length = l instanceof PdfNumber ? l.intValue() : -1;
		// With no L and no filter the size follows from the geometry: rows of w*comps*bpc bits
		// padded to bytes, times h; W 10, H 2, BPC 1, gray gives (10+7)/8 = 2 bytes a row, 4 in
		// all.
		if (length < 0 && entry(dict, "F", "Filter") == null) {
			int w = PdfUtil.toInt(entry(dict, "W", "Width"));
			int h = PdfUtil.toInt(entry(dict, "H", "Height"));
			PdfValue im = entry(dict, "IM", "ImageMask");
			boolean mask = im != null && im.booleanValue();
			PdfValue bpcObj = entry(dict, "BPC", "BitsPerComponent");
			// An image mask is always 1 bit and 1 component; otherwise BPC defaults to 8.
			int bpc = mask ? 1 : (bpcObj != null ? bpcObj.intValue() : 8);
			int comps = mask ? 1 : components(entry(dict, "CS", "ColorSpace"));
			if (w > 0 && h > 0 && bpc > 0 && comps > 0)
				length = (w * comps * bpc + 7) / 8 * h;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (length >= 0) {
			for (int k = 0; k < length; ++k) {
				int b = in.read();
				if (b < 0)
					break;
				out.write(b);
			}
			// skip to EI
			int prev = ' ';
			for (int b = in.read(); b >= 0; b = in.read()) {
				if (prev == 'E' && b == 'I')
					break;
				prev = b;
			}
			return out.toByteArray();
		}
		// filtered: scan for "EI" between whitespace
		int b0 = -1, b1 = -1;
		for (int b = in.read(); b >= 0; b = in.read()) {
			if (b0 >= 0 && isSpace(b0) && b1 == 'E' && b == 'I') {
				int next = in.peek();
				if (next < 0 || isSpace(next) || next == '%' || next == '/' || next == '[' || next == '<') {
					byte[] all = out.toByteArray();
					int len = Math.max(0, all.length - 2); // drop the whitespace and E
					byte[] data = new byte[len];
					System.arraycopy(all, 0, data, 0, len);
					return data;
				}
			}
			out.write(b);
			b0 = b1;
			b1 = b;
		}
		// Without a closing EI the rest of the stream is taken as data.
		return out.toByteArray();
	}

	private static boolean isSpace(int c) {
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
	}

	private int components(PdfValue cs) throws PDFException {
		// No colour space means one component; Indexed is one (an index), and a factory failure
		// gives -1, which leaves the length uncomputed.
		if (cs == null)
			return 1;
		if (cs instanceof PdfName) {
			String n = ((PdfName) cs).getName();
			if (n.equals("G") || n.equals("DeviceGray") || n.equals("I") || n.equals("Indexed"))
				return 1;
			if (n.equals("RGB") || n.equals("DeviceRGB"))
				return 3;
			if (n.equals("CMYK") || n.equals("DeviceCMYK"))
				return 4;
		}
		if (cs instanceof PdfArray && ((PdfArray) cs).size() > 0) {
			String n = nameOf(((PdfArray) cs).get(0));
			if ("I".equals(n) || "Indexed".equals(n))
				return 1;
		}
		try {
			return colorSpace(cs).getComponentCount();
		} catch (Exception e) {
			return -1;
		}
	}
}
