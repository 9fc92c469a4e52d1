package com.solvalio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.*;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.fields.*;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.path.RenderSupport;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.dialogs.*;
import com.solvalio.viewer.layout.ViewHandler;
import com.solvalio.viewer.views.PDFPageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Form fields in the viewer: the AcroForm's fields load with their widgets, which the page shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormsTest {
	QPDFViewerView viewer;
	ViewHandler handler;

	@Before
	public void showViewer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		viewer = new QPDFViewerView(activity);
		viewer.setActivity(activity);
		activity.setContentView(viewer);
		handler = viewer.getViewHandler();
		QPDFViewerViewTest.idle();
	}

	static final String BOX = "/Type /XObject /Subtype /Form /BBox [0 0 20 20]";

	/**
	 * A 300 x 400 page whose form has a text, a check box, a radio group of two, a combo box, a list box and a push
	 * button (objects 7 on); catalogExtra and the extra objects (from 19) go with it.
	 */
	static byte[] form(String catalogExtra, String fieldExtra, String... extra) {
		String[] objects = new String[18 + extra.length];
		objects[0] = "<< /Type /Catalog /Pages 2 0 R /AcroForm 5 0 R " + catalogExtra + " >>";
		objects[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
		objects[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 4 0 R /Annots [7 0 R 8 0 R 10 0 R 11 0 R 12 0 R 13 0 R 14 0 R] >>";
		objects[3] = RenderSupport.stream("", "");
		objects[4] = "<< /Fields [7 0 R 8 0 R 9 0 R 12 0 R 13 0 R 14 0 R] /DA (/Helv 12 Tf 0 g) /DR << /Font << /Helv 6 0 R >> >> " + fieldExtra + " >>";
		objects[5] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";
		String widget = "/Type /Annot /Subtype /Widget /P 3 0 R /F 4 ";
		objects[6] = "<< " + widget + "/FT /Tx /T (name) /V (Hello) /DV (Anon) /DA (/Helv 14 Tf 0 0 1 rg) /Rect [20 340 200 370] >>";
		objects[7] = "<< " + widget + "/FT /Btn /T (agree) /V /Yes /AS /Yes /DV /Off /Rect [20 300 40 320] /AP << /N << /Yes 15 0 R /Off 16 0 R >> >> >>";
		objects[8] = "<< /FT /Btn /Ff 49152 /T (color) /V /Red /DV /Blue /Kids [10 0 R 11 0 R] >>";
		objects[9] = "<< " + widget + "/Parent 9 0 R /AS /Red /Rect [60 300 80 320] /AP << /N << /Red 15 0 R /Off 16 0 R >> >> >>";
		objects[10] = "<< " + widget + "/Parent 9 0 R /AS /Off /Rect [90 300 110 320] /AP << /N << /Blue 17 0 R /Off 16 0 R >> >> >>";
		objects[11] = "<< " + widget + "/FT /Ch /Ff 393216 /T (fruit) /Opt [(Apple) (Pear) [(plum) (Plum)]] /V (Pear) /DV (Apple) /Rect [20 250 140 280] >>";
		objects[12] = "<< " + widget + "/FT /Ch /Ff 2097152 /T (tags) /Opt [(red) (green) (blue)] /V [(red) (blue)] /DV (green) /Rect [160 200 280 280] >>";
		objects[13] = "<< " + widget + "/FT /Btn /Ff 65536 /T (go) /Rect [20 160 100 190] /MK << /CA (Go) >> /AP << /N 18 0 R >> >>";
		objects[14] = RenderSupport.stream(BOX, "0 1 0 rg 0 0 20 20 re f");
		objects[15] = RenderSupport.stream(BOX, "");
		objects[16] = RenderSupport.stream(BOX, "0 0 1 rg 0 0 20 20 re f");
		objects[17] = RenderSupport.stream("/Type /XObject /Subtype /Form /BBox [0 0 80 30]", "1 0 0 rg 0 0 80 30 re f");
		System.arraycopy(extra, 0, objects, 18, extra.length);
		return RenderSupport.buildPdf(objects, "<< /Size " + (objects.length + 1) + " /Root 1 0 R >>");
	}

	void open(byte[] pdf) throws Exception {
		viewer.loadDocument(QPDFViewerViewTest.file(pdf));
		QPDFViewerViewTest.waitFor(() -> handler.getDocument() != null);
		QPDFViewerViewTest.idle();
	}

	/** The page view's drawing once its tiles are rendered. */
	Bitmap drawn() throws Exception {
		PDFPageView view = handler.getCurrentLayout().getPageView(0);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		long end = System.currentTimeMillis() + 3000;
		QPDFViewerViewTest.waitFor(() -> {
			view.draw(new Canvas(bitmap));
			return System.currentTimeMillis() > end;
		});
		try (FileOutputStream out = new FileOutputStream("target/forms.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

	/** The colour at PDF point (x, y) of the page view's drawing. */
	int at(Bitmap bitmap, float x, float y) {
		float scale = bitmap.getWidth() / 300f;
		return bitmap.getPixel(Math.round(x * scale), Math.round((400 - y) * scale));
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
		PDFPageView view = handler.getCurrentLayout().getPageView(0);
		int[] page = new int[2], host = new int[2];
		view.getLocationInWindow(page);
		viewer.getLocationInWindow(host);
		float scale = view.getWidth() / 300f;
		float sx = page[0] - host[0] + x * scale, sy = page[1] - host[1] + (400 - y) * scale;
		long t = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** The dialog the last tap opened, and the views of a kind in it. */
	static <T extends View> List<T> views(Dialog dialog, Class<T> kind) {
		List<T> found = new ArrayList<T>();
		collect(dialog.getWindow().getDecorView(), kind, found);
		return found;
	}

	static <T extends View> void collect(View view, Class<T> kind, List<T> found) {
		if (kind.isInstance(view)) {
			found.add(kind.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), kind, found);
		}
	}

	Dialog dialogOf(Class<?> kind) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(kind.getSimpleName() + " shows", kind.isInstance(dialog) && dialog.isShowing());
		return dialog;
	}

	String ap(FormField field) throws Exception {
		PdfDictionary widget = ((FormWidget) field.getWidgets().get(0)).getDictionary();
		return new String(((PdfStream) ((PdfDictionary) widget.getEntry("AP")).getEntry("N")).getDecodedData());
	}

	@Test
	public void fieldsLoadWithTheirWidgetsAndDraw() throws Exception {
		open(form("", ""));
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
		assertEquals("Blue", ((RadioButtonWidget) annots.get(3)).getOnValue());

		Bitmap page = drawn();
		assertTrue("text", shows(page, 20, 340, 200, 370, Color.BLUE));
		assertEquals("check box on", Color.GREEN, at(page, 30, 310));
		assertEquals("radio on", Color.GREEN, at(page, 70, 310));
		assertEquals("radio off", Color.WHITE, at(page, 100, 310));
		assertTrue("combo", shows(page, 20, 250, 140, 280, Color.BLACK));
		assertTrue("list", shows(page, 160, 200, 280, 280, Color.BLACK));
		assertEquals("push button", Color.RED, at(page, 60, 175));
	}

	@Test
	public void eachFieldKindFillsByTapping() throws Exception {
		open(form("", ""));
		PDFDocument doc = handler.getDocument();
		AcroFormImpl form = doc.getAcroForm();
		PdfDictionary hide = new PdfDictionary();
		hide.put("S", new PdfName("Hide"));
		hide.put("T", new PdfString("name"));
		((BaseFormField) form.getField("go")).getDictionary().put("A", hide);

		tap(100, 355);
		Dialog text = dialogOf(TextFieldDialog.class);
		views(text, EditText.class).get(0).setText("World");
		views(text, Button.class).get(0).performClick();
		QPDFViewerViewTest.idle();
		assertEquals("World", ((BaseFormField) form.getField("name")).getDictionary().getEntry("V").getText());
		assertTrue(ap(form.getField("name")), ap(form.getField("name")).contains("(World) Tj"));

		tap(30, 310);
		assertEquals("check box off", "Off", ((CheckBoxBase) form.getField("agree")).getValue());
		tap(100, 310);
		RadioGroupField radio = (RadioGroupField) form.getField("color");
		assertEquals("Blue", radio.getValue());
		assertEquals("the other button clears", "Off", ((FormWidget) radio.getWidgets().get(0)).getAppearanceState());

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
		assertTrue(ap(form.getField("fruit")).contains("(Quince) Tj"));

		tap(220, 240);
		Dialog list = dialogOf(ListChoiceDialog.class);
		options = views(list, ListView.class).get(0);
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
		QPDFViewerViewTest.waitFor(() -> ((FormWidget) form.getField("name").getWidgets().get(0)).isHidden());

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		doc.save(saved);
		AcroFormImpl reopened = new PDFDocument(new InputStreamPDFSource(new ByteArrayInputStream(saved.toByteArray())), null).getAcroForm();
		assertEquals("World", ((TextFormField) reopened.getField("name")).getValue());
		assertEquals("Off", ((CheckBoxBase) reopened.getField("agree")).getValue());
		assertEquals("Blue", ((RadioGroupField) reopened.getField("color")).getValue());
		assertEquals("Quince", ((ComboBoxField) reopened.getField("fruit")).getValue());
		assertEquals("[green, blue]", ((ListFormField) reopened.getField("tags")).getValues().toString());
	}
}
