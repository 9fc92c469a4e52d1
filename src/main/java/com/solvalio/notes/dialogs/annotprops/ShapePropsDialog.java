/*
 * Abstract base for shape annotation property dialogs that adds an interior (fill) color to the
 * inherited border color, width and transparency controls. initProps snapshots whether the
 * annotation has a fill and its opaque RGB, and seeds mNewInternalColor with the same value. The
 * fill button's picker, or setNewInternalColor, replaces that pending value, with null meaning no
 * fill. updateAnnot runs the inherited update first, then writes the fill to the annotation only
 * when the pending value differs from the snapshot. getPropsPane lays the controls out in two
 * cached rows, border first and fill second.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.solvalio.android.pdf.annotations.markup.BaseAnnotation;
import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.signature.ColorPickerDialog;
import com.solvalio.notes.views.widgets.ColorButton;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public abstract class ShapePropsDialog extends AnnotationPropsDialog {
	
	/**
	 * Snapshot taken in initProps, which updateAnnot compares against to decide whether the fill
	 * changed. initInternalColor is null exactly when this flag is false.
	 */
	protected boolean initHasInternalColor;
	protected Integer initInternalColor;
	
	/**
	 * Buttons for internal color of shapes
	 */
	protected ColorButton bInternalColor;
	protected TextView tvInternalColor;
	
	/**
	 * Keeps track of color changes of shape annotations
	 */
	protected Integer mNewInternalColor;

	public ShapePropsDialog(Activity context, AnnotComponent annotComp, boolean deleteOnCancel) {
		super(context, annotComp, deleteOnCancel);
	}
	
	/**
	 * Button to show color picker for interior color of shape annotations
	 */	
	public Button getBInternalColor() {
		// Created lazily with this dialog as its click listener, so onClick can recognise it by
		// equality. getPropsPane and initProps both go through this getter, so whichever runs
		// first creates it.
		if (bInternalColor == null) {
			bInternalColor = new ColorButton(getContext());
			bInternalColor.setOnClickListener(this);
		}
		return bInternalColor;
	}
	
	/**
	 * Ignores itemHeight and returns the pixel size of 250dp.
	 */
	protected int getMaxHeight(int itemHeight) {
		return ViewerUtils.dpToPixels(250, getContext());
	}
	
	protected int getMinWidth() {
		return ViewerUtils.dpToPixels(230, getContext());
	}
	
	@Override
	protected ViewGroup getPropsPane() {
		if (vgPropsPane == null) {
			vgPropsPane = new LinearLayout(getContext());
			((LinearLayout)vgPropsPane).setOrientation(LinearLayout.VERTICAL);

			int iButtonSizeMax = ViewerUtils.dpToPixels(ViewerUtils.maxIconDp, getContext());
			int iButtonSizeMin = ViewerUtils.dpToPixels(ViewerUtils.minIconDp, getContext());
			int mPaddingSmall = ViewerUtils.dpToPixels(5, getContext());
			int iOrigMargin = ViewerUtils.dpToPixels(3, getContext());
			LinearLayout.LayoutParams llpParams;

			TextView tvPenColor = new TextView(getContext());
			TextView tvFillColor = new TextView(getContext());
			tvPenColor.setTextColor(Color.LTGRAY);
			tvFillColor.setTextColor(Color.LTGRAY);
			tvPenColor.setText(ResourceStrings.getString("border"));
			tvFillColor.setText(ResourceStrings.getString("fill"));
			
			//Make labels same length
			tvPenColor.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tvFillColor.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Both labels get the width of the wider one plus the small padding, so the buttons
			// after them line up. For example, measured widths of 60 and 48 with a 10px padding
			// give 70 for both.
			int textSizeWidth = Math.max(tvPenColor.getMeasuredWidth(), tvFillColor.getMeasuredWidth()) + mPaddingSmall;
			tvPenColor.setLayoutParams(new LinearLayout.LayoutParams(textSizeWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			tvFillColor.setLayoutParams(new LinearLayout.LayoutParams(textSizeWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			TextView tvThickness = new TextView(getContext());
			TextView tvTransparency = new TextView(getContext());
			tvThickness.setTextColor(Color.LTGRAY);
			tvTransparency.setTextColor(Color.LTGRAY);
			tvThickness.setText(ResourceStrings.getString("width"));
			tvTransparency.setText(ResourceStrings.getString("transparencypercent"));
			
			//Make labels same length
			tvThickness.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tvTransparency.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The same equalizing applies to the width and transparency labels, which sit in the
			// third slot of the two rows.
			textSizeWidth = Math.max(tvThickness.getMeasuredWidth(), tvTransparency.getMeasuredWidth()) + mPaddingSmall;
			tvThickness.setLayoutParams(new LinearLayout.LayoutParams(textSizeWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			tvTransparency.setLayoutParams(new LinearLayout.LayoutParams(textSizeWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			getBColor().setLayoutParams(new LinearLayout.LayoutParams(iButtonSizeMax, iButtonSizeMin));
			getBInternalColor().setLayoutParams(new LinearLayout.LayoutParams(iButtonSizeMax, iButtonSizeMin));
			
			((LinearLayout.LayoutParams)getBColor().getLayoutParams()).rightMargin = mPaddingSmall / 2;
			((LinearLayout.LayoutParams)getBInternalColor().getLayoutParams()).rightMargin = mPaddingSmall / 2;
			
			// Both edit fields get a fixed 70dp width; the outer constructor copies the inner
			// params' size and margins into new LinearLayout params.
			getEtBorderWidth().setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(ViewerUtils.dpToPixels(70, getContext()), LayoutParams.WRAP_CONTENT)));
			getEtTransparency().setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(ViewerUtils.dpToPixels(70, getContext()), LayoutParams.WRAP_CONTENT)));
			
			//Add pen color option row
			llpParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llpParams.leftMargin = mTabPadding;
			llpParams.topMargin = mTabPadding;
			llpParams.rightMargin = mTabPadding;
			// Only the first row gets a top margin; the fill row below is spaced by this row's
			// bottom margin.
			llpParams.bottomMargin = iOrigMargin;
			LinearLayout llPenColorOptions = new LinearLayout(getContext());
			llPenColorOptions.setLayoutParams(llpParams);
			llPenColorOptions.addView(tvPenColor);
			llPenColorOptions.addView(getBColor());
			llPenColorOptions.addView(tvThickness);
			llPenColorOptions.addView(getEtBorderWidth());
			((LinearLayout)vgPropsPane).addView(llPenColorOptions);
			
			//Add fill color option row
			llpParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llpParams.leftMargin = mTabPadding;
			llpParams.rightMargin = mTabPadding;
			llpParams.bottomMargin = iOrigMargin;
			LinearLayout llFillColorOptions = new LinearLayout(getContext());
			llFillColorOptions.setLayoutParams(llpParams);
			llFillColorOptions.addView(tvFillColor);
			llFillColorOptions.addView(getBInternalColor());
			llFillColorOptions.addView(tvTransparency);
			// The transparency field sits in the fill row only for layout; updateAnnot in this
			// class reads only the interior color.
			llFillColorOptions.addView(getEtTransparency());
			((LinearLayout)vgPropsPane).addView(llFillColorOptions);
		}
		return vgPropsPane;
	}
	
	@Override
	protected void initProps() {
		super.initProps();
		
		//Get annotation interior color
		initHasInternalColor = ((BaseAnnotation)m_Annot).hasInternalColor();
		if (initHasInternalColor) {
			int intColor = ((BaseAnnotation)m_Annot).getInternalColor();
			//Remove transparency from annotation color
			initInternalColor = Color.rgb(Color.red(intColor), Color.green(intColor), Color.blue(intColor));
			mNewInternalColor = initInternalColor;
			// MULTIPLY tints the button's background drawable with the fill color, and the button
			// text is emptied.
			getBInternalColor().getBackground().setColorFilter(initInternalColor, PorterDuff.Mode.MULTIPLY);
			getBInternalColor().setText("");
		} else {
			// Both values null mark "no fill"; updateAnnot then writes nothing unless a color is
			// picked.
			initInternalColor = null;
			mNewInternalColor = null;
			((ColorButton)getBInternalColor()).setNoColor();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(getBInternalColor())) {
			// The result is read in the dismiss listener, because Dialog.show() returns before the
			// user has chosen anything.
			final ColorPickerDialog picker = new ColorPickerDialog(getContext(), true);
			picker.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Only a real new selection changes state, so dismissing without one keeps the
					// previous value. A null selection means no fill and resets the button to its
					// no-color look.
					if (picker.isNewColorSelected()) {
						mNewInternalColor = picker.getSelectedColor();
						if (mNewInternalColor != null) {
							bInternalColor.setColor(mNewInternalColor);
						} else {
							bInternalColor.setNoColor();
						}
					}
				}

			});
			
			picker.show();
		} else {
			super.onClick(v);
		}
	}
	
	/**
	 * Sets the interior color for the annotation.
	 * @param newColor the new interior color, or null for none
	 */
	public void setNewInternalColor(Integer newColor) {
		// This sets only the pending value: the button is not repainted, and the annotation
		// changes on the next updateAnnot.
		mNewInternalColor = newColor;
	}

	@Override
	protected boolean updateAnnot() {
		// The inherited result is kept and only ever raised to true, so a border change alone
		// still reports an update. Cases: no fill before and null now writes nothing; a fill
		// before and an equal color now writes nothing; a different or first-time color calls
		// setInternalColor; a fill before and null now calls setHasInternalColor(false).
		boolean updated = super.updateAnnot();
		
		//Set interior color of annotation
		if (mNewInternalColor != null) {
			if (initHasInternalColor) {
				// initInternalColor is non-null here because initHasInternalColor is true, and
				// equals compares the Integer values.
				if (!initInternalColor.equals(mNewInternalColor)) {
					((BaseAnnotation)m_Annot).setInternalColor(mNewInternalColor);
					updated = true;
				}
			} else {
				((BaseAnnotation)m_Annot).setInternalColor(mNewInternalColor);
				updated = true;
			}
		} else if (initHasInternalColor) {
			((BaseAnnotation)m_Annot).setHasInternalColor(false);
			updated = true;
		}
		
		return updated;
	}

}
