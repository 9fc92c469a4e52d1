/*
 * Property dialog for typewriter annotations, built on the free-text dialog. getPropsPane builds
 * color, text size and font rows once and wraps them in a scroll view. initProps reads size,
 * contents, text color and font from the annotation into init fields without calling the inherited
 * initProps. updateAnnot compares the edited values with those fields: it deletes the component
 * when the contents are blank, writes each changed property, and resizes the annotation to its
 * text when contents, font or size changed. updateAnnotDefaults copies the annotation's font, size
 * and text color into the shared settings when save-as-default is set.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvalio.android.pdf.annotations.markup.ContentsAnnotation;
import com.solvalio.android.pdf.annotations.markup.LineAnnotation;
import com.solvalio.android.pdf.annotations.markup.TypewriterAnnotation;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.notes.settings.TypewriterAnnotSettings;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class TypewriterPropsDialog extends FreeTextPropsDialog {

	public TypewriterPropsDialog(Activity context, AnnotComponent annotComp, boolean deleteOnCancel) {
		super(context, annotComp, deleteOnCancel);
	}

	@Override
	protected ViewGroup getPropsPane() {
		if (vgPropsPane == null) {
			int iButtonSizeMax = ViewerUtils.dpToPixels(ViewerUtils.maxIconDp, getContext());
			int iButtonSizeMin = ViewerUtils.dpToPixels(ViewerUtils.minIconDp, getContext());
			int mPaddingSmall = ViewerUtils.dpToPixels(2, getContext());
			android.widget.LinearLayout.LayoutParams llpParams;
			
			FrameLayout.LayoutParams flpParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			LinearLayout llPane = new LinearLayout(getContext());
			llPane.setOrientation(LinearLayout.VERTICAL);
			llPane.setLayoutParams(flpParams);
			
			//Add text color option
			llpParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Only the first row has a top margin and only the last has a bottom margin of
			// mTabPadding; the rows between are separated by the small bottom margin.
			llpParams.setMargins(mTabPadding, mTabPadding, mTabPadding, mPaddingSmall);
			LinearLayout llColor = new LinearLayout(getContext());
			llColor.setLayoutParams(llpParams);
			
			llpParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llpParams.weight = 1.0f;
			TextView tvColor = new TextView(getContext());
			tvColor.setText(ResourceStrings.getString("color"));
			// The label fills the row minus a 120dp right margin, leaving room for the fixed-size
			// color button (weight 0).
			llpParams.rightMargin = ViewerUtils.dpToPixels(120, getContext());
			tvColor.setTextColor(Color.LTGRAY);
			tvColor.setLayoutParams(llpParams);
			tvColor.setGravity(Gravity.CENTER_VERTICAL);
			llColor.addView(tvColor);
			
			llpParams = new LayoutParams(iButtonSizeMax, iButtonSizeMin);
			llpParams.weight = 0.0f;
			getBTextColor().setLayoutParams(llpParams);
			llColor.addView(getBTextColor());
			
			llPane.addView(llColor);

			//Add text size option
			llpParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llpParams.setMargins(mTabPadding, 0, mTabPadding, mPaddingSmall);
			LinearLayout llSize = new LinearLayout(getContext());
			llSize.setLayoutParams(llpParams);
			
			llpParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llpParams.weight = 1.0f;
			TextView tvSize = new TextView(getContext());
			tvSize.setText(ResourceStrings.getString("textsize"));
			tvSize.setTextColor(Color.LTGRAY);
			tvSize.setLayoutParams(llpParams);
			tvSize.setGravity(Gravity.CENTER_VERTICAL);
			llSize.addView(tvSize);
			
			getEtTextSize().setLayoutParams(new LayoutParams((ViewGroup.MarginLayoutParams) new LayoutParams(ViewerUtils.dpToPixels(70, getContext()), LayoutParams.WRAP_CONTENT)));
			((LinearLayout.LayoutParams)getEtTextSize().getLayoutParams()).weight = 0.0f;
			getEtTextSize().setLayoutParams(llpParams);
			llSize.addView(getEtTextSize());
			
			llPane.addView(llSize);

			//Add text font option
			llpParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llpParams.setMargins(mTabPadding, 0, mTabPadding, mTabPadding);
			LinearLayout llFont = new LinearLayout(getContext());
			llFont.setLayoutParams(llpParams);
			
			llpParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llpParams.weight = 1.0f;
			TextView tvFont = new TextView(getContext());
			tvFont.setText(ResourceStrings.getString("textfont"));
			tvFont.setTextColor(Color.LTGRAY);
			tvFont.setLayoutParams(llpParams);
			tvFont.setGravity(Gravity.CENTER_VERTICAL);
			llFont.addView(tvFont);
			
			llpParams = new LayoutParams(ViewerUtils.dpToPixels(110, getContext()), LayoutParams.WRAP_CONTENT);
			llpParams.weight = 0.0f;
			getEtTextFont().setLayoutParams(llpParams);
			llFont.addView(getEtTextFont());
			
			llPane.addView(llFont);
			
			// The column is wrapped in a ScrollView with fillViewport, so it scrolls when the
			// dialog is short and stretches to full height otherwise. vgPropsPane holds the
			// ScrollView, so the cache check above finds it on later calls.
			vgPropsPane = new ScrollView(getContext());
			((ScrollView)vgPropsPane).setFillViewport(true);
			vgPropsPane.addView(llPane);
		}
		return vgPropsPane;
	}
	
	@Override
	protected void initProps() {
		// The cast truncates the font size; for example, 11.7 becomes 11. updateAnnot compares the
		// edited field against this whole number.
		initTextSize = (int) ((LineAnnotation)m_Annot).getFontSize();
		getEtTextSize().setText(String.valueOf(initTextSize));
		
		initContents = ((ContentsAnnotation)m_Annot).getContents();
		initTextColor = ((LineAnnotation)m_Annot).getTextColor();
		mNewTextColor = initTextColor;
		getBColor().getBackground().setColorFilter(initTextColor, PorterDuff.Mode.MULTIPLY);
		
		String font = ((LineAnnotation)m_Annot).getFont();
		// Internal font names are shown as display names, and any other value shows as Helvetica.
		// updateAnnot compares the field against this display name, so an untouched field writes
		// no font.
		if (font.equals("courier"))
			initTextFont = "Courier";
		else if (font.equals("times-roman"))
			initTextFont = "Times New Roman";
		else 
			initTextFont = "Helvetica";
		getEtTextFont().setText(initTextFont);
	}
	
	@Override
	protected boolean updateAnnot() {
		boolean bUpdated = false;
		boolean bUpdateBox = false;
		
		String contents = "";
		if (etContents.getText() != null && etContents.getText().toString() != null)
			contents = etContents.getText().toString();
		
		// Contents are only considered while the contents field is attached to a parent view;
		// otherwise the annotation's contents are left unchanged.
		if (etContents.getParent() != null) {
			//Get user changes to text contents
			if (PdfUtil.isBlank(contents) && m_Comp != null) {
				m_Comp.delete();
				return bUpdated;
			} else if (!contents.equals(initContents)) {
				((ContentsAnnotation)m_Annot).setContents(contents);
				bUpdated = true;
				bUpdateBox = true;
			}
		}

		//Color
		if (initTextColor != mNewTextColor) {
			((LineAnnotation)m_Annot).setTextColor(mNewTextColor);
			// A color change alone does not resize the box.
			bUpdated = true;
		}
		
		//Get user input font
		String sTextFont = etTextFont.getText().toString();
		
		// Any text that differs from the display name is passed to setFont exactly as typed, and
		// the box is resized for it.
		if (!initTextFont.equals(sTextFont)) {
			((LineAnnotation)m_Annot).setFont(sTextFont);
			bUpdateBox = true;
			bUpdated = true;
		}
		
		//Get user input text size
		int textSize = initTextSize;
		// A field that does not parse as an integer, such as an empty field or 12.5, keeps
		// initTextSize, so no size change is made.
		try {
			textSize = Integer.parseInt(etTextSize.getText().toString());
		} catch (NumberFormatException e) {
		}
		try {
			if (initTextSize != textSize) {
				bUpdated = true;
				bUpdateBox = true;
				((LineAnnotation)m_Annot).setFontSize(textSize);
				bUpdated = true;
			}
		} catch (NumberFormatException e) {
		}

		//Update bounding box
		if (bUpdateBox) {
			// Resizing runs once after all edits, so changing contents, font and size together
			// costs a single resize.
			TypewriterAnnotation ta = (TypewriterAnnotation)m_Annot;
			ta.resizeToText();
		}

		return bUpdated;
	}

	@Override
	protected void updateAnnotDefaults() {
		if (TypewriterAnnotSettings.IS_SAVEAS_DEFAULT) {
			// Values are read from the annotation, not from the edit fields.
			TypewriterAnnotSettings.FONT = ((TypewriterAnnotation)m_Annot).getFont();
			TypewriterAnnotSettings.FONT_SIZE = ((TypewriterAnnotation)m_Annot).getFontSize();
			TypewriterAnnotSettings.TEXT_COLOR = ((TypewriterAnnotation)m_Annot).getTextColor();
		}
	}

	@Override
	protected int getMinWidth() {
		// Minimum dialog width: 180dp converted to pixels.
		return ViewerUtils.dpToPixels(180, getContext());
	}
}
