package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;

import com.solvalio.android.geom.LineSegment;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Polygon;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Vector;

public class PolygonCloudAnnotation extends BaseAnnotation implements Polygon {
	private boolean dimensionFlag = false;
	private String intentName = "PolygonCloud";
	private VertexList vertices;
	
	public PolygonCloudAnnotation(float pageHeight) {
		super(pageHeight);
		
		//	By default, the cloud border effect is activated:
		setBorderEffect("C", 2);
		
		//	And, initialize an empty vertices list:
		vertices = new VertexList();
	}
	
	public PolygonCloudAnnotation(String name) {
		super(name);
		
		//	By default, the cloud border effect is activated:
		setBorderEffect("C", 2);
		
		//	And, initialize an empty vertices list:
		vertices = new VertexList();
	}
	
	public PolygonCloudAnnotation(String name, Vector<PointF> points) {
		super(name);
		
		//	By default, the cloud border effect is activated:
		setBorderEffect("C", 2);
		
		//	Initialize the vertex list to the points given (If valid).  Otherwise,
		//initialize to an empty list.
		if (points != null && points.size() > 0)
			vertices = new VertexList(points);
		else
			vertices = new VertexList();
		
		// Only this constructor sizes the rectangle from its points.
		revalidateRectangle();
	}
	
	/**
	 *	Get the distance between two points.
	 */
	private double distance(double x1, double x2, double y1, double y2) {
		return Math.sqrt((x2-x1) * (x2-x1) + (y2-y1) * (y2-y1));
	}
	
	/**
	 *	Draw the arcs for a cloud-border between the points with selected coordinates.
	 */
	private void addCloudArcs(final float x1, final float x2, final float y1, final float y2, final Path fillPath, final float offsetX, final float offsetY, final boolean fixedLength) {
		// Arc length and bulge depth are in the same units as the vertices. 15 is the spacing, and
		// the 9 values below set how far each arc bows out.
		double dCloudArcLength = (double)15;
		
		double lineLength = distance(x1, x2, y1, y2);

		// Unless the arc length is fixed, fit a whole number of arcs on the line
		if (!fixedLength) {
			// This rounds to a whole number of arcs, so they end on the edge's endpoint. For a
			// 100-long edge, round(6.67) = 7, so each arc is 100/7, about 14.29.
			dCloudArcLength = lineLength / Math.round(lineLength / (double) 15);
		}
		
		double arcx = 0, arcy = 0;
		double curvex = 0, curvey = 0;
		
		if (x2 - x1 == 0) {
			if (y2 > y1) {
				arcy = dCloudArcLength;
				curvex = 9.0;
			} else {
				arcy = -dCloudArcLength;
				curvex = -9.0;
			}
		} else if (y2 - y1 == 0) {
			if (x2 > x1) {
				arcx = dCloudArcLength;
				curvey = -9.0;
			} else {
				arcx = -dCloudArcLength;
				curvey = 9;
			}
		} else {
			// Calculate slope of line and the angle in radians
			double dSlope = (double) (y2 - y1) / (double) (x2 - x1);
			double dRad = (double) -1 * Math.atan(dSlope);


			// Calculate values to add to endpoints to draw cloud line arcs
			arcx = dCloudArcLength * dCloudArcLength / (dSlope * dSlope + 1);
			arcx = Math.sqrt(arcx);
			arcy = Math.abs(dSlope * arcx);
			// The bulge offset is 9 units split by the edge angle, so it points across the edge
			// rather than along it.
			curvex = 9.0;
			curvex = curvex * Math.abs(Math.sin(dRad));
			curvey = 9.0;
			curvey = curvey * Math.abs(Math.cos(dRad));

			// The magnitudes above are unsigned. These flips point the step along the edge's
			// direction and set which side of the edge the bulge falls on.
			if (x2 - x1 < 0) { // negative
				arcx = -1 * arcx;
			}
			if (y2 - y1 < 0) {
				curvex = -1 * curvex;
				arcy = -1 * arcy;
			}
			if (x2 - x1 > 0) {
				curvey = -1 * curvey;
			}
		}

		// The inside flag decides whether control points are pushed by minus or by plus the bulge.
		// An edge running toward smaller y reverses the sense.
		boolean inPolygon = isPointInsideWithEdgeCheck(x1, x2, y1, y2, offsetX, offsetY);
		
		if (y2 - y1 < 0) {
			if (inPolygon) inPolygon = false;
			else inPolygon = true;
		}
		
		// Near-horizontal edges (|dy| < 1) use the vertical-ray test instead, which is reversed
		// for edges running toward smaller x.
		if (Math.abs(y2 - y1) < 1) {
			inPolygon = isPointInsidePolygon(x1, x2, y1, y2, offsetX, offsetY);
			if ((x2-x1)<0) {
				inPolygon = (!inPolygon);
			}
		}
		
		double nx, ny;
		nx = x1;
		ny = y1;
		//Draw cloud line arcs from start point to end point
		double distanceToEnd;
		distanceToEnd = distance(nx, x2, ny, y2);
		int arcCount = (int)Math.floor(distanceToEnd / dCloudArcLength);
		PointF lastp = new PointF(0,0);
		for (int i = 0; i < arcCount; i++) {
			nx += arcx;
			ny += arcy;
			if (inPolygon)
				fillPath.cubicTo((float)(lastp.x - curvex), (float)(lastp.y - curvey), (float)(nx - curvex), (float)(ny - curvey), (float)nx, (float)ny);
			else
				fillPath.cubicTo((float)(lastp.x + curvex), (float)(lastp.y + curvey), (float)(nx + curvex), (float)(ny + curvey), (float)nx, (float)ny);
			lastp.set((float)nx, (float)ny);
		} 
	}// end of addCloudArcs
	
