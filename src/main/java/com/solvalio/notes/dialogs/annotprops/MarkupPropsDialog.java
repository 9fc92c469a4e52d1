/*
 * Property dialog for text markup annotations. For markup type 0 it replaces the inherited pane
 * with a single row holding a label and a color button, built once and cached in vgPropsPane;
 * every other type uses the inherited pane. After editing, updateAnnotDefaults stores the
 * annotation's color and its alpha into the static settings class matching type 0, 3 or 1, only
 * when that class's save-as-default flag is set.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.solvalio.android.pdf.annotations.markup.TextMarkupAnnotation;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.settings.HighlightAnnotSettings;
import com.solvalio.notes.settings.StrikethroughAnnotSettings;
import com.solvalio.notes.settings.UnderlineAnnotSettings;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class MarkupPropsDialog extends AnnotationPropsDialog {

	public MarkupPropsDialog(Activity context, AnnotComponent annotComp, boolean deleteOnCancel) {
		super(context, annotComp, deleteOnCancel);
	}

	@Override
	protected ViewGroup getPropsPane() {
		//Only highlights get the color-only pane
		if (((TextMarkupAnnotation)m_Annot).getMarkupType() != 0)
			return super.getPropsPane();
		
		// The type test above runs before this cache check, so non-zero types never reach the
		// color-only pane. For type 0 the pane is built once, and later calls return the same
		// instance with the same color button.
		if (vgPropsPane == null) {
			int iButtonSizeMax = ViewerUtils.dpToPixels(ViewerUtils.maxIconDp, getContext());
			int iButtonSizeMin = ViewerUtils.dpToPixels(ViewerUtils.minIconDp, getContext());
			int iOrigMargin = ViewerUtils.dpToPixels(2, getContext());
			LinearLayout.LayoutParams llpParams;
			
			FrameLayout.LayoutParams flpParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			vgPropsPane = new LinearLayout(getContext());
			((LinearLayout)vgPropsPane).setOrientation(LinearLayout.VERTICAL);
			vgPropsPane.setLayoutParams(flpParams);
			
			//Add color option
			llpParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llpParams.setMargins(mTabPadding, mTabPadding, mTabPadding, iOrigMargin);
			LinearLayout llColor = new LinearLayout(getContext());
			llColor.setLayoutParams(llpParams);
			
			llpParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The label takes the leftover width (weight 1) minus a 120dp right margin, which
			// leaves the fixed-size color button (weight 0) at the end of the horizontal row.
			llpParams.rightMargin = ViewerUtils.dpToPixels(120, getContext());
			llpParams.weight = 1.0f;
			TextView tvColor = new TextView(getContext());
			tvColor.setText(ResourceStrings.getString("color"));
			tvColor.setTextColor(Color.LTGRAY);
			tvColor.setLayoutParams(llpParams);
			tvColor.setGravity(Gravity.CENTER_VERTICAL);
			llColor.addView(tvColor);
			
			llpParams = new LayoutParams(iButtonSizeMax, iButtonSizeMin);
			llpParams.weight = 0.0f;
			getBColor().setLayoutParams(llpParams);
			llColor.addView(getBColor());
			
			((LinearLayout)vgPropsPane).addView(llColor);
		}
		return vgPropsPane;
	}
	
	@Override
	protected void updateAnnotDefaults() {
		// A markup type other than 0, 3 or 1 falls through every branch and saves no defaults.
		if (((TextMarkupAnnotation)m_Annot).getMarkupType() == 0) {
			//Highlight
			if (HighlightAnnotSettings.IS_SAVEAS_DEFAULT) {
				HighlightAnnotSettings.COLOR = m_Annot.getColor();
				// Alpha is pulled from the same color int, so COLOR still carries its alpha and
				// ALPHA repeats it as a 0 to 255 value.
				HighlightAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
			}
		} else if (((TextMarkupAnnotation)m_Annot).getMarkupType() == 3) {
			//Strikethrough
			if (StrikethroughAnnotSettings.IS_SAVEAS_DEFAULT) {
				StrikethroughAnnotSettings.COLOR = m_Annot.getColor();
				StrikethroughAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
			}
		} else if (((TextMarkupAnnotation)m_Annot).getMarkupType() == 1) {
			//Underline
			if (UnderlineAnnotSettings.IS_SAVEAS_DEFAULT) {
				UnderlineAnnotSettings.COLOR = m_Annot.getColor();
				UnderlineAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
			}
		}
	}
}
