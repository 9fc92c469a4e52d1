/*
 * Searches a three-page document from the search toolbar and checks the result in the drawn
 * pixels. state() finds each "apple" itself with GlyphCollector, maps its PDF bounds into the page
 * view's bitmap and reads whether the match is filled as current, outlined, or not drawn. The test
 * types into the bar's field, fires the search editor action, then steps with the bar's next and
 * previous buttons, found by content description. Because the search and the tiles run in the
 * background, checks wait on the main looper through waitFor until the expected highlight appears.
 */
package com.solvalio.viewer;

import static com.solvalio.viewer.ViewerTestSupport.file;
import static com.solvalio.viewer.ViewerTestSupport.idle;
import static com.solvalio.viewer.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.layout.Bounds;
import com.solvalio.android.pdf.layout.GlyphCollector;
import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.viewer.layout.ToolbarController;
import com.solvalio.viewer.views.PDFPageView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Search from the toolbar: the bar, the matches on every page drawn as highlights, next and previous, a word not
 * there, and hiding the bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextSearchTest extends ViewerTestSupport {

	/** Three 200 x 300 pages: "apple" once on the first, not on the second, twice on the third. */
	static byte[] fruitPages() {
		// The third page's second line is moved 100 points down; the tests expect both its
		// matches, the capitalised one included, to be highlighted.
		String[] texts = { "20 250 Td (An apple a day) Tj", "20 250 Td (Nothing here) Tj",
				"20 250 Td (Apple tree) Tj 0 -100 Td (and apple juice) Tj" };
		// Object numbers are index + 1: pages are 3 to 5, contents 6 to 8, the font 9, and /Size
		// 10 counts these plus object 0.
		String[] objects = new String[9];
		objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
		objects[1] = "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 200 300] >>";
		for (int i = 0; i < 3; i++) {
			objects[2 + i] = "<< /Type /Page /Parent 2 0 R /Contents " + (6 + i) + " 0 R /Resources << /Font << /F1 9 0 R >> >> >>";
			objects[5 + i] = RenderSupport.stream("", "BT /F1 12 Tf " + texts[i] + " ET");
		}
		objects[8] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>";
		return RenderSupport.buildPdf(objects, "<< /Size 10 /Root 1 0 R >>");
	}

	/** 2 when the k-th "apple" of a page is drawn as the current match (filled), 1 when outlined, 0 when not drawn. */
	int state(int page, int k) throws Exception {
		PDFPageView view = handler.getCurrentLayout().getPageView(page);
		// The test's own case-insensitive search gives the match box the viewer is expected to
		// highlight.
		TextPosition match = GlyphCollector.search(view.getPage(), Pattern.compile("apple", Pattern.CASE_INSENSITIVE)).get(k);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Pixels per PDF point, since each page is 200 points wide.
		float s = view.getWidth() / 200f;
		Bounds b = match.getBounds();
		int state = 0;
		// The box is widened by 2 pixels on each side, and y is flipped as 300 minus the PDF y; at
		// s = 1.5 a top of 262 maps to (300 - 262) * 1.5 = 57.
		for (int x = (int) (b.getLeft() * s) - 2; x <= b.getRight() * s + 2; x++) {
			for (int y = (int) ((300 - b.getTop()) * s) - 2; y <= (300 - b.getBottom()) * s + 2; y++) {
				int c = bitmap.getPixel(x, y);
				// Any fill pixel returns 2 at once, even after outline pixels were seen; outline
				// pixels alone give 1.
				if (c == Color.rgb(153, 204, 255))
					return 2;
				if (c == Color.rgb(51, 102, 255))
					state = 1;
			}
		}
		return state;
	}

	@Test
	public void findsStepsThroughAndClearsMatches() throws Exception {
		load(file(fruitPages()));

		ToolbarController toolbar = handler.getToolbarController();
		viewer.getToolbar().getIbShowSearch().performClick();
		assertTrue(toolbar.isSearchVisible());
		EditText field = (EditText) toolbar.getSearchToolbar().getChildAt(0);
		field.setText("apple");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Page 1 is current, so its match is the first made current.
		waitFor(() -> stateOf(0, 0) == 2);
		assertEquals(1, state(2, 0));
		assertEquals(1, state(2, 1));

		// Next skips page 2, which has no match, and makes page 3 the current page; getCurrentPage
		// counts from 1.
		button("tsnext").performClick();
		idle();
		assertEquals(2, state(2, 0));
		assertEquals(1, state(0, 0));
		assertEquals(3, handler.getCurrentPage());
		button("tsnext").performClick();
		idle();
		assertEquals(2, state(2, 1));
		// After the last match, Next wraps to page 1; Previous then wraps back to the last.
		button("tsnext").performClick();
		idle();
		assertEquals(2, state(0, 0));
		assertEquals(1, handler.getCurrentPage());
		button("tsprev").performClick();
		idle();
		assertEquals(2, state(2, 1));

		field.setText("banana");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Text not found", ShadowToast.getTextOfLatestToast());
		// A search with no match also removes the earlier highlights.
		assertEquals(0, state(2, 1));

		field.setText("apple");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> stateOf(2, 0) == 2); // from the current page, the third
		// Hiding the bar clears every highlight on all pages.
		viewer.getToolbar().getIbShowSearch().performClick();
		idle();
		assertFalse(toolbar.isSearchVisible());
		assertEquals(0, state(0, 0));
		assertEquals(0, state(2, 0));
	}

	/** The search bar's button that carries this name. */
	View button(String name) {
		ArrayList<View> found = new ArrayList<View>();
		viewer.findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// Exactly one view must carry the name, otherwise the test fails with that name.
		assertEquals(name, 1, found.size());
		return found.get(0);
	}

	int stateOf(int page, int k) {
		// waitFor's BooleanSupplier cannot throw checked exceptions, so they are rethrown as
		// AssertionError.
		try {
			return state(page, k);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
