/*
 * Robolectric tests that open annotation property dialogs on a one-page document and check what
 * they show and write back. openPage builds a viewer before each test. Each test makes an
 * annotation, puts it on the page through comp, and shows a dialog over the component it returns.
 * It then drives the dialog's fields and pickers through the helpers, presses OK, and checks both
 * the annotation and the static defaults of its kind's settings class. Each helper that clicks or
 * shows something idles the main looper afterwards, so the work that step queued runs before the
 * next step.
 */
package com.solvalio.notes.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.android.pdf.annotations.markup.*;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.notes.dialogs.annotprops.*;
import com.solvalio.notes.settings.*;
import com.solvalio.notes.views.UnEditableEditText;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The property dialogs of each kind on an annotation of a page in the viewer: they show its values, take changes
 * through their fields and pickers, and OK writes them into the annotation and its kind's defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationPropsDialogTest {
	/**
	 * Set by openPage before every test and shared by all the helpers: the page and its view hold
	 * every annotation that comp adds.
	 */
	Activity activity;
	PDFPage page;
	PDFPageView pageView;

	@Before
	public void openPage() {
		// The loaded document has four objects: a catalog, a page tree of one 100 x 100 page, that
		// page, and an empty content stream. The trailer's /Size 5 counts object 0 as well.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		QPDFViewerView viewer = new QPDFViewerView(activity);
		viewer.setActivity(activity);
		activity.setContentView(viewer);
		viewer.loadDocument(new ByteArrayInputStream(RenderSupport.buildPdf(new String[] { "<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 100 100] >>", "<< /Type /Page /Parent 2 0 R /Contents 4 0 R >>",
				RenderSupport.stream("", "") }, "<< /Size 5 /Root 1 0 R >>")));
		// loadDocument does not leave the document and page view ready at once. The loop runs the
		// main looper in 50 ms steps until both exist, and fails with "timed out" after 20
		// seconds.
		long end = System.currentTimeMillis() + 20000;
		while (viewer.getViewHandler().getDocument() == null || viewer.getViewHandler().getCurrentLayout().getPageView(0) == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		page = viewer.getViewHandler().getDocument().getPage(0);
		pageView = viewer.getViewHandler().getCurrentLayout().getPageView(0);
	}

	/**
	 * Runs the tasks queued on the main looper, such as a dialog's show or a click's handlers, so
	 * their effects can be checked.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The annotation, put on the page, and its component. */
	AnnotComponent comp(AnnotationImpl annot) throws Exception {
		// Text markup annotations are left as they are. Every other kind gets a 50 x 30 rectangle,
		// from 10 to 60 across and 10 to 40 up, inside the 100 x 100 page.
		if (!(annot instanceof TextMarkupAnnotation)) {
			annot.setRectangle(new RectF(10, 10, 60, 40));
		}
		page.addAnnotation(annot);
		// The dialogs take this component, which ties the annotation to the page view.
		return new LinkComponent(annot, pageView);
	}

	/**
	 * Returns the same dialog with its own type, so a test can call that kind's getters on the
	 * result.
	 */
	static <D extends AnnotationPropsDialog> D show(D dialog) {
		dialog.show();
		idle();
		return dialog;
	}

	static void ok(AnnotationPropsDialog dialog) {
		dialog.getBOk().performClick();
		idle();
		// OK must close the dialog; a dialog still showing fails the test here.
		assertFalse(dialog.isShowing());
	}

	/** Clicks the entry of the dialog shown last with this text or description: a swatch, "None", a font or an ending. */
	static void choose(String name) {
		// The search covers the latest dialog's whole window, matching both text and content
		// descriptions. Only the first match is clicked, and no match throws from get(0).
		ArrayList<View> found = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, name,
				View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		idle();
	}

	/** Opens the colour picker with the button and picks a colour by name. */
	static void pickColor(View button, String name) {
		button.performClick();
		idle();
		choose(name);
	}

	/** A finger's tap on an unEditable field, which opens its picker, and picks the entry. */
	static void tapAndChoose(View field, String name) {
		// A down and an up at the same point, 40 ms apart, inside the field make one tap. The tap
		// opens the picker, which then becomes the latest dialog that choose searches.
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 2, 2, 0));
		idle();
		choose(name);
	}

	/**
	 * Walks the view tree depth first, parent before children, so found holds the fields in layout
	 * order. The line test relies on this: its first field is the start ending and its second the
	 * end ending.
	 */
	static void unEditable(View view, Vector<View> found) {
		if (view instanceof UnEditableEditText) {
			found.add(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			unEditable(((ViewGroup) view).getChildAt(i), found);
		}
	}

	/**
	 * Forces alpha to 0xFF so a colour with transparency can be compared with a Color constant.
	 * For example, 0x7F0000FF becomes 0xFF0000FF, which is Color.BLUE.
	 */
	static int rgb(int color) {
		return color | 0xff000000;
	}

	@Test
	public void shapesShowAndWriteTheirValues() throws Exception {
		SquareAnnotation square = new SquareAnnotation("square");
		square.setColor(Color.RED);
		square.setBorderWidth(2);
		SquarePropsDialog sd = show(new SquarePropsDialog(activity, comp(square), false));
		assertEquals("2", sd.getEtBorderWidth().getText().toString());
		assertEquals("0", sd.getEtTransparency().getText().toString());
		sd.getEtBorderWidth().setText("5");
		// The transparency field holds values to at most 100, so typing 150 reads back as 100
		// before it is set to 50.
		sd.getEtTransparency().setText("150"); // held to 100 %
		assertEquals("100", sd.getEtTransparency().getText().toString());
		sd.getEtTransparency().setText("50");
		pickColor(sd.getBColor(), "Blue");
		pickColor(sd.getBInternalColor(), "Green");
		ok(sd);
		assertEquals(Color.BLUE, rgb(square.getColor()));
		// A 50 % transparency is expected as alpha 127, about half of 255.
		assertEquals(127, Color.alpha(square.getColor()));
		assertEquals(5, square.getBorderWidth(), 0);
		assertTrue(square.hasInternalColor());
		assertEquals(Color.GREEN, square.getInternalColor());
		// The fill must be written back into the annotation's dictionary as the IC array, not only
		// held on the object.
		assertTrue("written again", square.getDictionary().getEntry("IC") instanceof PdfArray);
		assertEquals(5, SquareAnnotSettings.BORDER_WIDTH, 0);
		assertEquals(square.getColor(), SquareAnnotSettings.BORDER_COLOR);
		assertTrue(SquareAnnotSettings.HAS_FILL_COLOR);
		assertEquals(Color.GREEN, SquareAnnotSettings.FILL_COLOR);
		assertEquals(127, SquareAnnotSettings.ALPHA);

		// the same fill picked again is no change: the defaults stay; then no fill
		CircleAnnotation circle = new CircleAnnotation("circle");
		circle.setInternalColor(Color.YELLOW);
		// The settings are static and outlive a test, so the border width is first set to 9, a
		// value the circle dialog would not write. That way the test can see whether its defaults
		// were written.
		CircleAnnotSettings.BORDER_WIDTH = 9;
		AnnotComponent circleComp = comp(circle);
		CirclePropsDialog cd = show(new CirclePropsDialog(activity, circleComp, false));
		pickColor(cd.getBInternalColor(), "Yellow");
		ok(cd);
		// Picking Yellow, the fill the circle already has, counts as no change, so OK leaves the
		// defaults alone.
		assertEquals(9, CircleAnnotSettings.BORDER_WIDTH, 0);
		cd = show(new CirclePropsDialog(activity, circleComp, false));
		pickColor(cd.getBInternalColor(), "None");
		ok(cd);
		assertFalse(circle.hasInternalColor());
		assertFalse(CircleAnnotSettings.HAS_FILL_COLOR);
		// Choosing "None" is a change, so every default is written, the border width included.
		assertEquals(circle.getBorderWidth(), CircleAnnotSettings.BORDER_WIDTH, 0);

		LineAnnot line = new LineAnnot(0);
		LinePropsPane ld = show(new LinePropsPane(activity, comp(line), false));
		Vector<View> endings = new Vector<View>();
		unEditable(((AnnotationPropsDialog) ld).getPropsPane(), endings);
		assertEquals("None", ((UnEditableEditText) endings.get(0)).getText().toString());
		tapAndChoose(endings.get(0), "Open arrow");
		tapAndChoose(endings.get(1), "Closed arrow");
		assertEquals("Closed arrow", ((UnEditableEditText) endings.get(1)).getText().toString());
		ok(ld);
		// An open arrow is expected as style 4 and a closed arrow as style 5, on the annotation
		// and in the defaults alike.
		assertEquals(4, line.getLineStartStyle());
		assertEquals(5, line.getLineEndStyle());
		assertEquals(4, LineAnnotSettings.LINEENDING_START);
		assertEquals(5, LineAnnotSettings.LINEENDING_END);

		// An ink annotation takes a vector of strokes, each a vector of points; here one stroke
		// from (15, 15) to (50, 30).
		InkAnnotation ink = new InkAnnotation("ink", new Vector<Object>(Arrays.asList(new Vector<PointF>(Arrays.asList(new PointF(15, 15), new PointF(50, 30))))));
		ink.setBorderWidth(2);
		InkPropsPane id = show(new InkPropsPane(activity, comp(ink), false));
		assertEquals("2", id.getEtBorderWidth().getText().toString());
		id.getEtBorderWidth().setText("4");
		pickColor(id.getBColor(), "Magenta");
		ok(id);
		assertEquals(4, ink.getBorderWidth(), 0);
		assertEquals(Color.MAGENTA, rgb(ink.getColor()));
		assertEquals(4, InkAnnotSettings.BORDER_WIDTH, 0);
		assertEquals(ink.getColor(), InkAnnotSettings.BORDER_COLOR);
	}

	@Test
	public void textKindsShowAndWriteTheirValues() throws Exception {
		LineAnnotation freeText = new LineAnnotation("free text");
		freeText.setContents("Hello");
		FreeTextPropsDialog fd = show(new FreeTextPropsDialog(activity, comp(freeText), false));
		// A new free text is expected to show size 12 and Helvetica before anything is changed.
		assertEquals("12", fd.getEtTextSize().getText().toString());
		assertEquals("Helvetica", fd.getEtTextFont().getText().toString());
		assertEquals("Hello", fd.getEtContents().getText().toString());
		fd.getEtTextSize().setText("18");
		tapAndChoose(fd.getEtTextFont(), "Courier");
		pickColor(fd.getBTextColor(), "Red");
		fd.getEtContents().setText("Bye");
		ok(fd);
		assertEquals(18, freeText.getFontSize(), 0);
		assertEquals("Courier", freeText.getFont());
		assertEquals(Color.RED, freeText.getTextColor());
		assertEquals("Bye", freeText.getContents());
		assertEquals(18, FreeTextAnnotSettings.FONT_SIZE);
		assertEquals("Courier", FreeTextAnnotSettings.FONT);
		assertEquals(Color.RED, FreeTextAnnotSettings.TEXT_COLOR);

		// an unchanged typewriter text is no change: the defaults stay
		TypewriterAnnotation typed = new TypewriterAnnotation(0);
		typed.setContents("typed");
		// As with the circle, 30 is set first so that an OK with no changes can be seen to leave
		// the default alone.
		TypewriterAnnotSettings.FONT_SIZE = 30;
		AnnotComponent typedComp = comp(typed);
		TypewriterPropsDialog td = show(new TypewriterPropsDialog(activity, typedComp, false));
		assertEquals("typed", td.getEtContents().getText().toString());
		ok(td);
		assertEquals(30, TypewriterAnnotSettings.FONT_SIZE, 0);
		td = show(new TypewriterPropsDialog(activity, typedComp, false));
		td.getEtTextSize().setText("20");
		pickColor(td.getBTextColor(), "Blue");
		td.getEtContents().setText("typed more");
		ok(td);
		assertEquals(20, typed.getFontSize(), 0);
		assertEquals(Color.BLUE, typed.getTextColor());
		assertEquals("typed more", typed.getContents());
		assertEquals(20, TypewriterAnnotSettings.FONT_SIZE, 0);
		assertEquals(Color.BLUE, TypewriterAnnotSettings.TEXT_COLOR);
		// no text left: the typewriter text goes
		td = show(new TypewriterPropsDialog(activity, typedComp, false));
		// OK with empty contents takes the typewriter annotation off the page instead of writing
		// it.
		td.getEtContents().setText("");
		ok(td);
		assertFalse(page.getAnnotations().contains(typed));
	}

	@Test
	public void markupAndNoteShowAndWriteTheirValues() throws Exception {
		Vector<PointF[]> quads = new Vector<PointF[]>();
		quads.add(new PointF[] { new PointF(10, 10), new PointF(60, 10), new PointF(10, 20), new PointF(60, 20) });
		TextMarkupAnnotation highlight = new TextMarkupAnnotation("marked", quads, "Highlight", null);
		MarkupPropsDialog hd = show(new MarkupPropsDialog(activity, comp(highlight), false));
		// The transparency field has no parent here, so it is not part of this highlight dialog's
		// layout.
		assertNull("a highlight's pane is its colour alone", hd.getEtTransparency().getParent());
		pickColor(hd.getBColor(), "Green");
		ok(hd);
		assertEquals(Color.GREEN, rgb(highlight.getColor()));
		assertEquals(highlight.getColor(), HighlightAnnotSettings.COLOR);

		TextMarkupAnnotation underline = new TextMarkupAnnotation("marked", quads, "Underline", null);
		MarkupPropsDialog ud = show(new MarkupPropsDialog(activity, comp(underline), false));
		assertEquals("0", ud.getEtTransparency().getText().toString());
		ud.getEtTransparency().setText("50");
		ok(ud);
		assertEquals(127, Color.alpha(underline.getColor()));
		assertEquals(127, UnderlineAnnotSettings.ALPHA);

		// a note opens on its text
		TextAnnotation note = new TextAnnotation("note", false, "Note");
		// The dialog is made as an empty anonymous subclass, so it has only the behaviour shared
		// by every kind. For a note it is expected to open on tab 1, its text.
		AnnotationPropsDialog nd = show(new AnnotationPropsDialog(activity, comp(note), false) {
		});
		// (Robolectric's TabHost only records the current tab; it shows no pane)
		assertEquals(1, nd.getTabs().getCurrentTab());
		assertEquals("note", nd.getEtContents().getText().toString());
		nd.getEtContents().setText("changed");
		ok(nd);
		assertEquals("changed", note.getContents());
	}

	@Test
	public void aClearedTextSizeKeepsTheSize() throws Exception {
		LineAnnotation freeText = new LineAnnotation("free text");
		TypewriterAnnotation typed = new TypewriterAnnotation(0);
		for (LineAnnotation text : Arrays.asList(freeText, typed)) {
			text.setContents("text");
			text.setFontSize(14);
			// TypewriterPropsDialog is used through a FreeTextPropsDialog variable, so one loop
			// checks both kinds. An empty size field must leave the annotation's size of 14
			// unchanged.
			FreeTextPropsDialog dialog = show(text == typed ? new TypewriterPropsDialog(activity, comp(text), false) : new FreeTextPropsDialog(activity, comp(text), false));
			dialog.getEtTextSize().setText("");
			ok(dialog);
			assertEquals(14, text.getFontSize(), 0);
		}
	}
}
