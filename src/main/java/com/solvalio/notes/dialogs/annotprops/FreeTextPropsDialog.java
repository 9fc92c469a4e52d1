/*
 * Edits a free-text annotation: initProps copies border width and colour, fill colour,
 * transparency, text colour, size, font and contents into the dialog's widgets and into init*
 * fields. The user changes them through colour pickers, number fields and a font picker that opens
 * on a tap of the font field. updateAnnot then writes back only the values that differ from the
 * init* copies and reports whether anything changed. updateAnnotDefaults copies the annotation's
 * stored values into FreeTextAnnotSettings when save-as-default is on. A newly added annotation
 * opens on the text tab with the soft keyboard shown.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.android.pdf.annotations.markup.BaseAnnotation;
import com.solvalio.android.pdf.annotations.markup.ContentsAnnotation;
import com.solvalio.android.pdf.annotations.markup.LineAnnotation;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.notes.dialogs.signature.ColorPickerDialog;
import com.solvalio.notes.dialogs.signature.FontPickerDialog;
import com.solvalio.notes.settings.FreeTextAnnotSettings;
import com.solvalio.notes.views.FormattedEditText;
import com.solvalio.notes.views.UnEditableEditText;
import com.solvalio.notes.views.widgets.ColorButton;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

@SuppressWarnings("deprecation")
public class FreeTextPropsDialog extends ShapePropsDialog implements OnCancelListener, OnClickListener, OnTouchListener, OnGestureListener {

	public FreeTextPropsDialog(Activity aActivity, AnnotComponent aAnnotComp, boolean aJustAdded) {
		super(aActivity, aAnnotComp, aJustAdded);

		// The static list is rebuilt on every construction and handed to FontPickerDialog; its
		// entries are the same display names that initProps maps the annotation's font names to.
		fontNames = new Vector<String>();
		fontNames.add("Courier");
		fontNames.add("Helvetica");
		fontNames.add("Times New Roman");

		// The detector reports back to this dialog; onTouch feeds it the font field's touch events
		// so that onSingleTapUp can open the font picker.
		m_GestureScanner = new GestureDetector(this);

		// if annotation was just added, bring the user to the text tab to update
		if (mJustAdded) {
			// Posting defers the tab switch and focus until after the constructor returns, when
			// the dialog's views are in place; showSoftInput is called after requestFocus because
			// the keyboard is shown for the focused field.
			getEtContents().post(new Runnable() {

				@Override
				public void run() {
					getTabs().setCurrentTab(1);
					getEtContents().requestFocus();
					InputMethodManager lInputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					lInputManager.showSoftInput(getEtContents(), 0, null);
				}
			});
		}

		// if the dialog is cancelled, and the annotation was just added, delete it
		setOnCancelListener(this);
	}

	private static Vector<String> fontNames;

	protected ColorButton bTextColor;

	protected String initTextFont;
	protected EditText etTextFont, etTextSize;

	/**
	 * mNewTextColor holds the pending text colour, set by the colour picker or setNewTextColor;
	 * updateAnnot compares it with initTextColor.
	 */
	protected int initTextColor, initTextSize, mNewTextColor;

	protected GestureDetector m_GestureScanner;

	int extraWidth;

	/**
	 * When true, updateAnnot resizes the annotation to fit its text and relays out the component
	 * after applying the edits.
	 */
	private boolean growOnClose;

	private ViewGroup propsContainer;

	@Override
	public Button getBOk() {
		// For a just-added annotation the OK button is built here once, labelled with the "add"
		// string, with this dialog as its click listener; onClick passes its clicks on to the
		// superclass. Later calls find bOk set and use the superclass getter.
		if (mJustAdded && bOk == null) {
			bOk = new Button(getContext());
			bOk.setText(ResourceStrings.getString("add"));
			bOk.setOnClickListener(this);
		} else {
			return super.getBOk();
		}

		return bOk;
	}

	public Button getBTextColor() {
		if (bTextColor == null) {
			bTextColor = new ColorButton(getContext());
			bTextColor.setOnClickListener(this);
		}

		return bTextColor;
	}

	public EditText getEtTextFont() {
		if (etTextFont == null) {
			// The font field cannot be typed into and shows no cursor; its touches go to the
			// gesture detector, and initProps replaces the placeholder text.
			etTextFont = new UnEditableEditText(getContext());
			etTextFont.setCursorVisible(false);
			etTextFont.setSingleLine(true);
			etTextFont.setText("Times");
			etTextFont.setEllipsize(TruncateAt.END);
			etTextFont.setOnTouchListener(this);
		}

		return etTextFont;
	}

	public EditText getEtTextSize() {
		if (etTextSize == null) {
			etTextSize = new FormattedEditText(getContext(), 1, 128);
		}

		return etTextSize;
	}

	@Override
	protected int getMinWidth() {
		return ViewerUtils.dpToPixels(210, getContext());
	}

	@Override
	protected ViewGroup getPropsPane() {
		// The pane is built once and cached in vgPropsPane; later calls return the same view tree.
		if (vgPropsPane == null) {
			vgPropsPane = new LinearLayout(getContext());
			((LinearLayout) vgPropsPane).setOrientation(LinearLayout.VERTICAL);

			int lMaxIconWidth = ViewerUtils.dpToPixels(ViewerUtils.maxIconDp, getContext());
			int lMaxIconHeight = ViewerUtils.dpToPixels(ViewerUtils.minIconDp, getContext());
			int lPadding = ViewerUtils.dpToPixels(5, getContext());

			TextView lTvBorder = new TextView(getContext());
			TextView lTvFill = new TextView(getContext());
			TextView lTvText = new TextView(getContext());

			lTvBorder.setTextColor(Color.LTGRAY);
			lTvFill.setTextColor(Color.LTGRAY);
			lTvText.setTextColor(Color.LTGRAY);

			lTvBorder.setText(ResourceStrings.getString("border"));
			lTvFill.setText(ResourceStrings.getString("fill"));
			lTvText.setText(ResourceStrings.getString("text"));

			lTvBorder.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lTvFill.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lTvText.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The first label column is as wide as the widest of the three labels plus padding, so
			// the colour buttons line up; e.g. at 2 px per dp, widths 60, 48 and 52 give 60 + 10 =
			// 70 px.
			int lLargestLabelWidth = Math.max(Math.max(lTvBorder.getMeasuredWidth(), lTvFill.getMeasuredWidth()), lTvText.getMeasuredWidth()) + lPadding;

			lTvBorder.setLayoutParams(new LayoutParams(lLargestLabelWidth, LayoutParams.WRAP_CONTENT));
			lTvFill.setLayoutParams(new LayoutParams(lLargestLabelWidth, LayoutParams.WRAP_CONTENT));
			lTvText.setLayoutParams(new LayoutParams(lLargestLabelWidth, LayoutParams.WRAP_CONTENT));

			TextView lTvWidth = new TextView(getContext());
			TextView lTvTransparency = new TextView(getContext());
			TextView lTvSize = new TextView(getContext());

			lTvWidth.setTextColor(Color.LTGRAY);
			lTvTransparency.setTextColor(Color.LTGRAY);
			lTvSize.setTextColor(Color.LTGRAY);

			lTvWidth.setText(ResourceStrings.getString("width"));
			lTvTransparency.setText(ResourceStrings.getString("transparencypercent"));
			lTvSize.setText(ResourceStrings.getString("size"));

			lTvWidth.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lTvTransparency.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lTvSize.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Despite its name this also takes the maximum, so the width, transparency and size
			// fields line up in a second column.
			int lSmallestLabelWidth = Math.max(Math.max(lTvWidth.getMeasuredWidth(), lTvTransparency.getMeasuredWidth()), lTvSize.getMeasuredWidth()) + lPadding;

			lTvWidth.setLayoutParams(new LayoutParams(lSmallestLabelWidth, LayoutParams.WRAP_CONTENT));
			lTvTransparency.setLayoutParams(new LayoutParams(lSmallestLabelWidth, LayoutParams.WRAP_CONTENT));
			lTvSize.setLayoutParams(new LayoutParams(lSmallestLabelWidth, LayoutParams.WRAP_CONTENT));

			// All three colour buttons share one size, maxIconDp wide by minIconDp high.
			getBColor().setLayoutParams(new LinearLayout.LayoutParams(lMaxIconWidth, lMaxIconHeight));
			getBInternalColor().setLayoutParams(new LinearLayout.LayoutParams(lMaxIconWidth, lMaxIconHeight));
			getBTextColor().setLayoutParams(new LinearLayout.LayoutParams(lMaxIconWidth, lMaxIconHeight));

			((LinearLayout.LayoutParams) getBColor().getLayoutParams()).rightMargin = lPadding / 2;
			((LinearLayout.LayoutParams) getBInternalColor().getLayoutParams()).rightMargin = lPadding / 2;
			((LinearLayout.LayoutParams) getBTextColor().getLayoutParams()).rightMargin = lPadding / 2;

			getEtBorderWidth().setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewerUtils.dpToPixels(70, getContext()), LayoutParams.WRAP_CONTENT)));
			getEtTextSize().setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewerUtils.dpToPixels(70, getContext()), LayoutParams.WRAP_CONTENT)));
			getEtTransparency().setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewerUtils.dpToPixels(70, getContext()), LayoutParams.WRAP_CONTENT)));

			// setup the first panel for border color and width
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Only the first row gets a top margin; each row below is separated by its bottom
			// margin.
			llParams.leftMargin = mTabPadding;
			llParams.topMargin = mTabPadding;
			llParams.rightMargin = mTabPadding;
			llParams.bottomMargin = lPadding;

			LinearLayout llAppearance = new LinearLayout(getContext());
			llAppearance.setLayoutParams(llParams);

			llAppearance.addView(lTvBorder);
			llAppearance.addView(getBColor());

			llAppearance.addView(lTvWidth);
			llAppearance.addView(getEtBorderWidth());

			vgPropsPane.addView(llAppearance);

			// setup the second panel for fill and transparency
			llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llParams.leftMargin = mTabPadding;
			llParams.rightMargin = mTabPadding;
			llParams.bottomMargin = lPadding;

			llAppearance = new LinearLayout(getContext());
			llAppearance.setLayoutParams(llParams);

			llAppearance.addView(lTvFill);
			llAppearance.addView(getBInternalColor());

			llAppearance.addView(lTvTransparency);
			llAppearance.addView(getEtTransparency());

			vgPropsPane.addView(llAppearance);

			// setup the third panel for text and size
			llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llParams.leftMargin = mTabPadding;
			llParams.rightMargin = mTabPadding;
			llParams.bottomMargin = lPadding;

			llAppearance = new LinearLayout(getContext());
			llAppearance.setLayoutParams(llParams);

			llAppearance.addView(lTvText);
			llAppearance.addView(getBTextColor());

			llAppearance.addView(lTvSize);
			llAppearance.addView(getEtTextSize());

			vgPropsPane.addView(llAppearance);

			// setup the fourth panel for font
			TextView lTvFont = new TextView(getContext());
			lTvFont.setTextColor(Color.LTGRAY);
			lTvFont.setText(ResourceStrings.getString("font"));

			lTvFont.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams) lTvFont.getLayoutParams()).rightMargin = lPadding * 3;

			getEtTextFont().setLayoutParams(new LayoutParams(ViewerUtils.dpToPixels(110, getContext()), LayoutParams.WRAP_CONTENT));

			LinearLayout llFonts = new LinearLayout(getContext());
			llFonts.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams) llFonts.getLayoutParams()).gravity = Gravity.RIGHT;
			llFonts.addView(lTvFont);
			llFonts.addView(getEtTextFont());

			vgPropsPane.addView(llFonts);

		}
		return vgPropsPane;
	}

	// initialize the readings from the actual annotation
	@Override
	protected void initProps() {
		initBorderWidth = (int) m_Annot.getBorderWidth();
		getEtBorderWidth().setText(String.valueOf(initBorderWidth));

		// initProps needs m_Annot to be both a LineAnnotation and a ContentsAnnotation; the font
		// size is cut to an int, so 11.7 shows as 11.
		initTextSize = (int) ((LineAnnotation) m_Annot).getFontSize();
		getEtTextSize().setText(String.valueOf(initTextSize));

		initContents = ((ContentsAnnotation) m_Annot).getContents();

		mNewColor = initColor = ((LineAnnotation) m_Annot).getBorderColor();
		getBColor().setColor(initColor);

		mNewTextColor = initTextColor = ((LineAnnotation) m_Annot).getTextColor();
		((ColorButton) getBTextColor()).setColor(initTextColor);

		initHasInternalColor = ((LineAnnotation) m_Annot).hasFillColor();
		if (initHasInternalColor) {
			int c = ((BaseAnnotation) m_Annot).getColor();
			// The fill colour is stored without its alpha, which is edited separately as
			// transparency.
			mNewInternalColor = initInternalColor = Color.rgb(Color.red(c), Color.green(c), Color.blue(c));
			((ColorButton) getBInternalColor()).setColor(initInternalColor);
		} else {
			// Null marks "no fill"; updateAnnot reads a null mNewInternalColor as a request to
			// remove the fill.
			initInternalColor = mNewInternalColor = null;
			((ColorButton) getBInternalColor()).setNoColor();
		}

		// Alpha is turned into a transparency percentage: alpha 255 gives 0, alpha 128 gives 100 -
		// 50.196 = 49.804, which truncates to 49.
		initTransparency = (int) (100.0F - Color.alpha(m_Annot.getColor()) / 2.55F);
		getEtTransparency().setText(String.valueOf(initTransparency));

		String lFont = ((LineAnnotation) m_Annot).getFontName();
		// Stored font names are mapped to the picker's display names; any name other than
		// "courier" or "times-roman" shows as Helvetica.
		if (lFont.equals("courier")) {
			initTextFont = "Courier";
		} else if (lFont.equals("times-roman")) {
			initTextFont = "Times New Roman";
		} else {
			initTextFont = "Helvetica";
		}

		getEtTextFont().setText(initTextFont);
	}

	@Override
	public void onClick(View v) {
		// The text colour is only staged here: the picker's dismiss handler updates mNewTextColor
		// and the swatch when a new colour was picked, and the annotation is changed later in
		// updateAnnot.
		if (v.equals(bTextColor)) {
			final ColorPickerDialog cpd = new ColorPickerDialog(getContext(), false);

			cpd.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface aDialog) {
					if (cpd.isNewColorSelected()) {
						int color = cpd.getSelectedColor();
						mNewTextColor = color;
						bTextColor.setColor(color);
					}
				}
			});

			cpd.show();
		} else {
			// All other clicks, including the Add button made in getBOk, go to the superclass.
			super.onClick(v);
		}
	}

	/**
	 * Of the gesture callbacks only onSingleTapUp acts; the rest ignore the event and return
	 * false.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The picker starts with the field's current text as its selection; on dismiss, a blank
		// selection leaves the field unchanged.
		FontPickerDialog fpd = new FontPickerDialog(getContext(), etTextFont.getText().toString(), fontNames);

		fpd.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface aDialog) {
				FontPickerDialog fpd = (FontPickerDialog) aDialog;
				String font = fpd.getSelection();
				if (!PdfUtil.isBlank(font))
					etTextFont.setText(font);
			}
		});

		fpd.show();
		return false;

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's result is returned to tell the view whether it consumed the touch.
		return m_GestureScanner.onTouchEvent(event);
	}

	public void setGrowOnClose(boolean aGrowOnClose) {
		this.growOnClose = aGrowOnClose;
	}

	public void setNewTextColor(int aColor) {
		mNewTextColor = aColor;
	}

	// update the actual annotation from the property entries
	@Override
	protected boolean updateAnnot() {
		boolean lModified = false;

		int newTransparency = 0;
		try {
			// If the field does not parse, transparency stays 0; unless it already was 0, the
			// alpha is set to fully opaque.
			newTransparency = Integer.parseInt(etTransparency.getText().toString());
		} catch (NumberFormatException e) {
		}
		try {
			if (initTransparency != newTransparency) {
				// The percentage is turned back into alpha: transparency 25 gives 75 * 2.55 =
				// 191.25, cut to 191.
				int newAlpha = (int) ((100 - newTransparency) * 2.55f);
				m_Annot.setAlpha(newAlpha);
				lModified = true;
			}
		} catch (NumberFormatException e) {
		}

		// Border colour is compared by value; the dialog's colour handling sets mNewColor.
		if (initColor != mNewColor) {
			((LineAnnotation) m_Annot).setBorderColor(mNewColor);
			lModified = true;
		}

		if (initTextColor != mNewTextColor) {
			((LineAnnotation) m_Annot).setTextColor(mNewTextColor);
			lModified = true;
		}

		String newFont = etTextFont.getText().toString();
		// Both values are display names, so an unchanged pick writes nothing; a changed one is
		// passed to setFont in display form, e.g. "Courier".
		if (!initTextFont.equals(newFont)) {
			((LineAnnotation) m_Annot).setFont(newFont);
			lModified = true;
		}

		int newBorderWidth = 0;
		try {
			// A border width that does not parse becomes 0 and is written unless the initial width
			// was also 0.
			newBorderWidth = Integer.parseInt(etBorderWidth.getText().toString());
		} catch (NumberFormatException e) {
		}
		try {
			if (initBorderWidth != newBorderWidth) {
				m_Annot.setBorderWidth(newBorderWidth);
				lModified = true;
			}
		} catch (NumberFormatException e) {
		}

		// Unlike the other number fields, a text size that does not parse keeps the initial size,
		// so no change is written.
		int newTextSize = initTextSize;
		try {
			newTextSize = Integer.parseInt(etTextSize.getText().toString());
		} catch (NumberFormatException e) {
		}

		if (initTextSize != newTextSize) {
			((LineAnnotation) m_Annot).setFontSize(newTextSize);
			lModified = true;
		}

		// Contents are read only while the contents field is attached to a parent view; otherwise
		// the stored contents are left unchanged.
		if (etContents.getParent() != null) {
			String newContents = "";

			if (etContents.getText() != null && etContents.getText().toString() != null) {
				newContents = etContents.getText().toString();
			}

			if (!newContents.equals(initContents)) {
				((ContentsAnnotation) m_Annot).setContents(newContents);
				lModified = true;
			}
		}

		// Fill cases: a new colour with no fill before is set; a new colour that differs from the
		// old fill is set; no new colour where a fill existed removes the fill; no colour before
		// or after does nothing.
		if (mNewInternalColor != null) {
			if (!initHasInternalColor) {
				((BaseAnnotation) m_Annot).setColor(mNewInternalColor);
				lModified = true;
			} else if (initInternalColor != mNewInternalColor) {
				((BaseAnnotation) m_Annot).setColor(mNewInternalColor);
				lModified = true;
			}
		} else if (initHasInternalColor) {
			((BaseAnnotation) m_Annot).setHasColor(false);
			lModified = true;
		}

		// Growing to fit runs after all edits, so the new size reflects the new text, font and
		// size; it does not count towards lModified.
		if (growOnClose && m_Comp != null) {
			((LineAnnotation) m_Annot).growToFit();
			m_Comp.requestLayout();
		}

		return lModified;
	}

	@Override
	protected void updateAnnotDefaults() {
		// Values are read back from the annotation, not from the widgets, so the defaults match
		// what was stored. FILL_COLOR is the full colour returned by getColor, and ALPHA is that
		// colour's alpha.
		if (FreeTextAnnotSettings.IS_SAVEAS_DEFAULT) {
			FreeTextAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();
			FreeTextAnnotSettings.BORDER_COLOR = ((LineAnnotation) m_Annot).getBorderColor();
			FreeTextAnnotSettings.HAS_FILL_COLOR = m_Annot.hasFillColor();
			FreeTextAnnotSettings.FILL_COLOR = m_Annot.getColor();
			FreeTextAnnotSettings.TEXT_COLOR = ((LineAnnotation) m_Annot).getTextColor();
			FreeTextAnnotSettings.FONT_SIZE = (int) ((LineAnnotation) m_Annot).getFontSize();
			FreeTextAnnotSettings.FONT = ((LineAnnotation) m_Annot).getFontName();
			FreeTextAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
		}
	}
}
