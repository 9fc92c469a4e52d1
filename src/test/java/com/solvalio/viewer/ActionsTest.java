/*
 * Checks how the viewer reads and carries out link actions on generated documents. Before each
 * test, a second three-page file is written, then a first document whose first page holds one link
 * per entry of LINKS, laid out in a grid, and that document is loaded into the support class's
 * viewer. Tests either tap a link's centre and read the toolbar's page label, or collect a link's
 * actions with link and actions and hand them to run. ActionDictionaryUtil is also called directly
 * to rebuild action dictionaries and to prune a /Next array.
 */
package com.solvalio.viewer;

import static com.solvalio.viewer.ViewerTestSupport.file;
import static com.solvalio.viewer.ViewerTestSupport.idle;
import static com.solvalio.viewer.ViewerTestSupport.threePages;
import static com.solvalio.viewer.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.actions.ActionDictionaryUtil;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.content.LayerManager;
import com.solvalio.viewer.views.PDFPageView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The actions of links, read by ActionDictionaryUtil as AnnotationImpl.getActions reads them and run by the viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsTest extends ViewerTestSupport {
	/**
	 * Entry k becomes the /A of link k. Only the last entry has a %s, which String.format fills
	 * with the other file's name; the rest pass through it unchanged. The first GoTo targets page
	 * object 5, the third page, and chains PrevPage through /Next.
	 */
	static final String[] LINKS = { "/S /GoTo /D [5 0 R /XYZ 0 300 0] /Next << /S /Named /N /PrevPage >>",
			"/S /Named /N /LastPage", "/S /Named /N /FirstPage", "/S /Named /N /NextPage", "/S /URI /URI (https://example.org/a)",
			"/S /Launch /F (notes.txt)", "/S /Hide /T (box)", "/S /SetOCGState /State [/OFF 6 0 R]", "/S /GoToR /F (%s) /D [1 /Fit]" };
	String other;

	@Before
	public void openLinks() throws Exception {
		other = file(threePages());
		StringBuilder annots = new StringBuilder();
		// Column k % 3 and row k / 3 place each rectangle; for k = 4 that gives [70 200 110 240].
		for (int k = 0; k < LINKS.length; k++) {
			// a 3 x 3 grid of 40 x 40 links in the top half of the page
			annots.append("<< /Type /Annot /Subtype /Link /Rect [").append(10 + k % 3 * 60).append(' ').append(250 - k / 3 * 50).append(' ')
					.append(50 + k % 3 * 60).append(' ').append(290 - k / 3 * 50).append("] /A << ").append(String.format(LINKS[k], new File(other).getName()))
					.append(" >> >> ");
		}
		// three 200 x 300 pages; the first green, with a blue square in the middle on a layer
		byte[] pdf = RenderSupport.buildPdf(new String[] {
				"<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [6 0 R] /D << /Order [6 0 R] >> >> >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 200 300] >>",
				"<< /Type /Page /Parent 2 0 R /Contents 7 0 R /Resources << /Properties << /L 6 0 R >> >> /Annots [" + annots + "] >>",
				"<< /Type /Page /Parent 2 0 R /Annots [<< /Type /Annot /Subtype /Square /NM (box) /Rect [0 0 10 10] >>] >>",
				"<< /Type /Page /Parent 2 0 R >>", "<< /Type /OCG /Name (Square) >>",
				RenderSupport.stream("", "0 1 0 rg 0 0 200 300 re f /OC /L BDC 0 0 1 rg 50 100 100 100 re f EMC") },
				"<< /Size 8 /Root 1 0 R >>");
		// Object 7 paints the page green, then, inside marked content tied to layer object 6, a
		// blue square from 50,100 to 150,200 that covers the page centre 100,150.
		load(file(pdf));
	}

	/** The actions of the k-th link on the first page, with those of its /Next. */
	List<Action> link(int k) throws Exception {
		// This reads the raw /Annots array of the page dictionary, so k follows the order in which
		// openLinks wrote the links.
		PdfArray annots = (PdfArray) handler.getDocument().getPage(0).getPageDict().getEntry("Annots");
		return actions((PdfDictionary) ((PdfDictionary) annots.get(k)).getEntry("A"));
	}

	List<Action> actions(PdfDictionary actionDict) throws Exception {
		PDFDocument doc = handler.getDocument();
		Vector<Action> actions = new Vector<Action>();
		ActionDictionaryUtil.collectActions(actionDict, actions, doc.getDestinations(), doc.getLayerManager());
		return actions;
	}

	String run(List<Action> actions) {
		// The label is the toolbar's "page / count" text, read after the looper has run the
		// actions.
		viewer.handleActions(actions);
		idle();
		return viewer.getToolbar().getTvPages().getText().toString();
	}

	/** Taps the middle of the k-th link of the first page, as shown at the top of the viewer. */
	String tap(int k) {
		// Every tap starts from the first page, so each page-changing action is checked from a
		// known start.
		handler.getCurrentLayout().goToPage(1);
		idle();
		float scale = handler.getScale();
		// The link centre in page space is 30 + 60 * column across and 270 - 50 * row up; y is
		// flipped against the 300-high page and scaled. For k = 4 that is 90 across and 220 up, or
		// 80 from the top.
		float x = (30 + k % 3 * 60) * scale, y = (300 - (270 - k / 3 * 50)) * scale;
		long t = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The main looper is run 400 ms ahead so that any handling the viewer posts with a delay
		// after the up event has run before the label is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return viewer.getToolbar().getTvPages().getText().toString();
	}

	@Test
	public void goToAndNamedActionsPageThrough() throws Exception {
		assertEquals("1 / 3", viewer.getToolbar().getTvPages().getText().toString());
		// Link 0 goes to the third page, then its /Next PrevPage steps back to the second. Links 1
		// to 3 are LastPage, FirstPage and NextPage, each taken from the first page.
		assertEquals("2 / 3", tap(0));
		assertEquals("3 / 3", tap(1));
		assertEquals("1 / 3", tap(2));
		assertEquals("2 / 3", tap(3));
	}

	@Test
	public void uriAndLaunchStartAnActivity() throws Exception {
		tap(4);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.org/a"), intent.getData());

		tap(5);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The relative /F is expected to resolve to the folder that holds the test files, which is
		// also the folder of other.
		assertEquals(Uri.fromFile(new File(new File(other).getParentFile(), "notes.txt")), intent.getData());
	}

	@Test
	public void goToRemoteOpensTheOtherFileAtItsPage() throws Exception {
		PDFDocument before = handler.getDocument();
		tap(8);
		// Opening the other file replaces the document asynchronously, so the test waits until a
		// different document is set.
		waitFor(() -> handler.getDocument() != before);
		idle();
		assertEquals(other, ((FilePDFSource) handler.getDocument().getPDFSource()).getPath());
		// The GoToR destination [1 /Fit] names page index 1, which the label shows as the second
		// of three.
		assertEquals("2 / 3", viewer.getToolbar().getTvPages().getText().toString());
	}

	/** The colour at the middle of the first page's view, once drawn in a colour other than blank's white. */
	int middle() {
		PDFPageView view = handler.getCurrentLayout().getPageView(0);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Rendering may lag, so the view is redrawn into the bitmap until its centre is no longer
		// white.
		waitFor(() -> {
			view.draw(new Canvas(bitmap));
			return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) != Color.WHITE;
		});
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void setOcgStateRedrawsWithoutTheLayerAndHideHidesByName() throws Exception {
		assertEquals(Color.BLUE, middle());
		tap(7);
		// Link 7 turns the layer off, leaving the green fill under where the blue square was.
		assertEquals(Color.GREEN, middle());

		// the square on the second page is named box
		AnnotationImpl box = (AnnotationImpl) handler.getDocument().getPage(1).getAnnotations().get(0);
		assertFalse(box.isHidden());
		// Link 6 hides by the name box, which is the /NM of the square on the second page.
		tap(6);
		assertTrue(box.isHidden());
	}

	@Test
	public void layersOfANestedOrderGroupAreListed() throws Exception {
		// the nested group of layer A begins with layer B, not with a label
		PDFDocument doc = RenderSupport.pdfWithCatalog("/OCProperties << /OCGs [5 0 R 6 0 R 7 0 R] /D << /Order [5 0 R [6 0 R 7 0 R]] >> >>",
				"", "", "<< /Type /OCG /Name (A) >>", "<< /Type /OCG /Name (B) >>", "<< /Type /OCG /Name (C) >>");
		LayerManager layers = doc.getLayerManager();
		// The one after A is B, taken from the nested array, so an array that opens with a layer
		// reference is listed as layers rather than read as a label.
		assertEquals(3, layers.getLayerCount());
		assertEquals("B", layers.getLayer(1).getName());
	}

	@Test
	public void createActionDictWritesBackGoToNamedAndUri() throws Exception {
		PdfDictionary pages = (PdfDictionary) handler.getDocument().getCatalog().getEntry("Pages");
		// Only the first action of link 0 is rebuilt, the GoTo without its /Next, so the label
		// reaches 3 / 3 rather than 2 / 3. The steps alternate so that each one changes the label,
		// and the third step shows that the GoTo rebuilt with a null second argument leads to the
		// same page.
		assertEquals("3 / 3", run(actions(ActionDictionaryUtil.createActionDict(link(0).get(0), pages))));
		assertEquals("1 / 3", run(actions(ActionDictionaryUtil.createActionDict(link(2).get(0), null))));
		assertEquals("3 / 3", run(actions(ActionDictionaryUtil.createActionDict(link(0).get(0), null))));

		run(actions(ActionDictionaryUtil.createActionDict(link(4).get(0), null)));
		assertEquals(Uri.parse("https://example.org/a"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void pruningANextArrayDropsTheGoToThePageAndKeepsTheRest() throws Exception {
		PdfArray annots = (PdfArray) handler.getDocument().getPage(0).getPageDict().getEntry("Annots");
		PdfArray next = new PdfArray();
		next.add(((PdfDictionary) annots.get(0)).getEntry("A"));
		next.add(((PdfDictionary) annots.get(2)).getEntry("A"));
		ActionDictionaryUtil.pruneEmptyActions(next, handler.getDocument().getPage(2).getPageDict());
		// the GoTo to the third page gives way to its own Next
		assertEquals(2, next.size());
		// Its /Next takes index 0, ahead of link 2's FirstPage.
		assertEquals("PrevPage", ((PdfDictionary) next.get(0)).getEntry("N").asString());
		assertEquals("FirstPage", ((PdfDictionary) next.get(1)).getEntry("N").asString());
	}
}
