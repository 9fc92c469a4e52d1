/*
 * Builds the property panel for an ink annotation dialog: a scrolling vertical stack of three
 * label/control rows for stroke color, stroke width and transparency. The controls come from the
 * parent dialog's getters and are only placed here. getPropsPane builds the view tree on its first
 * call and caches it in vgPropsPane, so later calls return the same pane. updateAnnotDefaults
 * copies the annotation's width, color and the alpha channel of that color into InkAnnotSettings,
 * but only while the settings' save-as-default flag is set.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.notes.settings.InkAnnotSettings;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class InkPropsPane extends ShapePropsDialog  {
	
	
	/**********************************************************************************************
	 * Constructors
	 *********************************************************************************************/
	
	public InkPropsPane(Activity activity, AnnotComponent annotCmp, boolean justAdded) {
		super(activity, annotCmp, justAdded);
	}
	
	
	
	
	/**********************************************************************************************
	 * Methods
	 *********************************************************************************************/

	@Override
	protected int getMinWidth() {
		// The dialog's minimum width is 180 dp, converted to pixels for the current display
		// density.
		return ViewerUtils.dpToPixels(180, getContext());
	}
	
	
	@Override
	protected ViewGroup getPropsPane() {
		// The tree is built only once, because the same control views would otherwise be added to
		// a second parent.
		if (vgPropsPane == null) {
			int rowSpacing = ViewerUtils.dpToPixels(2, getContext());
			int maxIconSize = ViewerUtils.dpToPixels(ViewerUtils.maxIconDp, getContext());
			int minHeight = ViewerUtils.dpToPixels(ViewerUtils.minIconDp, getContext());
			
			LinearLayout layout;
			layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			//Color row
			LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Only the first row gets a top margin. Later rows use 0 at the top and rowSpacing (2
			// dp) at the bottom, so rows sit 2 dp apart, and the last row closes with mTabPadding.
			rowParams.setMargins(mTabPadding, mTabPadding, mTabPadding, rowSpacing);
			LinearLayout row = new LinearLayout(getContext());
			row.setLayoutParams(rowParams);
			LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// A weight of 1 lets the label take all width left over after the fixed-size control,
			// which has weight 0.
			labelParams.weight = 1;
			TextView label = new TextView(getContext());
			label.setText(ResourceStrings.getString("color"));
			label.setTextColor(Color.LTGRAY);
			label.setLayoutParams(labelParams);
			label.setGravity(Gravity.CENTER_VERTICAL);
			row.addView(label);
			LayoutParams bParams = new LinearLayout.LayoutParams(maxIconSize, minHeight);
			bParams.weight = 0;
			getBColor().setLayoutParams(bParams);
			row.addView(getBColor());
			layout.addView(row);
			
			//Width row
			rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(mTabPadding, 0, mTabPadding, rowSpacing);
			row = new LinearLayout(getContext());
			row.setLayoutParams(rowParams);
			labelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			labelParams.weight = 1;
			label = new TextView(getContext());
			label.setText(ResourceStrings.getString("width"));
			label.setTextColor(Color.LTGRAY);
			label.setLayoutParams(labelParams);
			label.setGravity(Gravity.CENTER_VERTICAL);
			row.addView(label);
			
			// The cast selects the MarginLayoutParams copy constructor, giving a fixed 70 dp wide
			// field that does not stretch.
			LayoutParams iParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LayoutParams(ViewerUtils.dpToPixels(70, getContext()), LayoutParams.WRAP_CONTENT));
			iParams.weight = 0;
			getEtBorderWidth().setLayoutParams(iParams);
			getEtBorderWidth().setMinEms(3);
			row.addView(getEtBorderWidth());
			layout.addView(row);
			
			//Transparency row
			rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(mTabPadding, 0, mTabPadding, mTabPadding);
			row = new LinearLayout(getContext());
			row.setLayoutParams(rowParams);
			labelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Only the transparency label reserves an extra 70 dp on its right, which narrows it
			// compared with the other labels.
			labelParams.rightMargin = ViewerUtils.dpToPixels(70, getContext());
			labelParams.weight = 1;
			label = new TextView(getContext());
			label.setText(ResourceStrings.getString("transparencypercent"));
			label.setTextColor(Color.LTGRAY);
			label.setLayoutParams(labelParams);
			label.setGravity(Gravity.CENTER_VERTICAL);
			row.addView(label);
			
			iParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LayoutParams(ViewerUtils.dpToPixels(70, getContext()), LayoutParams.WRAP_CONTENT));
			iParams.weight = 0;
			getEtTransparency().setLayoutParams(iParams);
			row.addView(getEtTransparency());
			layout.addView(row);

			// fillViewport stretches the inner layout to the viewport height when it is shorter,
			// and the pane scrolls when it is taller.
			vgPropsPane = new ScrollView(getContext());
			((ScrollView)vgPropsPane).setFillViewport(true);
			vgPropsPane.addView(layout);			
		}
		
		return vgPropsPane;
	}
	

	@Override
	protected void updateAnnotDefaults() {
		// When the flag is off, the annotation changes but the defaults for new ink annotations
		// stay as they were.
		if (InkAnnotSettings.IS_SAVEAS_DEFAULT) {
			// Update saveas default values
			InkAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();
			InkAnnotSettings.BORDER_COLOR = m_Annot.getColor();
			// ALPHA is the alpha byte of the stroke color, 0 to 255; for example, color 0x80FF0000
			// stores 128.
			InkAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
		}
	}
}
