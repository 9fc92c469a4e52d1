/*
 * Defines a polygon or polyline annotation stored as a list of vertices in top-down page
 * coordinates. Loading reads the Vertices array and flips each y against the page height, and
 * saving does the reverse. Saving only happens when the vertex list is marked modified; moving the
 * annotation or changing the page height sets that mark. The bounding rectangle is computed from
 * the vertices, the outline is recorded into a cached Picture relative to that rectangle, and for
 * measurable polygons the shoelace area can be turned into the contents text.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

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

public class PolygonAnnotation extends BaseAnnotation implements Polygon {

	private String intent;
	private VertexList vertices;
	private boolean measurable = true;
	private String borderEffectStyle;
	private int borderEffectIntensity;
	/**
	 * True only when the intent is "PolygonDimension"; this flag selects the "Area" display type.
	 */
	private boolean dimension;

	public PolygonAnnotation(float pageHeight, String intent) {
		super(pageHeight);
		setIntent(intent);

		vertices = new VertexList();
	}

	public PolygonAnnotation(String name, String intent) {
		super(name);
		setIntent(intent);
		vertices = new VertexList();
	}

	public PolygonAnnotation(String name, Vector verts, String intent) {
		super(name);
		setIntent(intent);
		if (verts == null || verts.size() <= 0)
			vertices = new VertexList();
		else
			vertices = new VertexList(verts);
		revalidateRectangle();
	}

	private void setIntent(String intent) {
		this.intent = intent;

		dimension = PdfUtil.equalsAsString(this.intent, "PolygonDimension");
		// A non-null intent is also written as the IT entry and marks the annotation modified; a
		// null intent only clears the field.
		if (this.intent != null) {
			dictionary.put("IT", new PdfName(this.intent));
			markModified();
		}
	}

	@Override
	public void setPageHeight(float pageHeightNew) {
		if (pageHeightNew != pageHeight) {
			super.setPageHeight(pageHeightNew);
			// The stored y values depend on the page height, so the vertices are marked for
			// rewriting with the new flip.
			vertices.setModified(true);
		}
	}

	@Override
	public void saveToDictionary(PdfDictionary annotDict) throws PDFException {
		super.saveToDictionary(annotDict);

		if (vertices.isModified()) {
			PdfArray pdfVertices = new PdfArray();

			for (int i = 0; i < vertices.getVertexCount(); i++) {
				PointF pt = vertices.getVertex(i);
				pdfVertices.add(new PdfNumber(pt.x));
				// Each vertex becomes an x, y pair with y flipped back to PDF space; on a 792-high
				// page, y 100 is written as 692.
				pdfVertices.add(new PdfNumber(pageHeight - pt.y));
			}
			dictionary.put("Vertices", pdfVertices);
			vertices.setModified(false);
		}
	}

	@Override
	public void renderContent(PageContentWriter contentWriter, ContentPainter painter) {
	}

	@Override
	protected void loadFromDictionary(PdfDictionary dict, PageContext parentContext, PageResources parentRes, Destinations destinations, float pageHeight) throws PDFException {
		// Vertices are read in pairs (x, then y), and each y is flipped so that the top of the
		// page is 0.
		PdfArray pdfVertices = (PdfArray) dict.get("Vertices");

		Vector<PointF> verts = new Vector<PointF>();
		if (pdfVertices != null) {
			for (int i = 0; i < pdfVertices.size(); i += 2) {
				PointF pt = new PointF(PdfUtil.toFloat(pdfVertices.get(i)), pageHeight - PdfUtil.toFloat(pdfVertices.get(i + 1)));
				verts.add(pt);
			}
		}

		vertices = new VertexList(verts);

		if (dict.get("BE") != null) {
			PdfDictionary bd = (PdfDictionary) dict.get("BE");

			PdfName style = (PdfName) bd.get("S");
			// A border effect is only taken when its S style is present; the intensity comes from
			// I.
			if (style != null) {
				int intensity = PdfUtil.toInt(bd.get("I"));

				this.borderEffectIntensity = intensity;
				this.borderEffectStyle = style.getName();
			}
		}

		// The inherited loading runs after the vertices are set, so anything it does with the
		// geometry sees the loaded points.
		super.loadFromDictionary(dict, parentContext, parentRes, destinations, pageHeight);
	}

	/**
	 * Measures the area within the polygon
	 */
	public float getArea() {
		// The stored area is reset to zero first, so an annotation that is not measurable, or has
		// fewer than three vertices, reports 0.
		area = 0;

		if (isMeasurable() && vertices.getVertexCount() > 2) {
			for (int i = 0; i < vertices.getVertexCount() - 1; i++) {
				PointF vertexStart = vertices.getVertex(i);
				PointF vertexEnd = vertices.getVertex(i + 1);

				// Shoelace sum over consecutive vertices; the closing edge from the last vertex
				// back to the first is added after the loop.
				area += (vertexStart.x * vertexEnd.y - vertexStart.y * vertexEnd.x);
			}

			PointF firstPt = vertices.getVertex(0);
			PointF lastPt = vertices.getVertex(vertices.getVertexCount() - 1);
			area += (lastPt.x * firstPt.y - firstPt.x * lastPt.y);
			// For the square (0,0), (10,0), (10,10), (0,10) the terms sum to 200, which gives an
			// area of 100.
			area *= 0.5;
			area = (float) Math.abs(area);
		}
		return area;
	}

	public AnnotationImpl copy() {
		AnnotationImpl newAnnot = new PolygonAnnotation(null, getIntent());
		((PolygonAnnotation) newAnnot).setMeasurable(false);

		copyInto(newAnnot);

		return newAnnot;
	}

	public double getAreaValue() {
		// Returns the last value stored by getArea or setArea without computing it again.
		return area;
	}

	@Override
	public Picture getDrawingPicture() {
		// A Picture is built only when there are at least two vertices; otherwise the current
		// field, which may be null, is returned.
		if (drawingPicture == null && vertices.getVertexCount() > 1) {
			// the outline through the vertices, closed for a polygon, open for a polyline
			Path path = new Path();
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				PointF pt = vertices.getVertex(i);
				if (i == 0) {
					// Vertices are shifted by the rectangle's top-left corner so the path is drawn
					// in the picture's local space.
					path.moveTo(pt.x - getRectangle().left, pt.y - getRectangle().top);
				} else {
					path.lineTo(pt.x - getRectangle().left, pt.y - getRectangle().top);
				}
			}
			drawingPicture = new Picture();
			Canvas picCanvas = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());
			boolean closed = getSubtype().equals("Polygon");
			if (closed) {
				path.close();
			}
			drawShape(picCanvas, path, closed);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public String getIntent() {
		return intent;
	}

	@Override
	public String getSubtype() {
		// a polyline read from its dictionary stays one
		return "PolyLine".equals(super.getSubtype()) ? "PolyLine" : "Polygon";
	}

	@Override
	public Vertices getVertices() {
		return vertices;
	}

	public void setArea(float f) {
		area = f;
	}

	public void refreshContents() {
		double areaSquare = getArea();
		// Square units scale by the square of the linear scale; an area of 100 with scale 0.5
		// gives 25.
		double areaConvert = areaSquare * Math.pow(scale, 2f);

		setContents(formatMeasurement((float) areaConvert, getMeasureUnit()));
	}

	public void setMeasurable(boolean measurable) {
		this.measurable = measurable;
	}

	public boolean isMeasurable() {
		return measurable;
	}

	@Override
	public boolean isIntentDimension() {
		return dimension;
	}

	@Override
	public String getDisplayType() {
		return isIntentDimension() ? "Area" : "Polygon";
	}

	@Override
	public void revalidateRectangle() {
		// With no vertices, the rectangle falls back to (0, 0, 1, 1).
		float minX = 0, maxX = 0, minY = 0, maxY = 0;

		if (vertices.getVertexCount() > 0) {
			PointF pt = vertices.getVertex(0);
			minX = maxX = pt.x;
			minY = maxY = pt.y;

			for (int i = 0; i < vertices.getVertexCount(); i++) {
				pt = vertices.getVertex(i);
				minX = Math.min(minX, pt.x);
				minY = Math.min(minY, pt.y);
				maxX = Math.max(maxX, pt.x);
				maxY = Math.max(maxY, pt.y);
			}
		}

		// One unit is added to the maximum edges so that a set of points on a single line still
		// gives a non-empty rectangle.
		RectF rect = new RectF(minX, minY, maxX + 1, maxY + 1);
		setRectangle(rect);
	}

	@Override
	public void setBorderEffect(String borderEffectStyle, int borderEffectIntensity) {
		this.borderEffectStyle = borderEffectStyle;
		this.borderEffectIntensity = borderEffectIntensity;
	}

	@Override
	public void shiftRectangle(float dx, float dy) {
		super.shiftRectangle(dx, dy);

		for (int i = 0; i < vertices.getVertexCount(); i++) {
			PointF pt = vertices.getVertex(i);
			PointF shiftPt = new PointF(pt.x + dx, pt.y + dy);
			// Each vertex object returned by getVertex is changed in place by the same offset as
			// the rectangle.
			pt.set(shiftPt);
		}
		vertices.setModified(true);
	}
}
