/*
 * Text markup annotation (highlight, underline, squiggly, strike-out) stored as a list of
 * four-corner quads in page coordinates with y growing downward. Quads are converted from and to
 * the PDF QuadPoints array by flipping y against the page height. The subtype string selects an
 * integer markup type: 0 highlight, 1 underline, 2 squiggly, 3 strike-out, -1 unknown.
 * rebuildPaths must run after quads, bounds and subtype are set. It builds a filled shape per quad
 * and, for types 1 to 3, a line, both as Android Paths for screen drawing and as PDFPaths for
 * content writing, relative to the top-left of bounds.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.solvalio.android.util.MathUtil;
import com.solvalio.android.geom.LineSegment;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.MarkUpText;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Arrays;
import java.util.Vector;

public class TextMarkupAnnotation extends ContentsAnnotation implements MarkUpText {
	/**
	 * Labels returned by getTypeLabel and toString.
	 */
	public static String HIGHLIGHT_LABEL = "Highlight Text"; //$NON-NLS-1$
	public static String CROSSOUT_LABEL = "CrossOut Text"; //$NON-NLS-1$
	public static String UNDERLINE_LABEL = "Underline Text"; //$NON-NLS-1$

	/**
	 * Subtype: tells the type of TextMarkupAnnotation (i.e. Hilite, Squiggly or
	 * etc)
	 */
	private String subtype;

	/**
	 * Screen paths relative to the top-left of bounds, recorded by getDrawingPicture.
	 */
	private Path fillPath;
	private Path strokePath;

	/**
	 * PDF counterparts of the screen paths, written by renderContent and created with the
	 * rectangle height.
	 */
	private PDFPath fillPdfPath;
	private PDFPath strokePdfPath;

	/**
	 * The quad points detailing the graphical rendering of this markup. Each
	 * quad defines a quadrangular region on the page (typically part of a
	 * piece of text) and consists of 8 coordinates. Items are arrays of four
	 * points.
	 */
	private Vector<PointF[]> quadList;

	/**
	 * Indicates the markup type, i.e. Highlight, StrikeOut, etc.
	 */
	private int markupType;

	private static final int UNKNOWN_MARKUP_TYPE = -1;

	/**
	 * Optional intent (IT entry) of this annotation.
	 */
	private String intent = ""; //$NON-NLS-1$

	/**
	 * Constructor.
	 */
	public TextMarkupAnnotation(float pageHeight, String intent) {
		// Starts with an empty quad list. setIntent stores the intent only if a dictionary already
		// exists and the intent is not blank.
		super(pageHeight);
		setQuadList(new Vector<PointF[]>());
		setIntent(intent);
	}

	public TextMarkupAnnotation(String contents, Vector<PointF[]> quadList, String subtype, String intent) {
		super(0f);

		setContents(contents);
		setSubtype(subtype);
		setIntent(intent);
		
		// The rectangle spans all quad corners plus 1 on the right and bottom. Corners with x from
		// 10 to 50 and y from 20 to 30 give (10, 20, 51, 31). The caller's list is copied.
		if (quadList != null && quadList.size() > 0) {
			this.quadList = new Vector<PointF[]>(quadList);

			PointF[] firstPoints = quadList.get(0);
			float maxX = firstPoints[0].x;
			float maxY = firstPoints[0].y;
			float minX = maxX;
			float minY = maxY;

			for (int i = 0; i < quadList.size(); i++) {
				PointF[] points = quadList.get(i);
				for (int j = 0; j < 4; j++) {
					minX = Math.min(minX, points[j].x);
					minY = Math.min(minY, points[j].y);
					maxX = Math.max(maxX, points[j].x);
					maxY = Math.max(maxY, points[j].y);
				}
			}

			setRectangle(new RectF(minX, minY, maxX + 1f, maxY + 1f));

		}
		else
			this.quadList = new Vector<PointF[]>();
		
		// Runs last because the paths need the subtype and the offsets from bounds.
		rebuildPaths();
	}

	/**
	 * Calculates the angle between two points, within 0 and 2*PI.
	 */
	private double angleBetween(PointF p1, PointF p2) {
		// atan2 returns a value in -PI..PI, and the loop lifts negatives by 2*PI. A direction of
		// (0, -1) gives -PI/2, which becomes 3*PI/2.
		double ang = Math.atan2(p2.y - p1.y, p2.x - p1.x);

		// Bring this number into the 0 <= ang < 2*PI range.
		while(ang < 0) ang += 2 * Math.PI;

		return ang;
	}

	/**
	 * Retrieves the index of the Point in the Vector the farthest angle away.
	 */
	private int indexOfFarthestAngle(PointF p, Vector l) {
		// Returns the index of the largest angle, keeping the first one on ties. The list must be
		// non-empty.
		double ang1 = angleBetween(p, (PointF) l.get(0));
		int farthestInd = 0;

		for(int i = 1; i < l.size(); i++) {
			double ang2 = angleBetween(p, (PointF) l.get(i));

			if(ang2 > ang1) {
				ang1 = ang2;
				farthestInd = i;
			}
		}
		return farthestInd;
	}

	/**
	 * Sorts the provided Array of 4 PointFs by descending angle around their centre point.
	 */
	private PointF[] sortQuadPoints(PointF[] pts) {
		// Repeatedly pulls the point with the largest angle about the centroid, which orders the
		// corners around the quad so the outline never crosses itself. For corners (1,1), (-1,1),
		// (-1,-1), (1,-1) around (0,0), the angles are PI/4, 3PI/4, 5PI/4 and 7PI/4. The result is
		// (1,-1), (-1,-1), (-1,1), (1,1).
		PointF cPoint = new PointF((pts[0].x + pts[1].x + pts[2].x + pts[3].x) / 4, (pts[0].y + pts[1].y + pts[2].y + pts[3].y) / 4);

		PointF[] sortedPts = new PointF[pts.length];

		Vector l = new Vector<PointF>(Arrays.asList(pts));

		int j = 0;
		while(l.size() > 0) {
			int ind = indexOfFarthestAngle(cPoint, l);
			sortedPts[j] = (PointF) l.get(ind);
			l.removeElementAt(ind);
			j++;
		}
		return sortedPts;
	}

	/**
	 * Matching ignores case, and StrikeOut and StrikeOutTextEdit both map to 3. Subtype is written
	 * only when updateDictionary is true and a dictionary exists. Loading passes false because the
	 * value already came from the dictionary.
	 */
	private void applySubtype(String subtype, boolean updateDictionary) {
		this.subtype = subtype;
		
		if (dictionary != null && updateDictionary)
			dictionary.put("Subtype", new PdfName(subtype)); //$NON-NLS-1$
		
		if (PdfUtil.equalsIgnoreCase(subtype, "Highlight")) //$NON-NLS-1$
			markupType = 0;
		else if (PdfUtil.equalsIgnoreCase(subtype, "Underline")) //$NON-NLS-1$
			markupType = 1;
		else if (PdfUtil.equalsIgnoreCase(subtype, "StrikeOut")) //$NON-NLS-1$
			markupType = 3;
			else if (PdfUtil.equalsIgnoreCase(subtype, "StrikeOutTextEdit")) //$NON-NLS-1$
				markupType = 3;
		else if (PdfUtil.equalsIgnoreCase(subtype, "Squiggly")) //$NON-NLS-1$
			markupType = 2;
		else markupType = UNKNOWN_MARKUP_TYPE;
	}

	@Override
	public void writeQuadPoints(float pageHeight) {
		// Flattens each quad into 8 numbers in stored corner order, with y flipped back to PDF
		// space. With page height 792, a y of 100 is written as 692. Any previous QuadPoints entry
		// is replaced.
		super.writeQuadPoints(pageHeight);

		PdfArray points = new PdfArray();
		Vector quadList = getQuadList();

		for (int i = 0; i < quadList.size(); i++) {
			PointF[] pts = (PointF[]) quadList.get(i);
			for (int j = 0; j < 4; j++) { //this loops through the four points defining the quad
				float x = pts[j].x;
				float y = pageHeight - pts[j].y;
				points.add(new PdfNumber(x));
				points.add(new PdfNumber(y));
			}
		}
		dictionary.put("QuadPoints", points); //$NON-NLS-1$

	}

	@Override
	public void draw(Canvas canvas, boolean printing) {
		if (!isInvisible() && getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		}
	}

	@Override
	public void renderContent(PageContentWriter pageContentWriter, ContentPainter contentPainter) {

		// Highlights fill the quads with a multiply composite so content underneath stays visible.
		// Every other type, including unknown, strokes the line path, which is empty for unknown.
		if (markupType == 0)
		{
			PDFPaint fillPaint = new PDFPaint();
			fillPaint.setFillColor(getColor());
			fillPaint.setStyle(PDFPaint.Style.FILL);
			fillPaint.setComposite(PDFPaint.Composite.MULTIPLY);
			pageContentWriter.fillBytes(fillPdfPath.getBytes(), fillPaint);
		}
		else
		{

			PDFPaint strokePaint = new PDFPaint();

 			strokePaint.setStrokeColor(getColor());
			strokePaint.setStyle(PDFPaint.Style.STROKE);
 			pageContentWriter.fillBytes(strokePdfPath.getBytes(), strokePaint);
		}

	}

	@Override
	protected void loadFromDictionary(PdfDictionary ad, PageContext pageContext, PageResources resources, Destinations destinations, float pageHeight)
            throws PDFException {

		// The subtype is read first so the markup type is known when rebuildPaths runs. The cast
		// expects Subtype to be a name.
		applySubtype(((PdfName) ad.getValue("Subtype")).getName(), false); //$NON-NLS-1$

		Vector quads = new Vector();

		PdfArray quadPoints = (PdfArray) (ad.get("QuadPoints")); //$NON-NLS-1$

		if (quadPoints != null)
			for (int i = 0; quadPoints.size() >= i + 8; i += 8) { //quad point sets are 8 long
				PointF[] quadPoint = new PointF[4];
				for (int j = 0; j < 4; j++)
				{
					quadPoint[j] = new PointF(PdfUtil.toFloat(quadPoints.get(i + 2 * j)),
							pageHeight -PdfUtil.toFloat(quadPoints.get(i + 2 * j + 1)));
				}
				
				quads.add(quadPoint);
			}

		if (quads != null && quads.size() > 0) {
			quadList = new Vector<PointF[]>(quads);

			PointF[] firstPoints = (PointF[])quads.get(0);
			float maxX = firstPoints[0].x;
			float maxY = firstPoints[0].y;
			float minX = maxX;
			float minY = maxY;

			for (int i = 0; i < quads.size(); i++) {
				PointF[] points = (PointF[]) quads.get(i);
				for (int j = 0; j < 4; j++) {
					minX = Math.min(minX, points[j].x);
					minY = Math.min(minY, points[j].y);
					maxX = Math.max(maxX, points[j].x);
					maxY = Math.max(maxY, points[j].y);
				}
			}

			// Bounds come from the quads just as in the constructor. With no quads, bounds are
			// left as they were.
			bounds = new RectF(minX, minY, maxX + 1f, maxY + 1f);

		}
		else
			quadList = new Vector<PointF[]>();

		
		super.loadFromDictionary(ad, pageContext, resources, destinations, pageHeight);

		// Paths are rebuilt after the superclass load, once bounds and subtype are final.
		rebuildPaths();
	}
	
	@Override
	public Picture getDrawingPicture()
	{

		// Re-records the picture on every call while fillPath exists. Otherwise it returns
		// whatever drawingPicture already holds.
		if(fillPath != null)
		{

			drawingPicture = new Picture();
			Canvas pictCanvas = drawingPicture.beginRecording((int)getRectangle().width(), (int)getRectangle().height());

			Paint paint = new Paint();
			paint.setColor(getColor());

			if (markupType == 0)
			{
				// Alpha is forced opaque and the multiply transfer mode darkens only where the
				// highlight overlaps content.
				paint.setAlpha(0xFF);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
				paint.setStyle(Paint.Style.FILL);
				pictCanvas.drawPath(fillPath, paint);
			}
			else
			{

				if(strokePath != null)
				{
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(1.0f);
					pictCanvas.drawPath(strokePath, paint);
				}

			}
			drawingPicture.endRecording();
		}

		return drawingPicture;

	}

	@Override
	public String getIntent() {
		return intent;
	}

	@Override
	public int getMarkupType() {
		return markupType;
	}

	@Override
	public Vector getQuadList() {
		return quadList;
	}

	@Override
	public String getSubtype() {
		return subtype;
	}

	public void setIntent(String newIntent) {
		// A null dictionary or a blank intent leaves the field unchanged, so it stays at its last
		// value, initially empty.
		if (dictionary != null && !PdfUtil.isBlank(newIntent)) {
			dictionary.put("IT", new PdfName(newIntent)); //$NON-NLS-1$
			intent = newIntent;
		}
	}

	@Override
	public String getTypeLabel() {
		// Squiggly and unknown types also get the highlight label.
		String label = HIGHLIGHT_LABEL;
		if (markupType == 3)
			label = CROSSOUT_LABEL;
		else if (markupType == 1)
			label = UNDERLINE_LABEL;
		return label;
	}

	/**
	 * Rebuilds the fill and line paths of this annotation from its quad points.
	 */
	public void rebuildPaths() {
		float dOffsetX = bounds.left;
		float dOffsetY = bounds.top;

		fillPath = new Path();
		strokePath = new Path();

		fillPdfPath = new PDFPath(getRectangle().height()); 
		strokePdfPath = new PDFPath(getRectangle().height());

		if (quadList != null)
			for(int i = 0; i < quadList.size(); i++) {

				// Paths use a sorted copy of the corners; the stored quad order is left untouched.
				PointF[] pts = sortQuadPoints((PointF[]) quadList.get(i));

				Path quadPath = new Path();

				quadPath.moveTo(pts[0].x - dOffsetX, pts[0].y - dOffsetY);
				fillPdfPath.moveTo(pts[0].x - dOffsetX, pts[0].y - dOffsetY);
				for(int j = 0; j < 4; j++) {
					quadPath.lineTo(pts[j].x - dOffsetX, pts[j].y - dOffsetY);
					fillPdfPath.lineTo(pts[j].x - dOffsetX, pts[j].y - dOffsetY);
				}
				quadPath.close();
				fillPdfPath.close();
				fillPath.addPath(quadPath);

				// Only underline, squiggly and strike-out add a line on top of the quad outline.
				if (markupType != UNKNOWN_MARKUP_TYPE && markupType != 0){
					//For Underline, StrikeOut and Squiggly, we need to create these lines along the path of the Quad.

					// End points of the underline or strike-out line.
					PointF l1, l2;
					// Selects the corner with the largest y, breaking ties by smaller x. For
					// corners (0,0), (40,0), (40,10), (0,10) this is (0,10).
					float fMaxX = pts[0].x;
					float fMaxY = pts[0].y;
					int fMaxIndex = 0;

					for (int j = 0; j < pts.length; j++) {
						// Largest y, ties broken by the smallest x.
						if (pts[j].y > fMaxY)
						{
							fMaxX = pts[j].x;
							fMaxY = pts[j].y;
							fMaxIndex = j;
						}
						else if(pts[j].y == fMaxY && pts[j].x < fMaxX){
							fMaxX = pts[j].x;
							fMaxY = pts[j].y;
							fMaxIndex = j;
						}
					}

					// Corner following the selected one.
					int secondFarthestPoint = (fMaxIndex + 1) % pts.length;

					// Corner preceding the selected one.
					int leftOfFarthest = (fMaxIndex - 1 + pts.length) % pts.length;

					final float pct = .10f;

					if (markupType == 1)
					{ 
						// Each underline end lies 10% of the way from one corner toward the
						// adjacent corner. From a selected corner at (0,10) toward (0,0), l1 is
						// (0,9).
						l1 = new PointF(pts[fMaxIndex].x * (1f - pct) + pts[leftOfFarthest].x * pct - dOffsetX, pts[fMaxIndex].y * (1f - pct)
								+ pts[leftOfFarthest].y * pct - dOffsetY);
						l2 = new PointF(pts[secondFarthestPoint].x * (1f - pct) + pts[(secondFarthestPoint + 1) % pts.length].x * pct - dOffsetX,
								pts[secondFarthestPoint].y * (1f - pct) + pts[(secondFarthestPoint + 1) % pts.length].y * pct - dOffsetY);

						Path oneLine = new Path();
						oneLine.moveTo(l1.x, l1.y);						
						oneLine.lineTo(l2.x, l2.y);

						strokePdfPath.moveTo(l1.x, l1.y);
						strokePdfPath.lineTo(l2.x, l2.y);

						strokePath.addPath(oneLine);						

					}else if (markupType == 3) // StrikeOut 
					{
						// Strike-out uses 40% instead of 10%, which moves the line toward the
						// middle of the quad.
						float pct1 = .4f;
						float pct2 = .4f;
						l1 = new PointF(pts[fMaxIndex].x * (1f - pct1) + pts[leftOfFarthest].x * pct1 - dOffsetX, pts[fMaxIndex].y * (1f - pct1)
								+ pts[leftOfFarthest].y * pct1 - dOffsetY);
						l2 = new PointF(pts[secondFarthestPoint].x * (1f - pct2) + pts[(secondFarthestPoint + 1) % pts.length].x * pct2 - dOffsetX,
								pts[secondFarthestPoint].y * (1f - pct2) + pts[(secondFarthestPoint + 1) % pts.length].y * pct2 - dOffsetY);

						Path oneLine = new Path();
						oneLine.moveTo(l1.x, l1.y);
						oneLine.lineTo(l2.x, l2.y);

						strokePdfPath.moveTo(l1.x, l1.y);
						strokePdfPath.lineTo(l2.x, l2.y);

						strokePath.addPath(oneLine);

					}else if (markupType == 2){
						// oLine1 runs along the edge from the selected corner to the next one, and
						// oLine2 runs parallel to it, 12% inward. Every 3 units along oLine1, the
						// path jumps to the matching point on the other line, producing a zigzag.
						final int SQUIGGLY_DISTANCE = 3;

						LineSegment oLine1 = new LineSegment(fMaxX - dOffsetX, fMaxY - dOffsetY, pts[secondFarthestPoint].x - dOffsetX,
								pts[secondFarthestPoint].y - dOffsetY);
						float pct2 = .12f;

						LineSegment oLine2 = new LineSegment(
								fMaxX * (1f - pct2) + pts[leftOfFarthest].x * pct2 - dOffsetX,
								fMaxY * (1f - pct2) + pts[leftOfFarthest].y * pct2 - dOffsetY,
								pts[secondFarthestPoint].x * (1f - pct2) + pts[(secondFarthestPoint + 1) % pts.length].x * pct2 - dOffsetX,
								pts[secondFarthestPoint].y * (1f - pct2) + pts[(secondFarthestPoint + 1) % pts.length].y * pct2
									- dOffsetY);
							

						// break the line into multiple lines to make it look like a squiggly line
						Path oneLine = new Path();
						oneLine.moveTo(oLine1.getStart().x, oLine1.getStart().y);			
						strokePdfPath.moveTo(oLine1.getStart().x, oLine1.getStart().y);
						boolean bSecondLine = false;
						// Positions on both lines are scaled by oLine1's length. A length of 10
						// gives steps at 3, 6 and 9, landing on oLine2, oLine1 and oLine2 in that
						// order. A length of 3 or less leaves only the starting moveTo.
						double dLineLength = MathUtil.distance(oLine1.getStart(), oLine1.getEnd());
						for(double pos = SQUIGGLY_DISTANCE; pos < dLineLength; pos += SQUIGGLY_DISTANCE) { //iterate through the line segment
							if(bSecondLine)
							{
								double x = oLine1.getStart().x + (oLine1.getEnd().x - oLine1.getStart().x) * pos / dLineLength;
								double y = oLine1.getStart().y + (oLine1.getEnd().y - oLine1.getStart().y) * pos / dLineLength;
								oneLine.lineTo((float)x, (float)y);
								strokePdfPath.lineTo((float)x, (float)y);
							}								

							else
							{
								double x = oLine2.getStart().x + (oLine2.getEnd().x - oLine2.getStart().x) * pos / dLineLength;
								double y = oLine2.getStart().y + (oLine2.getEnd().y - oLine2.getStart().y) * pos / dLineLength;
								oneLine.lineTo((float)x, (float)y);
								strokePdfPath.lineTo((float)x, (float)y);
							}
							

							bSecondLine = !bSecondLine;
						}
						strokePath.addPath(oneLine);

					}


				}
			}		
	}
	
	@Override
	public PopupAnnotation getPopup() {
		if (popup == null)
		{
			AnnotationImpl parent = null;
			if (hasParent()) {
				PdfDictionary pd = getParentDictionary();
				if (pd != null && pd.getReference() != null)
					pd.getReference().toString();
			}
			
			if (parent != null)
				new PopupAnnotation(new AnnotationImpl[]{this, parent}, this, null);
		}
        
        return popup;
    }
	

	@Override
	public void setQuadList(Vector<PointF[]> list) {
		// Stores the given list itself without copying it and does not rebuild the paths. Call
		// rebuildPaths afterwards.
		this.quadList = list;
	}

	@Override
	public void setRectangleFromQuads() {
		// nothing to do
		
	}

	@Override
	public void setSubtype(String subtype)
	{
		// Also writes Subtype to the dictionary when one exists. The paths are not rebuilt here.
		applySubtype(subtype, true);
	}
		
	@Override
	public String toString() {
		// Unlike getTypeLabel, this returns an empty string for squiggly and unknown types.
		String tip = ""; //$NON-NLS-1$
		if (markupType == 0)
			tip = HIGHLIGHT_LABEL;
		else if (markupType == 3)
			tip = CROSSOUT_LABEL;
		else if (markupType == 1)
			tip = UNDERLINE_LABEL;

		return tip;
	}
}
