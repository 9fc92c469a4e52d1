/*
 * Checks that annotation dictionaries load as the expected classes, draw as expected in the page
 * view, and survive saving. page builds a one-page 300 x 400 PDF around the given annotation
 * dictionaries; tests load it into the support class's viewer, render it with drawn and sample
 * pixels with at, darkest and assertColor. Other tests make annotations in code, add them to a
 * page of a PDFDocument, save it to memory and read it back, or inspect the dictionaries and
 * appearance streams the annotations write.
 */
package com.solvalio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.AnnotationFactory;
import com.solvalio.android.pdf.annotations.markup.*;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Annotations as the viewer shows them: loaded from /Annots as their kinds and drawn in the page view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationsTest extends ViewerTestSupport {
	/** A 300 x 400 page with these annotation dictionaries (objects 5, 6, ...) and extra objects after them. */
	public static byte[] page(String[] annots, String... extra) {
		// Four fixed objects come first, so annotation i becomes object 5 + i and the extras
		// follow. With the 19 annotations of loadsEachKindAndDrawsIt, the one extra form is object
		// 24, which their /AP entries name.
		String[] objects = new String[4 + annots.length + extra.length];
		objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
		objects[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
		StringBuilder refs = new StringBuilder();
		for (int i = 0; i < annots.length; i++) {
			refs.append(5 + i).append(" 0 R ");
			objects[4 + i] = "<< /Type /Annot " + annots[i] + " >>";
		}
		// The page object is filled in after the loop because it needs the references the loop
		// collects.
		objects[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 4 0 R /Annots [" + refs + "] >>";
		// An empty content stream leaves the page white, so only annotations colour it.
		objects[3] = RenderSupport.stream("", "");
		System.arraycopy(extra, 0, objects, 4 + annots.length, extra.length);
		// /Size also counts object 0, hence one more than the number of objects written.
		return RenderSupport.buildPdf(objects, "<< /Size " + (objects.length + 1) + " /Root 1 0 R >>");
	}

	/** The darkest colour on the vertical line x from y0 to y1 (a thin line drawn across it). */
	int darkest(Bitmap bitmap, float x, float y0, float y1) {
		int darkest = Color.WHITE;
		// Sampling every half unit along the span catches a thin line whose exact pixels depend on
		// antialiasing. Brightness is the plain sum of red, green and blue, and if nothing is
		// darker, white is returned.
		for (float y = y0; y <= y1; y += 0.5f) {
			int c = at(bitmap, x, y);
			if (Color.red(c) + Color.green(c) + Color.blue(c) < Color.red(darkest) + Color.green(darkest) + Color.blue(darkest)) {
				darkest = c;
			}
		}
		return darkest;
	}

	static void assertColor(String what, int expected, int actual) {
		assertColor(what, expected, actual, 40);
	}

	/** Each channel within tolerance; a wide tolerance for thin antialiased lines. */
	static void assertColor(String what, int expected, int actual, int tolerance) {
		// The assertion fails if any channel differs by the tolerance or more; with the default of
		// 40, a red of 200 against 255 fails.
		assertTrue(what + ": expected " + Integer.toHexString(expected) + " but was " + Integer.toHexString(actual),
				Math.abs(Color.red(expected) - Color.red(actual)) < tolerance && Math.abs(Color.green(expected) - Color.green(actual)) < tolerance
						&& Math.abs(Color.blue(expected) - Color.blue(actual)) < tolerance);
	}

	@Test
	public void loadsEachKindAndDrawsIt() throws Exception {
		String box = RenderSupport.stream("/Type /XObject /Subtype /Form /BBox [0 0 40 50]", "0 1 0 rg 0 0 40 50 re f");
		load(file(page(new String[] {
				"/Subtype /Square /Rect [10 330 60 380] /C [1 0 0] /IC [1 0 0]",
				"/Subtype /Circle /Rect [70 330 120 380] /C [0 0 1] /IC [0 0 1]",
				"/Subtype /Line /Rect [130 330 180 380] /L [130 355 180 355] /C [0 0.5 0] /BS << /W 8 >>",
				"/Subtype /Ink /Rect [190 330 240 380] /InkList [[190 355 215 355 240 355]] /C [1 0 1] /BS << /W 8 >>",
				"/Subtype /Polygon /Rect [250 330 290 380] /Vertices [250 330 290 330 270 380] /AP << /N 24 0 R >>",
				"/Subtype /PolyLine /Rect [10 250 60 300] /Vertices [10 275 60 275] /AP << /N 24 0 R >>",
				"/Subtype /Polygon /Rect [70 250 120 300] /Vertices [75 255 115 255 115 295 75 295] /BE << /S /C /I 2 >> /AP << /N 24 0 R >>",
				"/Subtype /FreeText /Rect [130 250 180 300] /DA (/Helv 10 Tf 0 0 0 rg) /C [1 1 0] /Contents (A)",
				"/Subtype /FreeText /IT /FreeTextCallout /Rect [190 250 240 300] /DA (/Helv 10 Tf 0 0 0 rg) /C [0.5 0.5 0]",
				"/Subtype /Text /Rect [250 250 270 270] /C [1 0.5 0] /Contents (Note)",
				"/Subtype /Highlight /Rect [10 170 60 220] /QuadPoints [10 220 60 220 10 170 60 170] /C [0.5 1 0.5]",
				"/Subtype /Underline /Rect [70 170 120 220] /QuadPoints [70 220 120 220 70 170 120 170] /C [0 0 1]",
				"/Subtype /StrikeOut /Rect [130 170 180 220] /QuadPoints [130 220 180 220 130 170 180 170] /C [1 0 0]",
				"/Subtype /Caret /Rect [190 170 210 190] /C [0 0 1]",
				"/Subtype /Stamp /Rect [250 170 290 220] /AP << /N 24 0 R >>",
				"/Subtype /Popup /Rect [10 90 60 140] /Open true",
				"/Subtype /Link /Rect [70 90 120 140] /Dest [3 0 R /Fit]",
				"/Subtype /Square /Rect [130 90 180 140] /F 2 /C [1 0 0] /IC [1 0 0]",
				"/Subtype /Square /Rect [190 90 230 140] /C [1 0 0] /IC [1 0 0] /AP << /N 24 0 R >>", }, box)));

		Vector<Annotation> annots = handler.getDocument().getPage(0).getAnnotations();
		// FreeText without /IT loads as LineAnnotation and with /IT /FreeTextCallout as
		// CalloutAnnotation. Line loads as LineAnnot, PolyLine as PolygonAnnotation, a Polygon
		// with a cloudy /BE as PolygonCloudAnnotation, and all three text markups as
		// TextMarkupAnnotation, in the order of /Annots.
		Class<?>[] kinds = { SquareAnnotation.class, CircleAnnotation.class, LineAnnot.class, InkAnnotation.class, PolygonAnnotation.class,
				PolygonAnnotation.class, PolygonCloudAnnotation.class, LineAnnotation.class, CalloutAnnotation.class, TextAnnotation.class,
				TextMarkupAnnotation.class, TextMarkupAnnotation.class, TextMarkupAnnotation.class, CaretAnnotation.class,
				RubberStampAnnotation.class, PopupAnnotation.class, LinkAnnotation.class, SquareAnnotation.class, SquareAnnotation.class };
		assertEquals(kinds.length, annots.size());
		for (int i = 0; i < kinds.length; i++) {
			assertEquals(kinds[i], annots.get(i).getClass());
		}

		Bitmap page = drawn();
		// Each sample point lies inside its annotation's rectangle in page units, for example 35,
		// 355 at the centre of the square's [10 330 60 380].
		assertColor("square", Color.RED, at(page, 35, 355));
		assertColor("circle", Color.BLUE, at(page, 95, 355));
		assertColor("line", Color.rgb(0, 128, 0), at(page, 155, 355));
		assertColor("ink", Color.MAGENTA, at(page, 215, 355));
		// the polygons draw through their appearance streams
		assertColor("polygon", Color.GREEN, at(page, 270, 345));
		assertColor("polyline", Color.GREEN, at(page, 35, 275));
		assertColor("cloudy polygon", Color.GREEN, at(page, 95, 275));
		assertColor("free text", Color.YELLOW, at(page, 175, 255));
		assertColor("callout", Color.rgb(128, 128, 0), at(page, 235, 255));
		assertColor("note", Color.rgb(255, 128, 0), at(page, 255, 252));
		assertColor("highlight", Color.rgb(128, 255, 128), at(page, 35, 195));
		// The underline is sought near the bottom of the quad from 170 to 220 and the strike-out
		// around its middle, with a tolerance of 140 because the lines are thin and antialiased.
		assertColor("underline", Color.BLUE, darkest(page, 95, 170, 185), 140);
		assertColor("strikeout", Color.RED, darkest(page, 155, 185, 205), 140);
		assertTrue("caret", darkest(page, 200, 172, 188) != Color.WHITE);
		assertColor("stamp through its appearance", Color.GREEN, at(page, 270, 195));
		// /F 2 is the hidden flag, so the red square that carries it leaves white, while the last
		// square has red /C and /IC but shows the green of its appearance.
		assertColor("link draws nothing", Color.WHITE, at(page, 95, 115));
		assertColor("hidden", Color.WHITE, at(page, 155, 115));
		assertColor("appearance before own drawing", Color.GREEN, at(page, 210, 115));
	}

	@Test
	public void polygonAndPolyLineWithoutAppearanceDrawTheirOutlines() throws Exception {
		// style opens with the ] that closes /Vertices, then adds a teal colour and a border 3
		// wide.
		String style = "] /C [0 0.5 0.5] /BS << /W 3 >>";
		load(file(page(new String[] { "/Subtype /Polygon /Rect [20 100 80 160] /Vertices [25 105 75 105 50 155" + style,
				"/Subtype /PolyLine /Rect [120 100 180 160] /Vertices [125 105 175 105 150 155" + style })));
		Vector<Annotation> annots = handler.getDocument().getPage(0).getAnnotations();
		Bitmap page = drawn();
		int teal = Color.rgb(0, 128, 128);
		// On the triangle 25,105 75,105 50,155, the right edge crosses y 130 at x 62.5 and the
		// closing edge from the last vertex back to the first crosses it at 37.5. The polyline
		// repeats the triangle 100 units to the right, and its closing edge at 137.5 must stay
		// white.
		assertColor("polygon", teal, darkest(page, 62.5f, 125, 135), 140);
		assertColor("polygon closed", teal, darkest(page, 37.5f, 125, 135), 140);
		assertColor("polyline", teal, darkest(page, 162.5f, 125, 135), 140);
		assertColor("polyline open", Color.WHITE, darkest(page, 137.5f, 125, 135));
		AnnotationImpl polyline = (AnnotationImpl) annots.get(1);
		assertEquals("PolyLine", polyline.getSubtype());
		// Though it loads as PolygonAnnotation, the polyline keeps the PolyLine subtype both in
		// memory and in the dictionary it writes.
		assertEquals("PolyLine", polyline.createDictionary(handler.getDocument(), true).getEntry("Subtype").asString());
	}

	@Test
	public void madeKindsGetAppearancesAndReopenAfterSaving() throws Exception {
		// The page here has no annotations and is read from memory, without the viewer.
		PDFDocument doc = new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(page(new String[0]))), null);
		PDFPage page = doc.getPage(0);
		Vector<PointF> points = new Vector<PointF>(Arrays.asList(new PointF(20, 120), new PointF(60, 150), new PointF(30, 160)));
		Vector<PointF[]> quads = new Vector<PointF[]>();
		quads.add(new PointF[] { new PointF(100, 120), new PointF(150, 120), new PointF(100, 140), new PointF(150, 140) });
		Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		// These are thirteen annotations made in code, including a rubber stamp made from a 4 x 4
		// blue bitmap.
		AnnotationImpl[] made = { new SquareAnnotation("square"), new CircleAnnotation("circle"), new LineAnnot(0),
				new InkAnnotation("ink", new Vector<Object>(Arrays.asList(points))), new PolygonAnnotation("polygon", points, null),
				new PolygonCloudAnnotation("Polygon", points), new LineAnnotation("free text"), new CalloutAnnotation("callout"),
				new TypewriterAnnotation(0), new TextAnnotation("note", false, "Note"), new TextMarkupAnnotation("marked", quads, "Highlight", null),
				new CaretAnnotation("caret", null, 10), (AnnotationImpl) AnnotationFactory.createRubberStamp(image) };
		for (int i = 0; i < made.length; i++) {
			if (!(made[i] instanceof TextMarkupAnnotation)) { // its rectangle is that of its quadrilaterals
				// Annotation i gets an 18 x 40 rectangle starting at x 10 + 20 * i, so the stamp
				// at i = 12 spans x 250 to 268.
				made[i].setRectangle(new RectF(10 + 20 * i, 200, 28 + 20 * i, 240));
			}
			// Colour i is rgb(10 * i, 0, 255 - 10 * i), for example rgb(120, 0, 135) for the
			// stamp, so each annotation can be told apart after reopening.
			made[i].setColor(Color.rgb(10 * i, 0, 255 - 10 * i));
			made[i].setBorderWidth(2);
			((ContentsAnnotation) made[i]).setContents("contents " + i);
			page.addAnnotation(made[i]);
			// the polygons and the caret write no appearance and draw themselves
			boolean drawsItself = made[i] instanceof PolygonAnnotation || made[i] instanceof PolygonCloudAnnotation || made[i] instanceof CaretAnnotation;
			// Once added to the page, every kind except these three must carry an /AP dictionary.
			assertEquals(made[i].getSubtype() + " appearance", !drawsItself, made[i].getDictionary().getEntry("AP") instanceof PdfDictionary);
		}
		// The circle is removed after being added, so the saved page must hold one fewer
		// annotation, with the rest in their order.
		page.removeAnnotation(made[1]);

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		doc.save(saved);
		Vector<Annotation> back = new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(saved.toByteArray())), null)
				.getPage(0).getAnnotations();
		assertEquals(made.length - 1, back.size());
		// i walks the made list and k the reopened one, which lacks the circle at i = 1.
		for (int i = 0, k = 0; i < made.length; i++) {
			if (i == 1) {
				continue;
			}
			AnnotationImpl a = (AnnotationImpl) back.get(k++);
			assertEquals(made[i].getClass(), a.getClass());
			RectF r = made[i].getRectangle();
			// The four edges together may drift by less than 0.01.
			assertTrue(a.getSubtype() + " " + a.getRectangle(), Math.abs(a.getRectangle().left - r.left) + Math.abs(a.getRectangle().top - r.top)
					+ Math.abs(a.getRectangle().right - r.right) + Math.abs(a.getRectangle().bottom - r.bottom) < 0.01);
			assertEquals(a.getSubtype(), Color.rgb(10 * i, 0, 255 - 10 * i), a.getColor());
			assertEquals(a.getSubtype(), 2, a.getBorderWidth(), 0.001);
			assertEquals(a.getSubtype(), "contents " + i, a.getContents());
		}
		Bitmap stamp = Bitmap.createBitmap(18, 40, Bitmap.Config.ARGB_8888);
		stamp.eraseColor(Color.WHITE);
		// The stamp is last on the page; painted onto an 18 x 40 bitmap, its own size, it must
		// show the blue image at the centre 9, 20.
		back.lastElement().paint(new Canvas(stamp), false);
		assertColor("the stamp's image through its appearance", Color.BLUE, stamp.getPixel(9, 20));
	}

	@Test
	public void aMovedCloudySaysWhereItsVerticesWentAndInkTakesItsStrokeWidth() throws Exception {
		load(file(page(new String[] { "/Subtype /Polygon /Rect [70 250 120 300] /Vertices [75 255 115 255 115 295 75 295] /BE << /S /C /I 2 >>" })));
		PolygonCloudAnnotation cloud = (PolygonCloudAnnotation) handler.getDocument().getPage(0).getAnnotations().get(0);
		// saved, then moved and saved again
		cloud.createDictionary(handler.getDocument(), false);
		// The dictionary was written once before the shift, so the second write must carry the
		// shifted vertices: the first x moves from 75 to 85.
		cloud.shiftRectangle(10, 0);
		PdfArray vertices = (PdfArray) cloud.createDictionary(handler.getDocument(), false).getEntry("Vertices");
		assertEquals(85, vertices.get(0).floatValue(), 0.01);

		InkAnnotation ink = new InkAnnotation("ink", new Vector<Object>(Arrays.asList(new Vector<PointF>(Arrays.asList(new PointF(20, 20), new PointF(60, 60))))));
		ink.setStrokeWidth(5);
		// Setting the ink's stroke width must also set its border width.
		assertEquals(5, ink.getBorderWidth(), 0.001);
	}

	@Test
	public void aNamedStampWithoutAppearanceShowsItsLabelAndASquigglyStartsItsPath() throws Exception {
		load(file(page(new String[] { "/Subtype /Stamp /Rect [20 300 220 360] /Name /Draft" })));
		// The Draft stamp has no appearance, yet something non-white must show on its centre line
		// at x 120.
		assertTrue("stamp", darkest(drawn(), 120, 300, 360) != Color.WHITE);

		Vector<PointF[]> quads = new Vector<PointF[]>();
		quads.add(new PointF[] { new PointF(100, 120), new PointF(150, 120), new PointF(100, 140), new PointF(150, 140) });
		TextMarkupAnnotation squiggly = new TextMarkupAnnotation("marked", quads, "Squiggly", null);
		handler.getDocument().getPage(0).addAnnotation(squiggly);
		// ISO-8859-1 maps each byte to one char, so the operators in the decoded stream text stay
		// as written.
		String ap = new String(((PdfStream) ((PdfDictionary) squiggly.getDictionary().getEntry("AP")).getEntry("N")).getDecodedBytes(), "ISO-8859-1");
		// A moveto and a lineto, each ending a line, must both be present, with the first moveto
		// before the first lineto.
		assertTrue(ap, ap.indexOf(" m\n") >= 0 && ap.indexOf(" m\n") < ap.indexOf(" l\n"));
	}
}