	/**
	 * Ray casting from the edge midpoint plus offset, toward smaller y. An odd crossing count
	 * means inside. With fewer than 3 vertices the result is always false.
	 */
	private boolean isPointInsidePolygon(double x1, double x2, double y3, double y4, double offsetX, double offsetY) {
		boolean inside = false;
		
		//Add the offset to the midpoint of the line
		double nx = ((x2 + x1) / 2.0f) + offsetX;
		double ny = ((y4 + y3) / 2.0f) + offsetY;
		
		if (getVertices().getVertexCount() >= 3) { // need 3 points to define a polygon
			// Do ray casting to see if point is inside of the polygon
			int total_npol = 0;

			// Edges run from vertex i to vertex i+1, for i up to count-2.
			for (int nvert = 0; nvert < getVertices().getVertexCount() - 1; nvert++) {

				double npolYv, npolYvNext;
				double npolXv, npolXvNext;

				npolYv = getVertices().getVertex(nvert).y;
				npolXv = getVertices().getVertex(nvert).x;
				npolYvNext = getVertices().getVertex(nvert + 1).y;
				npolXvNext = getVertices().getVertex(nvert + 1).x;

				double npolYm = (npolYv + npolYvNext) / (double) 2.0f;
				double npolXm = (npolXv + npolXvNext) / (double) 2.0f;
				double tol = 1;

				// This skips the edge whose midpoint lies within 1 unit of the test point, which
				// is the edge the point was taken from.
				if (((Math.abs(npolXm - nx) < tol) && (Math.abs(npolYm - ny) < tol))) {
					//don't count it, we are on the line
				} else if (LineSegment.intersects(getVertices().getVertex(nvert).x, getVertices().getVertex(nvert).y, 
						getVertices().getVertex(nvert+1).x, getVertices().getVertex(nvert+1).y, 
						nx, ny, nx, ny - Integer.MAX_VALUE))
					total_npol++;
			}
			//an odd number of crossings means the point is inside
			if ((total_npol & 1) != 0) { // bitwise and by 1
				inside = true;
			}
		}
		return inside;
	}// end of isPointInsidePolygon

	/**
	 * This is the same midpoint test as isPointInsidePolygon, but the ray is cast toward larger x.
	 */
	private boolean isPointInsideWithEdgeCheck(double x1, double x2, double y3, double y4, double offsetX, double offsetY) {
		boolean inside = false;

		// Add the offset to the midpoint of the line
		double nx = ((x2 + x1) / 2.0f) + offsetX;
		double ny = ((y4 + y3) / 2.0f) + offsetY;

		if (getVertices().getVertexCount() >= 3) { // need 3 points to define
													// a polygon
			// Do ray casting to see if point is inside of the polygon
			int total_npol = 0;

			for (int nvert = 0; nvert < getVertices().getVertexCount() - 1; nvert++) {
				double npolYvNext, npolXvNext;
				npolYvNext = getVertices().getVertex(nvert + 1).y;
				npolXvNext = getVertices().getVertex(nvert + 1).x;

				double npolYv, npolXv;
				npolYv = getVertices().getVertex(nvert).y;
				npolXv = getVertices().getVertex(nvert).x;

				double npolYm = npolYvNext + npolYv;
				npolYm = npolYm / 2;
				double npolXm = npolXvNext + npolXv;
				npolXm = npolXm / 2;

				double tol = 1.0;
				if (((npolXm - tol < nx) && (npolXm + tol > nx)
						&& (npolYm - tol < ny) && (npolYm + tol > ny))) {
					//don't count it, we are on the line
				} else {
					if (LineSegment.intersects(
							getVertices().getVertex(nvert).x,
							getVertices().getVertex(nvert).y,
							getVertices().getVertex(nvert + 1).x,
							getVertices().getVertex(nvert + 1).y, nx, ny,
							nx + Integer.MAX_VALUE, ny)) {
						total_npol++;
					}
					// One crossing is taken back when the ray passes exactly through this edge's
					// starting vertex from its left.
					if (((ny == npolYv) && (npolXv > nx)))
						total_npol--;
				}
			}
			if ((total_npol & 1) != 0) { // bitwise and by 1
				inside = true;
			}
		}
		return inside;
	}// end of isPointInsideWithEdgeCheck
	
	@Override
	public void draw(Canvas canvas, boolean printing) {
		if (getDrawingPicture() != null)
			canvas.drawPicture(getDrawingPicture());
	}
	
