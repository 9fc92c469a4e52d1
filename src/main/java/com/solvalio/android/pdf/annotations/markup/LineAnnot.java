/*
 * Reads, edits, draws and writes a line annotation. loadFromDictionary turns /L into two display
 * points, with y flipped by the page height, and turns the /LE names into indexes of ENDINGS;
 * saveToDictionary flips them back. setPoints and shiftRectangle keep the points and the rectangle
 * together, so the endings have room around the line. getDrawingPicture records the path built by
 * getPath, relative to the rectangle's top left, and fills the closed endings first when the
 * annotation is filled. renderContent writes only the line segment to the page content.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

/**
 * The line annotation: a line (/L) between two points of its rectangle, with an ending at each end (/LE).
 */
public class LineAnnot extends BaseAnnotation {
	/** the endings, as LinePropsPane numbers them */
	public static final String[] ENDINGS = { "None", "Square", "Circle", "Diamond", "OpenArrow", "ClosedArrow" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	/**
	 * Base size of an ending in points. The border width is added to it both for the drawn ending
	 * and for the margin setPoints leaves around the line.
	 */
	private static final float ENDING_SIZE = 6;
	/**
	 * The ends in display coordinates, y down. They are null until /L is read or setPoints runs,
	 * and then getPoints falls back to the rectangle's diagonal. Both code paths that set start
	 * also set end, which shiftRectangle relies on.
	 */
	private PointF start;
	private PointF end;
	/**
	 * Indexes into ENDINGS.
	 */
	private int lineStartStyle;
	private int lineEndStyle;

	public LineAnnot(float pageHeight) {
		super(pageHeight);
	}

	@Override
	public String getSubtype() {
		return "Line"; //$NON-NLS-1$
	}

	@Override
	protected void loadFromDictionary(PdfDictionary dict, PageContext context, PageResources resources, Destinations destinations, float pageHeight) throws PDFException {
		super.loadFromDictionary(dict, context, resources, destinations, pageHeight);
		PdfValue l = dict.getEntry("L"); //$NON-NLS-1$
		// If /L is missing or isn't exactly four numbers, the points stay null and the rectangle's
		// diagonal is used.
		if (l instanceof PdfArray && ((PdfArray) l).size() == 4) {
			PdfArray a = (PdfArray) l;
			// PDF y grows upward, so the display y is the page height minus the PDF y; e.g. a page
			// 792 high and a y of 700 give 92.
			start = new PointF(a.get(0).floatValue(), pageHeight - a.get(1).floatValue());
			end = new PointF(a.get(2).floatValue(), pageHeight - a.get(3).floatValue());
		}
		PdfValue le = dict.getEntry("LE"); //$NON-NLS-1$
		// Only a two-name /LE is read; otherwise both endings keep their current values, which are
		// 0 (None) on a new object.
		if (le instanceof PdfArray && ((PdfArray) le).size() == 2) {
			lineStartStyle = ending(((PdfArray) le).get(0).asString());
			lineEndStyle = ending(((PdfArray) le).get(1).asString());
		}
	}

	/**
	 * Returns the index of name in ENDINGS. An unknown name or null maps to 0, so it is written
	 * back as None.
	 */
	private static int ending(String name) {
		for (int i = 0; i < ENDINGS.length; i++) {
			if (ENDINGS[i].equals(name)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void saveToDictionary(PdfDictionary dict) throws PDFException {
		PointF[] points = getPoints();
		// Writes the current ends, or the diagonal when none were set, back in PDF coordinates
		// using the same flip as loading.
		dict.put("L", numbers(points[0].x, pageHeight - points[0].y, points[1].x, pageHeight - points[1].y)); //$NON-NLS-1$
		PdfArray le = new PdfArray();
		le.add(new PdfName(ENDINGS[lineStartStyle]));
		le.add(new PdfName(ENDINGS[lineEndStyle]));
		dict.put("LE", le); //$NON-NLS-1$
		super.saveToDictionary(dict);
	}

	/**
	 * The two ends in display coordinates: /L, or the rectangle's diagonal from its top left.
	 */
	private PointF[] getPoints() {
		if (start != null) {
			return new PointF[] { start, end };
		}
		return new PointF[] { new PointF(getRectangle().left, getRectangle().top), new PointF(getRectangle().right, getRectangle().bottom) };
	}

	/**
	 * Sets the two ends, in display coordinates; the rectangle holds them and their endings.
	 */
	public void setPoints(PointF start, PointF end) {
		// Copies are kept, so later changes to the caller's points don't move the line.
		this.start = new PointF(start.x, start.y);
		this.end = new PointF(end.x, end.y);
		// The margin equals the size s that addEnding draws with, so square, circle and diamond
		// endings (half of s on each side) fit. E.g. border 1 gives margin 7, and a line from
		// (10,20) to (50,5) gets the rectangle (3,-2)-(57,27).
		float margin = ENDING_SIZE + getBorderWidth();
		setRectangle(new RectF(Math.min(start.x, end.x) - margin, Math.min(start.y, end.y) - margin, Math.max(start.x, end.x) + margin,
				Math.max(start.y, end.y) + margin));
	}

	@Override
	public void shiftRectangle(float dx, float dy) {
		// The points move with the rectangle so their offsets inside it stay the same.
		if (start != null) {
			start.offset(dx, dy);
			end.offset(dx, dy);
		}
		super.shiftRectangle(dx, dy);
	}

	/**
	 * The line and its endings, in the rectangle's coordinates (y down).
	 */
	private Path getPath(boolean closedOnly) {
		PointF[] p = getPoints();
		// Points are made relative to the rectangle's top left because the picture is recorded at
		// the rectangle's width and height.
		float l = getRectangle().left, t = getRectangle().top;
		float x1 = p[0].x - l, y1 = p[0].y - t, x2 = p[1].x - l, y2 = p[1].y - t;
		Path path = new Path();
		// With closedOnly the line and open arrows are left out, leaving only the shapes that can
		// be filled.
		if (!closedOnly) {
			path.moveTo(x1, y1);
			path.lineTo(x2, y2);
		}
		addEnding(path, lineStartStyle, x1, y1, x2, y2, closedOnly);
		// For the end's ending the two points are swapped, so it faces away from the start.
		addEnding(path, lineEndStyle, x2, y2, x1, y1, closedOnly);
		return path;
	}

	private void addEnding(Path path, int style, float x, float y, float fromX, float fromY, boolean closedOnly) {
		// s is the side of a square or diamond, the diameter of a circle and an arrow's length
		// along the line.
		float s = ENDING_SIZE + getBorderWidth();
		// The angle runs from the from point to this end, so dx,dy is a vector of length s
		// pointing outward.
		double angle = Math.atan2(y - fromY, x - fromX);
		float dx = (float) Math.cos(angle) * s, dy = (float) Math.sin(angle) * s;
		// Style 0, and any number outside 1 to 5, adds nothing.
		switch (style) {
		case 1:
			path.addRect(x - s / 2, y - s / 2, x + s / 2, y + s / 2, Path.Direction.CW);
			break;
		case 2:
			path.addCircle(x, y, s / 2, Path.Direction.CW);
			break;
		case 3:
			path.moveTo(x - s / 2, y);
			path.lineTo(x, y - s / 2);
			path.lineTo(x + s / 2, y);
			path.lineTo(x, y + s / 2);
			path.close();
			break;
		case 4:
		case 5:
			// An open arrow has nothing to fill, so the fill pass skips it; a closed arrow is
			// closed into a triangle.
			if (style == 4 && closedOnly) {
				break;
			}
			// The legs start s back along the line and half of s to each side. E.g. a horizontal
			// line ending on the right with s 7 gives dx 7 and dy 0, with legs from (x-7, y+3.5)
			// and (x-7, y-3.5).
			path.moveTo(x - dx - dy / 2, y - dy + dx / 2);
			path.lineTo(x, y);
			path.lineTo(x - dx + dy / 2, y - dy - dx / 2);
			if (style == 5) {
				path.close();
			}
			break;
		}
	}

	@Override
	public Picture getDrawingPicture() {
		// The picture is recorded once and reused while drawingPicture is non-null.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas canvas = drawingPicture.beginRecording((int) Math.ceil(getRectangle().width()), (int) Math.ceil(getRectangle().height()));
			Paint paint = getPaint();
			paint.setAntiAlias(true);
			// The fill is drawn first so that the stroke lies over its edge.
			if (isFilled()) {
				paint.setColor(getInternalColor());
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(getPath(true), paint);
			}
			paint.setColor(getColor());
			paint.setStyle(Paint.Style.STROKE);
			// The stroke pass draws the line and every ending outline, open arrows included.
			canvas.drawPath(getPath(false), paint);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	protected void renderContent(PageContentWriter writer, ContentPainter painter) {
		PointF[] p = getPoints();
		float l = getRectangle().left, t = getRectangle().top;
		// Only the segment is written here, with no endings; its points are relative to the top
		// left, as in getPath.
		PDFPath path = new PDFPath(getRectangle().height());
		path.moveTo(p[0].x - l, p[0].y - t);
		path.lineTo(p[1].x - l, p[1].y - t);
		writer.fillBytes(path.getBytes(), createStrokePaint());
	}

	public int getLineStartStyle() {
		return lineStartStyle;
	}

	public void setLineStartStyle(int style) {
		// The setters call invalidateAppearance so the look is rebuilt with the new ending.
		lineStartStyle = style;
		invalidateAppearance();
	}

	public int getLineEndStyle() {
		return lineEndStyle;
	}

	public void setLineEndStyle(int style) {
		lineEndStyle = style;
		invalidateAppearance();
	}
}
