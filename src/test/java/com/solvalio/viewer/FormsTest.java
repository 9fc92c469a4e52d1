/*
 * Robolectric tests that check how the viewer loads, draws, edits, scripts, resets, submits,
 * exports and imports PDF form fields. Builders such as form, scripted, calc, sized and who
 * assemble small one-page PDFs in memory with RenderSupport, and each test loads one through the
 * support class's load and file. A test then taps at PDF points, which tap converts to window
 * pixels, and looks for the opened dialog with dialogOf and views. It then checks field values,
 * appearance streams read by ap, or pixels of the drawn page. The handler and viewer come from the
 * support class, so a document must be loaded before tap, drawn or handleActions is used.
 */
package com.solvalio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.actions.ActionDictionaryUtil;
import com.solvalio.android.pdf.annotations.markup.*;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.fields.*;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.viewer.dialogs.*;
import com.solvalio.viewer.views.PDFPageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Form fields in the viewer: the AcroForm's fields load with their widgets, which the page shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormsTest extends ViewerTestSupport {
	/**
	 * Form XObject header with a 20 by 20 box, the size of the check box and radio widgets, so a
	 * filled appearance covers the whole widget.
	 */
	static final String BOX = "/Type /XObject /Subtype /Form /BBox [0 0 20 20]";

	/**
	 * A 300 x 400 page whose form has a text, a check box, a radio group of two, a combo box, a list box and a push
	 * button (objects 7 on); catalogExtra and the extra objects (from 19) go with it.
	 */
	static byte[] form(String catalogExtra, String fieldExtra, String... extra) {
		// Index i holds object i + 1, so objects[6] is object 7; the 18 fixed objects come first
		// and each extra string becomes object 19, 20 and so on.
		String[] objects = new String[18 + extra.length];
		objects[0] = "<< /Type /Catalog /Pages 2 0 R /AcroForm 5 0 R " + catalogExtra + " >>";
		objects[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
		// Annots lists the seven widgets 7, 8, 10, 11, 12, 13 and 14. The radio parent 9 has no
		// widget of its own, so it appears in /Fields below but not here.
		objects[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 4 0 R /Annots [7 0 R 8 0 R 10 0 R 11 0 R 12 0 R 13 0 R 14 0 R] >>";
		objects[3] = RenderSupport.stream("", "");
		// fieldExtra is appended inside the AcroForm dictionary, which lets tests add /Q, /DA or
		// /XFA entries.
		objects[4] = "<< /Fields [7 0 R 8 0 R 9 0 R 12 0 R 13 0 R 14 0 R] /DA (/Helv 12 Tf 0 g) /DR << /Font << /Helv 6 0 R >> >> " + fieldExtra + " >>";
		objects[5] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";
		String widget = "/Type /Annot /Subtype /Widget /P 3 0 R /F 4 ";
		// The 0 0 1 rg colour in this /DA is what fieldsLoadWithTheirWidgetsAndDraw looks for as
		// bluish text.
		objects[6] = "<< " + widget + "/FT /Tx /T (name) /V (Hello) /DV (Anon) /DA (/Helv 14 Tf 0 0 1 rg) /Rect [20 340 200 370] >>";
		objects[7] = "<< " + widget + "/FT /Btn /T (agree) /V /Yes /AS /Yes /DV /Off /Rect [20 300 40 320] /AP << /N << /Yes 15 0 R /Off 16 0 R >> >> >>";
		// Ff 49152 is 32768 + 16384, the Radio and NoToggleToOff flags of the PDF field flags.
		objects[8] = "<< /FT /Btn /Ff 49152 /T (color) /V /Red /DV /Blue /Kids [10 0 R 11 0 R] >>";
		objects[9] = "<< " + widget + "/Parent 9 0 R /AS /Red /Rect [60 300 80 320] /AP << /N << /Red 15 0 R /Off 16 0 R >> >> >>";
		objects[10] = "<< " + widget + "/Parent 9 0 R /AS /Off /Rect [90 300 110 320] /AP << /N << /Blue 17 0 R /Off 16 0 R >> >> >>";
		// Ff 393216 is 131072 + 262144, the Combo and Edit flags, so the combo also accepts typed
		// values. The third option pairs the export value plum with the shown text Plum.
		objects[11] = "<< " + widget + "/FT /Ch /Ff 393216 /T (fruit) /Opt [(Apple) (Pear) [(plum) (Plum)]] /V (Pear) /DV (Apple) /Rect [20 250 140 280] >>";
		// Ff 2097152 is the MultiSelect flag, which lets /V hold the array of two choices.
		objects[12] = "<< " + widget + "/FT /Ch /Ff 2097152 /T (tags) /Opt [(red) (green) (blue)] /V [(red) (blue)] /DV (green) /Rect [160 200 280 280] >>";
		// Ff 65536 is the Pushbutton flag; its normal appearance is object 18, an 80 by 30 red
		// fill that matches the widget rectangle.
		objects[13] = "<< " + widget + "/FT /Btn /Ff 65536 /T (go) /Rect [20 160 100 190] /MK << /CA (Go) >> /AP << /N 18 0 R >> >>";
		// Objects 15 to 18 are the appearances: green for the On states, empty for Off, blue for
		// the second radio button, and red for the push button.
		objects[14] = RenderSupport.stream(BOX, "0 1 0 rg 0 0 20 20 re f");
		objects[15] = RenderSupport.stream(BOX, "");
		objects[16] = RenderSupport.stream(BOX, "0 0 1 rg 0 0 20 20 re f");
		objects[17] = RenderSupport.stream("/Type /XObject /Subtype /Form /BBox [0 0 80 30]", "1 0 0 rg 0 0 80 30 re f");
		System.arraycopy(extra, 0, objects, 18, extra.length);
		// /Size is one more than the highest object number, since objects are numbered from 1.
		return RenderSupport.buildPdf(objects, "<< /Size " + (objects.length + 1) + " /Root 1 0 R >>");
	}

	/**
	 * Escapes parentheses so the script sits in a balanced PDF literal string. For example, f(1)
	 * becomes f\(1\).
	 */
	static String js(String script) {
		return "<< /S /JavaScript /JS (" + script.replace("(", "\\(").replace(")", "\\)") + ") >>";
	}

	/**
	 * A form with scripts: price (format and keystroke as a number), qty (validated from 0 to 10), total (their
	 * product, calculated), who (focus and blur scripts), go (a mouse-up script), log and when (a date and time); the
	 * document's open script greets.
	 */
	static byte[] scripted() {
		// Object 13 is the document-level script named init in the /Names JavaScript tree; it is
		// the Welcome alert that fieldScriptsRunOnTheirEvents answers first. /CO makes total,
		// object 9, a calculated field.
		String widget = "/Type /Annot /Subtype /Widget /P 3 0 R /F 4 /FT /Tx ";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R /AcroForm 5 0 R /Names << /JavaScript << /Names [(init) 13 0 R] >> >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 4 0 R /Annots [7 0 R 8 0 R 9 0 R 10 0 R 11 0 R 12 0 R 14 0 R] >>",
				RenderSupport.stream("", ""),
				"<< /Fields [7 0 R 8 0 R 9 0 R 10 0 R 11 0 R 12 0 R 14 0 R] /DA (/Helv 12 Tf 0 g) /DR << /Font << /Helv 6 0 R >> >> /CO [9 0 R] >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< " + widget + "/T (price) /V (5) /Rect [20 340 140 370] /AA << /F " + js("AFNumber_Format(2, 0, 0, 0, \"$\", true);") + " /K "
						+ js("AFNumber_Keystroke(2, 0, 0, 0, \"$\", true);") + " >> >>",
				"<< " + widget + "/T (qty) /V (3) /Rect [160 340 280 370] /AA << /V " + js("AFRange_Validate(true, 0, true, 10);") + " >> >>",
				"<< " + widget + "/T (total) /Rect [20 290 140 320] /AA << /C " + js("AFSimple_Calculate(\"PRD\", new Array(\"price\", \"qty\"));") + " >> >>",
				"<< " + widget + "/T (who) /Rect [160 290 280 320] /AA << /Fo " + js("this.getField(\"log\").value = \"focus\";") + " /Bl "
						+ js("this.getField(\"log\").value = \"blur\";") + " >> >>",
				"<< /Type /Annot /Subtype /Widget /P 3 0 R /F 4 /FT /Btn /Ff 65536 /T (go) /Rect [20 240 140 270] /AA << /U "
						+ js("this.getField(\"who\").value = \"up\";") + " >> >>",
				"<< " + widget + "/T (log) /Rect [160 240 280 270] >>", js("app.alert(\"Welcome\");"),
				"<< " + widget + "/T (when) /Rect [20 190 140 220] /AA << /K " + js("AFDate_KeystrokeEx(\"mm/dd/yyyy HH:MM\");") + " >> >>" };
		// Fourteen objects, so /Size is 15.
		return RenderSupport.buildPdf(objects, "<< /Size 15 /Root 1 0 R >>");
	}

	/**
	 * Fields a and b, sum (a + b) and twice (sum * 2 + 1) calculated in that order, and cost, shown in pounds; a and
	 * cost have actions.
	 */
	static byte[] calc() {
		// /CO lists sum (object 9) before twice (object 10), the order
		// eachCalculationSeesTheValuesCalculatedBeforeIt depends on.
		String widget = "/Type /Annot /Subtype /Widget /P 3 0 R /F 4 /FT /Tx ";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R /AcroForm 5 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 4 0 R /Annots [7 0 R 8 0 R 9 0 R 10 0 R 11 0 R] >>",
				RenderSupport.stream("", ""),
				"<< /Fields [7 0 R 8 0 R 9 0 R 10 0 R 11 0 R] /DA (/Helv 12 Tf 0 g) /DR << /Font << /Helv 6 0 R >> >> /CO [9 0 R 10 0 R] >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< " + widget + "/T (a) /V (1) /Rect [20 340 140 370] /AA << /V " + js("AFRange_Validate(true, 0, true, 100);") + " >> >>",
				"<< " + widget + "/T (b) /V (5) /Rect [160 340 280 370] >>",
				"<< " + widget + "/T (sum) /Rect [20 290 140 320] /AA << /C " + js("AFSimple_Calculate(\"SUM\", new Array(\"a\", \"b\"));") + " >> >>",
				"<< " + widget + "/T (twice) /Rect [160 290 280 320] /AA << /C " + js("event.value = this.getField(\"sum\").value * 2 + 1;") + " >> >>",
				"<< " + widget + "/T (cost) /V (2500.75) /Rect [20 240 140 270] /AA << /F " + js("AFNumber_Format(2, 0, 0, 0, \"\u00a3\", true);") + " >> >>" };
		// The eleven objects make /Size 12.
		return RenderSupport.buildPdf(objects, "<< /Size 12 /Root 1 0 R >>");
	}

	/** The alert a script shows: its message checked, then OK. */
	static void answerAlert(String message) {
		// Waits until an alert is actually showing. It asserts that the message contains the text,
		// presses the positive button and idles the looper. It then resets the shadow so the next
		// call cannot find this alert again.
		ViewerTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString(), shadowOf(alert).getMessage().toString().contains(message));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ViewerTestSupport.idle();
		ShadowAlertDialog.reset();
	}

	/** Whether a pixel of the PDF rectangle is mostly this colour's channel (a bluish text, say). */
	boolean shows(Bitmap bitmap, float x0, float y0, float x1, float y1, int color) {
		for (float x = x0; x < x1; x += 0.5f) {
			for (float y = y0; y < y1; y += 0.5f) {
				int c = at(bitmap, x, y);
				if (Math.abs(Color.red(c) - Color.red(color)) < 90 && Math.abs(Color.green(c) - Color.green(color)) < 90
						&& Math.abs(Color.blue(c) - Color.blue(color)) < 90 && c != Color.WHITE) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps the page at PDF point (x, y) and lets the tap be confirmed. */
	void tap(float x, float y) {
		// Converts a PDF point to viewer coordinates. The scale is the page view width over the
		// 300-point page width, and y is flipped because PDF y grows upward on the 400-point page.
		// For example, with a 600-pixel view the point (100, 355) lands 200 px right and 90 px
		// down from the page view's corner.
		PDFPageView view = handler.getCurrentLayout().getPageView(0);
		int[] page = new int[2], host = new int[2];
		view.getLocationInWindow(page);
		viewer.getLocationInWindow(host);
		float scale = view.getWidth() / 300f;
		float sx = page[0] - host[0] + x * scale, sy = page[1] - host[1] + (400 - y) * scale;
		// Down and up share a down time and are 50 ms apart at the same spot. The 400 ms idle then
		// lets any delayed tap handling run before the test looks for dialogs.
		long t = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** The dialog the last tap opened, and the views of a kind in it. */
	static <T extends View> List<T> views(Dialog dialog, Class<T> kind) {
		// Walks the dialog's whole view tree, so get(0) is the first matching view in depth-first
		// order.
		List<T> found = new ArrayList<T>();
		collect(dialog.getWindow().getDecorView(), kind, found);
		return found;
	}

	/**
	 * Collects depth-first, parents before children; the loop condition stops at once for views
	 * that are not ViewGroups.
	 */
	static <T extends View> void collect(View view, Class<T> kind, List<T> found) {
		if (kind.isInstance(view)) {
			found.add(kind.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), kind, found);
		}
	}

	Dialog dialogOf(Class<?> kind) {
		// Looks only at the latest dialog, so a dialog opened earlier and still showing does not
		// satisfy a check for a new one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(kind.getSimpleName() + " shows", kind.isInstance(dialog) && dialog.isShowing());
		return dialog;
	}

	/**
	 * Returns the first widget's normal appearance stream, decoded as ISO-8859-1 so each byte
	 * becomes one char. This lets tests search for operators such as (World) Tj. Any failure, such
	 * as a missing /AP or a wrong cast, becomes an AssertionError.
	 */
	static String ap(FormField field) {
		try {
			PdfDictionary widget = ((FormWidget) field.getWidgets().get(0)).getDictionary();
			return new String(((PdfStream) ((PdfDictionary) widget.getEntry("AP")).getEntry("N")).getDecodedBytes(), "ISO-8859-1");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void fieldsLoadWithTheirWidgetsAndDraw() throws Exception {
		// Fields come out in /Fields order, annotations in /Annots order; the parallel names,
		// kinds and widgets arrays below depend on this.
		load(file(form("", "")));
		AcroFormImpl form = handler.getDocument().getAcroForm();
		Vector<FormField> fields = form.getFieldList();
		String[] names = { "name", "agree", "color", "fruit", "tags", "go" };
		Class<?>[] kinds = { TextFormField.class, CheckBoxBase.class, RadioGroupField.class, ComboBoxField.class, ListFormField.class, ColoredField.class };
		assertEquals(names.length, fields.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], fields.get(i).getFullFieldName());
			assertEquals(kinds[i], fields.get(i).getClass());
		}
		assertEquals("Hello", ((TextFormField) form.getField("name")).getValue());
		assertEquals("Yes", ((CheckBoxBase) form.getField("agree")).getValue());
		assertEquals("Red", ((RadioGroupField) form.getField("color")).getValue());
		// The combo's third option maps export value plum to display text Plum.
		assertEquals("Plum", ((ComboBoxField) form.getField("fruit")).getDisplayValue("plum"));
		assertEquals("[red, blue]", ((ListFormField) form.getField("tags")).getValues().toString());

		Vector<Annotation> annots = handler.getDocument().getPage(0).getAnnotations();
		Class<?>[] widgets = { TextFieldWidget.class, CheckBoxWidget.class, RadioButtonWidget.class, RadioButtonWidget.class, ComboBoxWidget.class,
				ListBoxAnnotation.class, ImagePushButton.class };
		assertEquals(widgets.length, annots.size());
		for (int i = 0; i < widgets.length; i++) {
			assertEquals(widgets[i], annots.get(i).getClass());
			assertNotNull(((FormWidget) annots.get(i)).getField());
		}
		assertEquals("Yes", ((CheckBoxWidget) annots.get(1)).getOnValue());
		// The second radio widget's On state is Blue, taken from its /AP keys other than Off.
		assertEquals("Blue", ((RadioButtonWidget) annots.get(3)).getOnValue());

		Bitmap page = drawn();
		assertTrue("text", shows(page, 20, 340, 200, 370, Color.BLUE));
		// Pixel checks follow the appearance streams. The checked box and the Red radio use the
		// green stream, and the Off radio uses the empty one. The push button's red fill covers
		// (60, 175) inside [20 160 100 190].
		assertEquals("check box on", Color.GREEN, at(page, 30, 310));
		assertEquals("radio on", Color.GREEN, at(page, 70, 310));
		assertEquals("radio off", Color.WHITE, at(page, 100, 310));
		assertTrue("combo", shows(page, 20, 250, 140, 280, Color.BLACK));
		assertTrue("list", shows(page, 160, 200, 280, 280, Color.BLACK));
		assertEquals("push button", Color.RED, at(page, 60, 175));
	}

	@Test
	public void eachFieldKindFillsByTapping() throws Exception {
		load(file(form("", "")));
		PDFDocument doc = handler.getDocument();
		AcroFormImpl form = doc.getAcroForm();
		PdfDictionary hide = new PdfDictionary();
		hide.put("S", new PdfName("Hide"));
		hide.put("T", new PdfString("name"));
		((BaseFormField) form.getField("go")).getDictionary().put("A", hide);

		// The go button's /A was just replaced by a Hide action naming name, so the last tap below
		// should hide the text field. Each tap point lies inside the widget's /Rect; (100, 355)
		// falls in [20 340 200 370].
		tap(100, 355);
		Dialog text = dialogOf(TextFieldDialog.class);
		views(text, EditText.class).get(0).setText("World");
		views(text, Button.class).get(0).performClick();
		ViewerTestSupport.waitFor(() -> ap(form.getField("name")).contains("(World) Tj"));
		assertEquals("World", ((BaseFormField) form.getField("name")).getDictionary().getEntry("V").getText());

		// Tapping the checked box turns it from Yes to Off. Tapping the second radio button
		// selects Blue and sets the first button's appearance state to Off.
		tap(30, 310);
		assertEquals("check box off", "Off", ((CheckBoxBase) form.getField("agree")).getValue());
		tap(100, 310);
		RadioGroupField radio = (RadioGroupField) form.getField("color");
		assertEquals("Blue", radio.getValue());
		assertEquals("the other button clears", "Off", ((FormWidget) radio.getWidgets().get(0)).getAppearanceState());

		// First a list pick sets fruit to Apple. Then, because the combo is editable, text typed
		// into its EditText is stored as is.
		tap(80, 265);
		Dialog combo = dialogOf(ComboDialog.class);
		ListView options = views(combo, ListView.class).get(0);
		shadowOf(options).performItemClick(0);
		assertEquals("Apple", ((ComboBoxField) form.getField("fruit")).getValue());
		tap(80, 265);
		combo = dialogOf(ComboDialog.class);
		views(combo, EditText.class).get(0).setText("Quince");
		views(combo, Button.class).get(0).performClick();
		assertEquals("an editable combo takes its own value", "Quince", ((BaseFormField) form.getField("fruit")).getDictionary().getEntry("V").getText());
		ViewerTestSupport.waitFor(() -> ap(form.getField("fruit")).contains("(Quince) Tj"));

		tap(220, 240);
		Dialog list = dialogOf(ListChoiceDialog.class);
		options = views(list, ListView.class).get(0);
		// tags starts as red and blue, at positions 0 and 2. Unchecking 0 and checking 1 leaves
		// green and blue.
		options.setItemChecked(0, false);
		options.setItemChecked(1, true);
		views(list, Button.class).get(0).performClick();
		assertEquals("[green, blue]", ((ListFormField) form.getField("tags")).getValues().toString());

		Bitmap page = drawn();
		assertTrue("new text drawn", shows(page, 20, 340, 200, 370, Color.BLUE));
		assertEquals("check box drawn off", Color.WHITE, at(page, 30, 310));
		assertEquals("radio drawn on", Color.BLUE, at(page, 100, 310));
		assertEquals("radio drawn off", Color.WHITE, at(page, 70, 310));

		tap(60, 175);
		ViewerTestSupport.waitFor(() -> ((FormWidget) form.getField("name").getWidgets().get(0)).isHidden());

		// Saves to memory and parses the bytes as a new document, to prove the edits were written
		// into the file and not only held in memory.
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		doc.save(saved);
		AcroFormImpl reopened = new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(saved.toByteArray())), null).getAcroForm();
		assertEquals("World", ((TextFormField) reopened.getField("name")).getValue());
		assertEquals("Off", ((CheckBoxBase) reopened.getField("agree")).getValue());
		assertEquals("Blue", ((RadioGroupField) reopened.getField("color")).getValue());
		assertEquals("Quince", ((ComboBoxField) reopened.getField("fruit")).getValue());
		assertEquals("[green, blue]", ((ListFormField) reopened.getField("tags")).getValues().toString());
	}

	List<Action> actions(String dict) throws Exception {
		// Wraps the action dictionary as object 3, the /OpenAction of a page-less catalog. It is
		// collected into Action objects using the loaded document's destinations and layer
		// manager, so viewer.handleActions runs it against the loaded form.
		PDFDocument doc = new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(
				RenderSupport.buildPdf(new String[] { "<< /Type /Catalog /Pages 2 0 R /OpenAction 3 0 R >>", "<< /Type /Pages /Kids [] /Count 0 >>", dict },
						"<< /Size 4 /Root 1 0 R >>"))), null);
		Vector<Action> actions = new Vector<Action>();
		ActionDictionaryUtil.collectActions((PdfDictionary) doc.getCatalog().getEntry("OpenAction"), actions, handler.getDocument().getDestinations(),
				handler.getDocument().getLayerManager());
		return actions;
	}

	static byte[] digest(byte[]... parts) throws Exception {
		// MD5 over the parts in order, as one digest.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (byte[] part : parts) {
			md5.update(part);
		}
		return md5.digest();
	}

	static byte[] rc4(byte[] key, byte[] data) throws Exception {
		// RC4 is symmetric, so the same call also decrypts.
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return rc4.doFinal(data);
	}

	static String hex(byte[] b) {
		// Treats the bytes as an unsigned number and zero-pads to two digits per byte, which keeps
		// leading zero bytes. For example, {0x00, 0x0f} gives 000f.
		return String.format("%0" + 2 * b.length + "x", new BigInteger(1, b));
	}

	@Test
	public void aDocumentThatForbidsFillingWarnsAndOpensNoEditor() throws Exception {
		// RC4 40 bits (V 1, R 2), owner password "owner", no user password, /P without bit 6 (fill in fields)
		byte[] pad = new BigInteger("28bf4e5e4e758a4164004e56fffa01082e2e00b6d0683e802f0ca9fe6453697a", 16).toByteArray();
		// The owner password is the five bytes of owner followed by the first 27 bytes of pad, 32
		// bytes in all. O is pad encrypted with the first 5 bytes of that MD5, the 40-bit key.
		byte[] owner = Arrays.copyOf("owner".getBytes(), 32);
		System.arraycopy(pad, 0, owner, 5, 27);
		byte[] o = rc4(Arrays.copyOf(digest(owner), 5), pad);
		// -36 clears the bits worth 1, 2 and 32 and sets all others; 32 is bit 6, the
		// fill-in-fields permission.
		int p = -36;
		byte[] id = digest("forms".getBytes());
		// The file key is the first 5 bytes of MD5 over pad, O, P as four little-endian bytes (-36
		// gives 0xDC 0xFF 0xFF 0xFF) and the first ID. For revision 2, U is pad encrypted with
		// that key, so the empty user password opens the file.
		byte[] u = rc4(Arrays.copyOf(digest(pad, o, new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) }, id), 5), pad);
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R /AcroForm 5 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 4 0 R /Annots [6 0 R] >>", RenderSupport.stream("", ""),
				"<< /Fields [6 0 R] >>", "<< /Type /Annot /Subtype /Widget /P 3 0 R /F 4 /FT /Tx /Rect [20 340 200 370] >>",
				"<< /Filter /Standard /V 1 /R 2 /Length 40 /O <" + hex(o) + "> /U <" + hex(u) + "> /P " + p + " >>" };
		load(file(RenderSupport.buildPdf(objects, "<< /Size 8 /Root 1 0 R /Encrypt 7 0 R /ID [<" + hex(id) + "> <" + hex(id) + ">] >>")));
		assertTrue(!handler.getDocument().getPermissions().isFillFormFieldsAllowed());
		tap(100, 355);
		// With filling forbidden, a tap on the text field shows the nofieldmodification toast
		// instead of the editor.
		assertEquals(ResourceStrings.getString("nofieldmodification"), ShadowToast.getTextOfLatestToast());
		assertTrue("no editor", !(ShadowDialog.getLatestDialog() instanceof TextFieldDialog));
	}

	@Test
	public void resetFormSetsFieldsBackToTheirDefaults() throws Exception {
		load(file(form("", "")));
		AcroFormImpl form = handler.getDocument().getAcroForm();
		TextFormField name = (TextFormField) form.getField("name");
		CheckBoxBase agree = (CheckBoxBase) form.getField("agree");
		RadioGroupField color = (RadioGroupField) form.getField("color");
		ComboBoxField fruit = (ComboBoxField) form.getField("fruit");
		ListFormField tags = (ListFormField) form.getField("tags");

		// Resets only the fields named: name goes back to /DV Anon and agree to /DV Off. color is
		// not named and keeps Red.
		viewer.handleActions(actions("<< /S /ResetForm /Fields [(name) (agree)] >>"));
		ViewerTestSupport.waitFor(() -> "Anon".equals(name.getValue()));
		assertEquals("Off", agree.getValue());
		assertEquals("Off", ((FormWidget) agree.getWidgets().get(0)).getAppearanceState());
		assertEquals("a field not named keeps its value", "Red", color.getValue());

		// Flags 1 is the include/exclude bit, so every field except name is reset. color goes to
		// Blue, fruit to Apple and tags to its /DV green.
		viewer.handleActions(actions("<< /S /ResetForm /Fields [(name)] /Flags 1 >>"));
		assertEquals("all but the fields named", "Blue", color.getValue());
		assertEquals("Off", ((FormWidget) color.getWidgets().get(0)).getAppearanceState());
		assertEquals("Blue", ((FormWidget) color.getWidgets().get(1)).getAppearanceState());
		assertEquals("Apple", fruit.getValue());
		assertEquals("[green]", tags.getValues().toString());
		assertEquals("Apple", ((BaseFormField) fruit).getDictionary().getEntry("V").getText());

		fruit.setValue("Pear");
		name.setValue("Bob");
		ViewerTestSupport.waitFor(() -> "Bob".equals(name.getValue()));
		// A ResetForm with no /Fields resets every field.
		viewer.handleActions(actions("<< /S /ResetForm >>"));
		ViewerTestSupport.waitFor(() -> "Anon".equals(name.getValue()));
		assertEquals("Apple", fruit.getValue());
	}

	@Test
	public void submitFormSendsTheFieldsAsFdfXfdfAndHtmlFormData() throws Exception {
		load(file(form("", "")));
		final List<String> received = new Vector<String>();
		// Port 0 picks a free local port. Each request is recorded as its Content-Type, a newline,
		// then the body read as ISO-8859-1.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/submit", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			received.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(body, "ISO-8859-1"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "(http://127.0.0.1:" + server.getAddress().getPort() + "/submit)";
			// Cancel on the consent dialog sends nothing
			viewer.handleActions(actions("<< /S /SubmitForm /F " + url + " >>"));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(ask).getMessage().toString().contains("http://127.0.0.1:" + server.getAddress().getPort() + "/submit"));
			ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// The sleep gives a send that should not happen time to arrive before the empty check.
			Thread.sleep(500);
			ViewerTestSupport.idle();
			assertTrue(received.isEmpty());
			viewer.handleActions(actions("<< /S /SubmitForm /F " + url + " >>"));
			answerAlert("/submit");
			ViewerTestSupport.waitFor(() -> received.size() == 1);
			// Flags 32 requests XFDF, and /F is given here as a URL file specification instead of
			// a plain string.
			viewer.handleActions(actions("<< /S /SubmitForm /F << /FS /URL /F " + url + " >> /Flags 32 >>"));
			answerAlert("/submit");
			ViewerTestSupport.waitFor(() -> received.size() == 2);
			// Flags 4 requests HTML form encoding for only name and tags; the multi-select tags
			// sends one pair per chosen value.
			viewer.handleActions(actions("<< /S /SubmitForm /F " + url + " /Flags 4 /Fields [(name) (tags)] >>"));
			answerAlert("/submit");
			ViewerTestSupport.waitFor(() -> received.size() == 3);
		} finally {
			server.stop(0);
		}
		String fdf = received.get(0);
		// Default flags give FDF with the current values: Hello, the Yes check box and Pear.
		assertTrue(fdf, fdf.startsWith("application/vnd.fdf\n%FDF-1.2") && fdf.contains("/T (name)") && fdf.contains("/V (Hello)")
				&& fdf.contains("/T (agree)") && fdf.contains("/V /Yes") && fdf.contains("/V (Pear)"));
		String xfdf = received.get(1);
		assertTrue(xfdf, xfdf.startsWith("application/vnd.adobe.xfdf\n") && xfdf.contains("<field name=\"name\">") && xfdf.contains("<value>Hello</value>")
				&& xfdf.contains("<value>Red</value>") && xfdf.contains("<value>blue</value>"));
		assertEquals("application/x-www-form-urlencoded\nname=Hello&tags=red&tags=blue", received.get(2));
	}

	@Test
	public void valuesExportAsFdfXfdfAndXdpAndImportIntoAFreshForm() throws Exception {
		String template = RenderSupport.stream("", "<template><subform name=\"form1\"><field name=\"name\"/></subform></template>");
		String datasets = RenderSupport.stream("", "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data><form1>"
				+ "<name>Hello</name><agree>Yes</agree><color>Red</color><fruit>Pear</fruit><tags>red</tags></form1></xfa:data></xfa:datasets>");
		// The XFA template and datasets become objects 19 and 20 through the extra arguments.
		byte[] pdf = form("", "/XFA [(template) 19 0 R (datasets) 20 0 R]", template, datasets);
		load(file(pdf));
		AcroFormImpl form = handler.getDocument().getAcroForm();
		((TextFormField) form.getField("name")).setValue("World");
		// setValue on the text field is waited for before the other fields are set, since the
		// value shows up only after a delay.
		ViewerTestSupport.waitFor(() -> "World".equals(((TextFormField) form.getField("name")).getValue()));
		((CheckBoxBase) form.getField("agree")).setValue("Off");
		((RadioGroupField) form.getField("color")).setValue("Blue");
		((ComboBoxField) form.getField("fruit")).setValue("Apple");
		((ListFormField) form.getField("tags")).setValue("green");

		ByteArrayOutputStream fdf = new ByteArrayOutputStream(), xfdf = new ByteArrayOutputStream(), xdp = new ByteArrayOutputStream();
		form.exportAsFDF(fdf, null, true);
		form.exportAsXFDF(xfdf, null, true);
		form.exportAsXDP(xdp, null, true);
		// Each export is imported into a fresh parse of the unmodified PDF. The fresh form must
		// start at Hello so that a World afterwards proves the import.
		for (ByteArrayOutputStream exported : Arrays.asList(fdf, xfdf, xdp)) {
			AcroFormImpl fresh = new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(pdf)), null).getAcroForm();
			assertEquals("Hello", ((TextFormField) fresh.getField("name")).getValue());
			ByteArrayInputStream in = new ByteArrayInputStream(exported.toByteArray());
			if (exported == fdf) {
				fresh.importFDF(in);
			} else if (exported == xfdf) {
				fresh.importXFDF(in);
			} else {
				fresh.importXDP(in);
			}
			String what = new String(exported.toByteArray(), "ISO-8859-1");
			assertEquals(what, "World", ((TextFormField) fresh.getField("name")).getValue());
			assertEquals(what, "Off", ((CheckBoxBase) fresh.getField("agree")).getValue());
			assertEquals(what, "Blue", ((RadioGroupField) fresh.getField("color")).getValue());
			assertEquals(what, "Apple", ((ComboBoxField) fresh.getField("fruit")).getValue());
			assertEquals(what, "[green]", ((ListFormField) fresh.getField("tags")).getValues().toString());
		}

		// an XFDF file that declares a document type is refused
		String declared = new String(xfdf.toByteArray(), "UTF-8").replace("<xfdf", "<!DOCTYPE xfdf><xfdf");
		// Importing XFDF that declares a DOCTYPE must throw PDFException; any other outcome fails.
		try {
			form.importXFDF(new ByteArrayInputStream(declared.getBytes("UTF-8")));
			fail(declared);
		} catch (PDFException e) {
		}
	}

	@Test
	public void fieldScriptsRunOnTheirEvents() throws Exception {
		load(file(scripted()));
		// The document-level init script alerts Welcome on load, and it must be answered before
		// the page can be tapped.
		answerAlert("Welcome");
		AcroFormImpl form = handler.getDocument().getAcroForm();
		FormField price = form.getField("price"), qty = form.getField("qty"), total = form.getField("total"), log = form.getField("log");
		drawn();
		assertTrue("format: " + ap(price), ap(price).contains("($5.00) Tj"));

		tap(80, 355);
		Dialog dialog = dialogOf(TextFieldDialog.class);
		EditText edit = views(dialog, EditText.class).get(0);
		// The number keystroke script refuses the letter, so the text goes back to 5. Setting 7
		// then recalculates total as 7 × 3 = 21 and reformats price as $7.00.
		edit.getText().append("a");
		ViewerTestSupport.waitFor(() -> edit.getText().toString().equals("5"));
		edit.setText("7");
		views(dialog, Button.class).get(0).performClick();
		ViewerTestSupport.waitFor(() -> "21".equals(((TextFormField) total).getValue()));
		assertTrue(ap(price), ap(price).contains("($7.00) Tj"));

		tap(220, 355);
		dialog = dialogOf(TextFieldDialog.class);
		// 20 fails the range 0 to 10, so an alert shows and qty keeps 3.
		views(dialog, EditText.class).get(0).setText("20");
		views(dialog, Button.class).get(0).performClick();
		answerAlert("less than or equal to 10");
		assertEquals("refused", "3", ((TextFormField) qty).getValue());

		// Tapping who runs its focus script. Tapping go then blurs who and runs go's mouse-up
		// script, which writes up into who.
		tap(220, 305);
		ViewerTestSupport.waitFor(() -> "focus".equals(((TextFormField) log).getValue()));
		ShadowDialog.getLatestDialog().dismiss();
		tap(80, 255);
		ViewerTestSupport.waitFor(() -> "blur".equals(((TextFormField) log).getValue()) && "up".equals(((TextFormField) form.getField("who")).getValue()));

		tap(80, 205);
		Dialog picker = dialogOf(DateTimePickerDialog.class);
		// DatePicker months start at 0, so 2 is March; the expected field text is 3/4/2025 9:30.
		// The last button in the dialog is pressed as the confirming one.
		views(picker, DatePicker.class).get(0).updateDate(2025, 2, 4);
		views(picker, TimePicker.class).get(0).setHour(9);
		views(picker, TimePicker.class).get(0).setMinute(30);
		views(picker, Button.class).get(views(picker, Button.class).size() - 1).performClick();
		ViewerTestSupport.waitFor(() -> "3/4/2025 9:30".equals(((TextFormField) form.getField("when")).getValue()));

		viewer.handleActions(Arrays.asList((Action) new JSAction("this.getField(\"log\").value = \"action\";")));
		ViewerTestSupport.waitFor(() -> "action".equals(((TextFormField) log).getValue()));
	}

	@Test
	public void aComboStoresTheExportValueOfItsChoice() throws Exception {
		load(file(form("", "")));
		ComboBoxField fruit = (ComboBoxField) handler.getDocument().getAcroForm().getField("fruit");
		tap(80, 265);
		Dialog combo = dialogOf(ComboDialog.class);
		// performItemClick(2) picks Plum. /V stores the export value plum while the appearance
		// shows Plum, and reopening the dialog checks position 2.
		assertEquals("Enter a custom value...", views(combo, EditText.class).get(0).getHint().toString());
		shadowOf(views(combo, ListView.class).get(0)).performItemClick(2);
		assertEquals("plum", fruit.getDictionary().getEntry("V").getText());
		ViewerTestSupport.waitFor(() -> ap(fruit).contains("(Plum) Tj"));
		tap(80, 265);
		assertEquals("the current value is checked", 2, views(dialogOf(ComboDialog.class), ListView.class).get(0).getCheckedItemPosition());
	}

	@Test
	public void aCurrencySignIsWrittenAsOneCode() throws Exception {
		load(file(calc()));
		drawn();
		FormField cost = handler.getDocument().getAcroForm().getField("cost");
		ViewerTestSupport.waitFor(() -> ap(cost).contains("Tj"));
		assertTrue(ap(cost), ap(cost).contains("(\u00a32,500.75) Tj"));
	}

	@Test
	public void eachCalculationSeesTheValuesCalculatedBeforeIt() throws Exception {
		load(file(calc()));
		AcroFormImpl form = handler.getDocument().getAcroForm();
		// Setting a to 12 with b at 5 gives sum 17, and twice then reads that new sum: 17 × 2 + 1
		// = 35.
		tap(80, 355);
		Dialog dialog = dialogOf(TextFieldDialog.class);
		views(dialog, EditText.class).get(0).setText("12");
		views(dialog, Button.class).get(0).performClick();
		ViewerTestSupport.waitFor(() -> "17".equals(((TextFormField) form.getField("sum")).getValue())
				&& "35".equals(((TextFormField) form.getField("twice")).getValue()));
	}

	@Test
	public void fdfImportGoesOnPastAFieldWithActions() throws Exception {
		load(file(calc()));
		AcroFormImpl form = handler.getDocument().getAcroForm();
		// a has a validate action and b has none; b getting 9 shows the import did not stop after
		// a.
		form.importFDF(new ByteArrayInputStream(("%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [<< /T (a) /V (7) >> << /T (b) /V (9) >>] >> >>\nendobj\n"
				+ "trailer\n<< /Root 1 0 R >>\n%%EOF\n").getBytes("ISO-8859-1")));
		ViewerTestSupport.waitFor(() -> "7".equals(((TextFormField) form.getField("a")).getValue()));
		assertEquals("9", ((TextFormField) form.getField("b")).getValue());
	}

	@Test
	public void comboAndListShowTheirValuesAsSoonAsTheyAreSet() throws Exception {
		load(file(form("", "")));
		Bitmap page = drawn();
		// The combo has no /AP, so its value must be drawn from a generated appearance; after a
		// reset its value and the list's must still be drawn.
		assertTrue("a combo without /AP shows its value", shows(page, 20, 250, 120, 280, Color.BLACK));
		viewer.handleActions(actions("<< /S /ResetForm >>"));
		page = drawn();
		assertTrue("combo after reset", shows(page, 20, 250, 120, 280, Color.BLACK));
		assertTrue("list after reset", shows(page, 160, 200, 280, 280, Color.BLACK));
	}

	@Test
	public void listOptionsSitInTheirBands() throws Exception {
		load(file(form("", "")));
		Bitmap page = drawn();
		// "blue", chosen third, is written in white from the lower half of its band, y 245.7 to 256.8
		boolean written = false;
		for (float x = 162; x < 200; x += 0.5f) {
			for (float y = 247.5f; y < 251; y += 0.5f) {
				// Looks for any light pixel, with red over 150, in the band where the existing
				// comment places the white text.
				written |= Color.red(at(page, x, y)) > 150;
			}
		}
		assertTrue(written);
	}

	@Test
	public void aMergedFormSavesTheImportedFields() throws Exception {
		PDFDocument doc = new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(form("", ""))), null);
		AcroFormImpl imported = new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(form("", ""))), null).getAcroForm();
		doc.getAcroForm().mergeFields(imported, doc, new PageContext(), doc.getDestinations(), new Hashtable());
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		doc.save(saved);
		// The merged form is saved and reloaded; the six original fields plus six imported make
		// 12.
		assertEquals(12, new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(saved.toByteArray())), null).getAcroForm().getFieldList().size());
	}

	@Test
	public void choiceValuesWithParenthesesAndBackslashesGoThroughFdf() throws Exception {
		load(file(form("", "")));
		AcroFormImpl form = handler.getDocument().getAcroForm();
		((ComboBoxField) form.getField("fruit")).setValue("Pear :-)");
		((ListFormField) form.getField("tags")).setValue("C:\\");
		ByteArrayOutputStream fdf = new ByteArrayOutputStream();
		form.exportAsFDF(fdf, null, true);
		AcroFormImpl fresh = new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(form("", ""))), null).getAcroForm();
		fresh.importFDF(new ByteArrayInputStream(fdf.toByteArray()));
		assertEquals("Pear :-)", ((ComboBoxField) fresh.getField("fruit")).getValue());
		assertEquals("[C:\\]", ((ListFormField) fresh.getField("tags")).getValues().toString());
	}

	/** A radio group size with options Small and Large, Large chosen, and a text field note whose validation is slow for "first". */
	static byte[] sized() {
		// The radio appearance states /0 and /1 are indexes into /Opt, so /V /1 means Large. The
		// note validation busy-waits 300 ms only when the value is first.
		String widget = "<< /Type /Annot /Subtype /Widget /P 3 0 R /F 4 ";
		String slow = js("if (event.value == 'first') { var t = new Date().getTime(); while (new Date().getTime() - t < 300); }");
		return RenderSupport.buildPdf(new String[] { "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 7 0 R] >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Annots [5 0 R 6 0 R 7 0 R] >>",
				"<< /FT /Btn /Ff 49152 /T (size) /Opt [(Small) (Large)] /V /1 /Kids [5 0 R 6 0 R] >>", widget + "/Parent 4 0 R /AS /Off /Rect [20 300 40 320] >>",
				widget + "/Parent 4 0 R /AS /1 /Rect [60 300 80 320] >>", widget + "/FT /Tx /T (note) /Rect [20 240 140 270] /AA << /V " + slow + " >> >>" },
				"<< /Size 8 /Root 1 0 R >>");
	}

	@Test
	public void aRadioGroupWithOptionsKeepsItsChoiceThroughARecalculationAndSubmitsItsOption() throws Exception {
		load(file(sized()));
		((RadioGroupField) handler.getDocument().getAcroForm().getField("size")).recalculate();
		final List<String> received = new Vector<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/submit", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			viewer.handleActions(actions("<< /S /SubmitForm /F (http://127.0.0.1:" + server.getAddress().getPort() + "/submit) /Flags 4 /Fields [(size)] >>"));
			answerAlert("/submit");
			ViewerTestSupport.waitFor(() -> received.size() == 1);
		} finally {
			server.stop(0);
		}
		assertEquals("size=Large", received.get(0));
	}

	@Test
	public void twoQuickEditsOfAScriptedFieldLeaveTheLaterValue() throws Exception {
		load(file(sized()));
		TextFormField note = (TextFormField) handler.getDocument().getAcroForm().getField("note");
		// The first value's validation runs for 300 ms. The 600 ms sleep lets it finish, and both
		// the field and /V must still hold the later value.
		note.setValue("first");
		note.setValue("second");
		ViewerTestSupport.waitFor(() -> "second".equals(note.getValue()));
		Thread.sleep(600);
		assertEquals("second", note.getValue());
		assertEquals("second", note.getDictionary().getEntry("V").getText());
	}

	/** Runs a script that writes the expression's value into the field name; written() waits for it. */
	void write(String expression) {
		// The script sets field name, whose initial value is Hello; written() waits for any other
		// value, so an expression that yields Hello would wait forever.
		viewer.handleActions(Arrays.asList((Action) new JSAction("this.getField(\"name\").value = " + expression + ";")));
	}

	String written() {
		TextFormField name = (TextFormField) handler.getDocument().getAcroForm().getField("name");
		ViewerTestSupport.waitFor(() -> !"Hello".equals(name.getValue()));
		return name.getValue();
	}

	@Test
	public void printfFillsTheWidthAroundTheSignAndTruncatesIntegers() throws Exception {
		load(file(form("", "")));
		// Expected widths and signs: %05d on -42 pads after the sign as -0042, %d on 3.7 truncates
		// to 3, and %07.2f on -3.5 gives -003.50.
		write("[util.printf(\"%5d\", 42), util.printf(\"%05d\", -42), util.printf(\"%+d\", 7), util.printf(\"%d\", 3.7),"
				+ " util.printf(\"%6.1f\", 2.5), util.printf(\"%07.2f\", -3.5)].join(\"|\")");
		assertEquals("   42|-0042|+7|3|   2.5|-003.50", written());
	}

	@Test
	public void colorEqualTellsGraysApart() throws Exception {
		load(file(form("", "")));
		// Black and white differ, while gray equals the gray array with level 0.5.
		write("color.equal(color.black, color.white) + \" \" + color.equal(color.gray, [\"G\", 0.5])");
		assertEquals("false true", written());
	}

	@Test
	public void aListWithNothingChosenReadsAsEmpty() throws Exception {
		load(file(form("", "")));
		((ListFormField) handler.getDocument().getAcroForm().getField("tags")).setValues(new Vector<String>());
		write("\"[\" + this.getField(\"tags\").value + this.getField(\"tags\").valueAsString + \"]\"");
		assertEquals("[]", written());
	}

	@Test
	public void anAlertTakesItsTypeFromAnObjectWithoutAnIcon() throws Exception {
		load(file(form("", "")));
		// nType 2 gives a yes/no alert, and pressing the positive button returns 4.
		write("app.alert({cMsg: \"Sure?\", nType: 2})");
		answerAlert("Sure?");
		assertEquals("Yes answers 4", "4", written());
	}

	@Test
	public void datesWithoutSeparatorsReadTheirDigitsAndDatesThatDoNotExistAreRefused() throws Exception {
		load(file(form("", "")));
		// 20250304 reads digit by digit as 2025-03-04. February 30 and month 13 give null.
		write("util.printd(\"yyyy/mm/dd\", parseDate(\"20250304\", \"yyyymmdd\")) + \" \" + parseDate(\"02/30/2025\", \"mm/dd/yyyy\") + \" \""
				+ " + parseDate(\"13/01/2025\", \"mm/dd/yyyy\")");
		assertEquals("2025/03/04 null null", written());
	}

	@Test
	public void aValueThatCannotBeSetFailsTheScript() throws Exception {
		// RC4 40 bits, owner password "owner", no user password, /P without bit 6: filling is forbidden
		byte[] pad = new BigInteger("28bf4e5e4e758a4164004e56fffa01082e2e00b6d0683e802f0ca9fe6453697a", 16).toByteArray();
		byte[] owner = Arrays.copyOf("owner".getBytes(), 32);
		System.arraycopy(pad, 0, owner, 5, 27);
		// The key, O, U and ID are built exactly as in
		// aDocumentThatForbidsFillingWarnsAndOpensNoEditor, with P given directly as its four
		// little-endian bytes.
		byte[] o = rc4(Arrays.copyOf(digest(owner), 5), pad), id = digest("forms".getBytes()), p = { (byte) -36, -1, -1, -1 };
		// The field name x is encrypted for object 6. The object key is MD5 of the file key plus 6
		// 0 0 (the object number) and 0 0 (the generation), cut to 5 + 5 = 10 bytes.
		byte[] key = Arrays.copyOf(digest(pad, o, p, id), 5), u = rc4(key, pad), name = rc4(Arrays.copyOf(digest(key, new byte[] { 6, 0, 0, 0, 0 }), 10), "x".getBytes());
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R /AcroForm 5 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 4 0 R /Annots [6 0 R] >>", RenderSupport.stream("", ""),
				"<< /Fields [6 0 R] >>", "<< /Type /Annot /Subtype /Widget /P 3 0 R /F 4 /FT /Tx /T <" + hex(name) + "> /Rect [20 340 200 370] >>",
				"<< /Filter /Standard /V 1 /R 2 /Length 40 /O <" + hex(o) + "> /U <" + hex(u) + "> /P -36 >>" };
		load(file(RenderSupport.buildPdf(objects, "<< /Size 8 /Root 1 0 R /Encrypt 7 0 R /ID [<" + hex(id) + "> <" + hex(id) + ">] >>")));
		// The setter must throw because filling is forbidden, so the catch branch alerts refused;
		// an alert of set would fail the check.
		viewer.handleActions(Arrays.asList((Action) new JSAction("try { this.getField(\"x\").value = \"a\"; app.alert(\"set\"); } catch (e) { app.alert(\"refused\"); }")));
		answerAlert("refused");
	}

	@Test
	public void aFieldListNamesAFieldByItsDictionaryAndAButtonWithAnAppearanceMissesNoImage() throws Exception {
		load(file(form("", "")));
		AcroFormImpl form = handler.getDocument().getAcroForm();
		PdfArray names = new PdfArray();
		names.add(((BaseFormField) form.getField("tags")).getDictionary());
		// A /Fields entry may be the field dictionary itself instead of its name; it must select
		// just tags.
		assertEquals(Arrays.asList(form.getField("tags")), ActionDictionaryUtil.filterFields(false, names, form.getFieldList()));
		// go has an /AP normal stream, so its push button does not report a missing image.
		assertFalse(((ImagePushButton) form.getField("go").getWidgets().get(0)).isImageMissing());
	}

	@Test
	public void aRightAlignedComboEndsItsTextAtItsRightEdge() throws Exception {
		// /Q 2 right-aligns text. The number before the first Td is the x offset, which must pass
		// 60 in the 120-point-wide combo.
		load(file(form("", "/Q 2")));
		FormField fruit = handler.getDocument().getAcroForm().getField("fruit");
		drawn();
		ViewerTestSupport.waitFor(() -> ap(fruit).contains("Tj"));
		String[] td = ap(fruit).split(" Td")[0].split("\\s+");
		assertTrue(ap(fruit), Float.parseFloat(td[td.length - 2]) > 60);
	}

	@Test
	public void anAutoSizedComboWithoutFontOperatorOrTurnedGetsAPositiveSize() throws Exception {
		// /DA (0 g) has no font operator, so the generated appearance text must add a Tf before 0
		// g.
		load(file(form("", "/DA (0 g)")));
		ComboBoxWidget combo = (ComboBoxWidget) handler.getDocument().getPage(0).getAnnotations().get(4);
		assertTrue(combo.getAppearanceText(), combo.getAppearanceText().contains(" Tf 0 g"));
		// Turned by 180 degrees, fitting the font must still give a size above zero.
		combo.setRotation(180);
		combo.fitFontSize();
		assertTrue(combo.getFont().getFontSize() > 0);
	}

	/** A page with the text fields who, whose actions are aa, and log. */
	static byte[] who(String aa) {
		// Objects: who is 6, log is 7 and the Helvetica font is 8, so /Size is 9.
		String widget = "/Type /Annot /Subtype /Widget /P 3 0 R /F 4 /FT /Tx ";
		return RenderSupport.buildPdf(new String[] { "<< /Type /Catalog /Pages 2 0 R /AcroForm 5 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 4 0 R /Annots [6 0 R 7 0 R] >>", RenderSupport.stream("", ""),
				"<< /Fields [6 0 R 7 0 R] /DA (/Helv 12 Tf 0 g) /DR << /Font << /Helv 8 0 R >> >> >>",
				"<< " + widget + "/T (who) /Rect [20 340 140 370] /AA << " + aa + " >> >>", "<< " + widget + "/T (log) /Rect [160 340 280 370] >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" }, "<< /Size 9 /Root 1 0 R >>");
	}

	@Test
	public void keysTypedQuicklyAreEachCheckedWhereTheyWent() throws Exception {
		// The keystroke script upper-cases each inserted change. Two quick appends must each be
		// checked where they were typed, giving AB.
		load(file(who("/K " + js("event.change = event.change.toUpperCase();"))));
		tap(80, 355);
		EditText edit = views(dialogOf(TextFieldDialog.class), EditText.class).get(0);
		edit.getText().append("a");
		edit.getText().append("b");
		ViewerTestSupport.waitFor(() -> edit.getText().toString().equals("AB"));
	}

	@Test
	public void touchingTheSameFieldAgainDoesNotBlurIt() throws Exception {
		load(file(who("/Bl " + js("this.getField(\"log\").value = \"blur\";"))));
		TextFormField log = (TextFormField) handler.getDocument().getAcroForm().getField("log");
		// Two taps on the same field, each dismissing its editor, must not run who's blur script.
		// A tap at (80, 200), where no widget lies, then blurs it.
		for (int i = 0; i < 2; i++) {
			tap(80, 355);
			ViewerTestSupport.idle();
			dialogOf(TextFieldDialog.class).dismiss();
		}
		Thread.sleep(1000);
		ViewerTestSupport.idle();
		assertTrue(log.getValue(), !"blur".equals(log.getValue()));
		tap(80, 200);
		ViewerTestSupport.waitFor(() -> "blur".equals(log.getValue()));
	}
}