	@Override
	public void writeAnnotationData(PdfDictionary annotDict) throws PDFException {
		super.writeAnnotationData(annotDict);
		
		dictionary.set("IT", new PdfName(intentName));
		// Vertices are written only after a change, and the flag is then cleared. Y is flipped
		// with pageHeight - y to go from view coordinates to PDF coordinates.
		if (vertices.isModified()) {
			PdfArray vertArray = new PdfArray();
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				PointF point = vertices.getVertex(i);
				vertArray.add(new PdfNumber(point.x));
				vertArray.add(new PdfNumber(pageHeight - point.y));
			} 
			dictionary.set("Vertices", vertArray);
			vertices.setModified(false);
		}
	}
	
	@Override
	protected void exportImage(PageContentWriter paintContext, ContentPainter drawingContext) {
	}
	
	@Override
	protected void loadFromDictionary(PdfDictionary annotDict, PageContext pageContext, PageResources pageResources, Destinations destinations, float pageHeight) throws PDFException {
		PdfArray vertArray = (PdfArray)annotDict.get("Vertices");
		Vector<PointF> points = new Vector<PointF>();
		if (vertArray != null) {
			// Vertices are read as x,y pairs with the same y flip as on write. A missing array
			// gives an empty list.
			for (int i = 0; i < vertArray.size(); i += 2)
				points.add(new PointF(PdfUtil.toFloat(vertArray.get(i)), pageHeight - PdfUtil.toFloat(vertArray.get(i + 1))));
		}	

		// The vertices are in place before the base class load runs.
		vertices = new VertexList(points);
		super.loadFromDictionary(annotDict, pageContext, pageResources, destinations, pageHeight);
	}
	
	public void setDimensionFlag(boolean dimensionFlag) {
		this.dimensionFlag = dimensionFlag;
	}
	
	@Override
	public Picture getDrawingPicture() {
		return drawingPicture;
	}
	
	@Override
	public String getIntent() {
		return intentName;
	}
	
	@Override
	public String getSubtype() {
		return "Polygon";
	}
	
	@Override
	public Vertices getVertices() {
		return vertices;
	}
	
	public void drawPolyline(Canvas canvas) {
		// Segments are drawn relative to the bounds' top-left corner. The path stays open, with no
		// last-to-first segment, and it needs at least one vertex.
		float rectLeft = bounds.left;
		float rectTop = bounds.top;
		
		//First point
		PointF lastPoint = new PointF(vertices.getVertex(0).x, vertices.getVertex(0).y);
		
		Paint paint = new Paint();
		
		for (int i = 1; i < vertices.getVertexCount(); i++) {
			PointF curPoint = new PointF(vertices.getVertex(i).x, vertices.getVertex(i).y);
			canvas.drawLine(lastPoint.x - rectLeft, lastPoint.y - rectTop, curPoint.x - rectLeft, curPoint.y - rectTop, paint);
			lastPoint = curPoint;
		}
	}
	
	@Override
	public boolean isIntentDimension() {
		return false;
	}
	
	public AnnotationImpl copy() {
		// Page height 0 is used here. copyTo fills in the remaining state.
		PolygonCloudAnnotation annotation = new PolygonCloudAnnotation(0);
		annotation.setDimensionFlag(false);
		copyTo(annotation);
		return annotation;
	}
	
	public boolean getDimensionFlag() {
		return dimensionFlag;
	}
	
	@Override
	public String getTypeName() {
		return "Cloud";
	}
	
	@Override
	public void revalidateRectangle() {	
		float minX, maxX, minY, maxY;

		minX = maxX = minY = maxY = 0;
		if (vertices.getVertexCount() > 0) {
			PointF point = vertices.getVertex(0);
			minX = maxX = point.x;
			minY = maxY = point.y;

			for (int i = 0; i < vertices.getVertexCount(); i++) {
				point = vertices.getVertex(i);
				minX = Math.min(minX, point.x);
				minY = Math.min(minY, point.y);
				maxX = Math.max(maxX, point.x);
				maxY = Math.max(maxY, point.y);
			}
		}
		
		// This pads 10 units on every side. Vertices (0,0) and (100,50) give the rectangle (-10,
		// -10, 120, 70). An empty list gives (-10, -10, 20, 20).
		setRectangle(minX - 10, minY - 10, maxX - minX + 20, maxY - minY + 20);
	}
	
	@Override
	public void setBorderEffect(String effect, int level) {
		dictionary.set("BE", AppearanceBuilder.createBorderEffect(effect, level));
	}
	
	@Override
	public void shiftRectangle(float deltaX, float deltaY) {
		super.shiftRectangle(deltaX, deltaY);
		
		for (int i = 0; i < vertices.getVertexCount(); i++) {
			PointF vertex = vertices.getVertex(i);
			vertex.set(vertex.x + deltaX, vertex.y + deltaY);
		} 
		// Vertices are moved in place, so they are marked modified to make the next write emit
		// them again.
		vertices.setModified(true);
	}
}// end PolygonCloudAnnotation
