/*
 * Builds the property pane for a line annotation: stroke color, fill color, width and transparency
 * controls from the parent dialog, plus two read-only fields that show the start and end
 * line-ending style names. styleNames is filled in initProps, and its list positions match the
 * integer style codes that the LineAnnot reads and writes. Touching either style field goes
 * through onTouch, which records the field and feeds the GestureDetector; a single tap then opens
 * a FontPickerDialog listing the style names, and the chosen name replaces the field's text.
 * updateAnnot maps the displayed names back to codes and writes only the ones that differ from the
 * values read in initProps. updateAnnotDefaults copies the annotation's state into
 * LineAnnotSettings when its save-as-default flag is set.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.android.pdf.annotations.markup.LineAnnot;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.notes.dialogs.signature.FontPickerDialog;
import com.solvalio.notes.settings.LineAnnotSettings;
import com.solvalio.notes.views.UnEditableEditText;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

public class LinePropsPane extends ShapePropsDialog implements OnTouchListener, OnGestureListener {
	
	
	/**
	 * These fields hold the style name as text, not the numeric code; updateAnnot converts the
	 * name back with indexOf.
	 */
	private EditText startStyleText;
	private EditText endStyleText;
	
	
	/**
	 * Position equals style code, so "none" is 0 and "circle" is 2. Reordering or inserting
	 * entries changes which code each name maps to in both directions.
	 */
	private Vector<String> styleNames;
	
	
	/**
	 * These are the codes read from the annotation in initProps. updateAnnot compares against them
	 * to decide whether anything changed.
	 */
	private int lineStartStyle;
	private int lineEndStyle;
	
	
	/**
	 * Routes the touch events that onTouch forwards to this class's OnGestureListener callbacks,
	 * of which only a single tap acts.
	 */
	protected GestureDetector m_GestureScanner = new GestureDetector(this);
	/**
	 * Set on every touch so that the picker's result goes back into whichever of the two fields
	 * was tapped.
	 */
	private EditText touchedText;
	private ViewGroup hostPane;


	
	
	public LinePropsPane(Activity activity, AnnotComponent annotCmp, boolean justAdded) {
		super(activity, annotCmp, justAdded);
		// The getters create the fields if needed, and both share this object as listener. The
		// lines after this read styleNames and the style codes that initProps sets.
		getEndStyleText().setOnTouchListener(this);
		getStartStyleText().setOnTouchListener(this);
		startStyleText.setText(styleNames.get(lineStartStyle));
		endStyleText.setText(styleNames.get(lineEndStyle));
	}
	
	
	private EditText getStartStyleText() {
		if (startStyleText == null) {
			// Shows "none" until initProps or the constructor replaces it with the annotation's
			// actual style.
			startStyleText = new UnEditableEditText(getContext());
			startStyleText.setCursorVisible(false);
			startStyleText.setSingleLine(true);
			startStyleText.setEms(5);
			startStyleText.setText(ResourceStrings.getString("none"));
			startStyleText.setEllipsize(TruncateAt.END);
		}
		
		return startStyleText;
	}
	
	
	private EditText getEndStyleText() {
		if (endStyleText == null) {
			endStyleText = new UnEditableEditText(getContext());
			endStyleText.setCursorVisible(false);
			endStyleText.setSingleLine(true);
			endStyleText.setEms(5);
			endStyleText.setText(ResourceStrings.getString("none"));
			endStyleText.setEllipsize(TruncateAt.END);
		}
		
		return endStyleText;
	}

	@Override
	protected ViewGroup getPropsPane() {
		if (vgPropsPane == null) {
			vgPropsPane = new LinearLayout(getContext());
			((LinearLayout)vgPropsPane).setOrientation(LinearLayout.VERTICAL);
			int maxSize = ViewerUtils.dpToPixels(ViewerUtils.maxIconDp, getContext());
			int minSize = ViewerUtils.dpToPixels(ViewerUtils.minIconDp, getContext());
			
			int margin = ViewerUtils.dpToPixels(5, getContext());
			int maxMargin = ViewerUtils.dpToPixels(3, getContext());
			TextView lable1 = new TextView(getContext());
			TextView lable2 = new TextView(getContext());
			lable1.setTextColor(Color.LTGRAY);
			lable2.setTextColor(Color.LTGRAY);
			
			lable1.setText(ResourceStrings.getString("color"));			
			lable2.setText(ResourceStrings.getString("fill"));			
			lable1.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lable2.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The color and fill labels share one width, the wider measured width plus 5 dp, so
			// the controls after them line up in a column. For example, 40 px and 52 px labels
			// with a 10 px margin both become 62 px.
			int width = Math.max(lable1.getMeasuredWidth(), lable2.getMeasuredWidth()) + margin;
			lable1.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
			lable2.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
			
			TextView lable3 = new TextView(getContext());
			TextView lable4 = new TextView(getContext());
			lable3.setTextColor(Color.LTGRAY);
			lable4.setTextColor(Color.LTGRAY);

			lable3.setText(ResourceStrings.getString("width"));			
			lable4.setText(ResourceStrings.getString("transparencypercent"));			
			lable3.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lable4.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The same column alignment applies to the width and transparency labels in the second
			// position of each row.
			width = Math.max(lable3.getMeasuredWidth(), lable4.getMeasuredWidth()) + margin;
			lable3.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
			lable4.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
			
			getBColor().setLayoutParams(new LinearLayout.LayoutParams(maxSize, minSize));
			getBInternalColor().setLayoutParams(new LinearLayout.LayoutParams(maxSize, minSize));
			
			((LinearLayout.LayoutParams)getBColor().getLayoutParams()).rightMargin = margin / 2;
			((LinearLayout.LayoutParams)getBInternalColor().getLayoutParams()).rightMargin = margin / 2;
			
			getEtBorderWidth().setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LayoutParams(ViewerUtils.dpToPixels(70, getContext()), LayoutParams.WRAP_CONTENT)));
			getEtTransparency().setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LayoutParams(ViewerUtils.dpToPixels(70, getContext()), LayoutParams.WRAP_CONTENT)));
			
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = mTabPadding;
			// Only the first row has a top margin; every row keeps maxMargin (3 dp) below it.
			layoutParams.topMargin = mTabPadding;
			layoutParams.rightMargin = mTabPadding;
			layoutParams.bottomMargin = maxMargin;
	
			LinearLayout hp = new LinearLayout(getContext());
			hp.setLayoutParams(layoutParams);
			hp.addView(lable1);
			hp.addView(getBColor());
			hp.addView(lable3);
			hp.addView(getEtBorderWidth());
			vgPropsPane.addView(hp);
			
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = mTabPadding;
			layoutParams.rightMargin = mTabPadding;
			layoutParams.bottomMargin = maxMargin;
			
			hp = new LinearLayout(getContext());
			hp.setLayoutParams(layoutParams);
			hp.addView(lable2);
			hp.addView(getBInternalColor());
			hp.addView(lable4);
			hp.addView(getEtTransparency());
			vgPropsPane.addView(hp);
			
			
			lable1 = new TextView(getContext());
			lable1.setTextColor(Color.LTGRAY);
			lable1.setText(ResourceStrings.getString("linestart"));
			lable1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams)lable1.getLayoutParams()).rightMargin = margin * 2;
			// The style fields are twice the icon width, so longer names fit before the end is
			// ellipsized.
			getStartStyleText().setLayoutParams(new LinearLayout.LayoutParams(maxSize * 2, LayoutParams.WRAP_CONTENT));
			
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			hp = new LinearLayout(getContext());
			hp.setLayoutParams(layoutParams);
			((LinearLayout.LayoutParams)hp.getLayoutParams()).gravity = Gravity.RIGHT;
			((LinearLayout.LayoutParams)hp.getLayoutParams()).bottomMargin = maxMargin;
			((LinearLayout.LayoutParams)hp.getLayoutParams()).leftMargin = ViewerUtils.dpToPixels(40, getContext());
			hp.addView(lable1);
			hp.addView(getStartStyleText());
			vgPropsPane.addView(hp);
			
			lable2 = new TextView(getContext());
			lable2.setTextColor(Color.LTGRAY);
			lable2.setText(ResourceStrings.getString("lineend"));
			lable2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams)lable2.getLayoutParams()).rightMargin = margin * 2;
			getEndStyleText().setLayoutParams(new LinearLayout.LayoutParams(maxSize * 2, LayoutParams.WRAP_CONTENT));
			
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			hp = new LinearLayout(getContext());
			hp.setLayoutParams(layoutParams);
			((LinearLayout.LayoutParams)hp.getLayoutParams()).gravity = Gravity.RIGHT;
			hp.addView(lable2);
			hp.addView(getEndStyleText());
			vgPropsPane.addView(hp);
		}
		
		return vgPropsPane;
	}
	
	@Override
	protected void initProps() {
		super.initProps();
		
		styleNames = new Vector<String>();
		styleNames.add(ResourceStrings.getString("none"));
		styleNames.add(ResourceStrings.getString("square"));
		styleNames.add(ResourceStrings.getString("circle"));
		styleNames.add(ResourceStrings.getString("diamond"));
		styleNames.add(ResourceStrings.getString("openarrow"));
		styleNames.add(ResourceStrings.getString("closedarrow"));
		
		// The codes are used directly as indices into styleNames, so a code outside 0 to 5 makes
		// Vector.get throw ArrayIndexOutOfBoundsException.
		lineStartStyle = ((LineAnnot)m_Annot).getLineStartStyle();
		lineEndStyle = ((LineAnnot)m_Annot).getLineEndStyle();
		
		getEndStyleText().setText(styleNames.get(lineEndStyle));
		getStartStyleText().setText(styleNames.get(lineStartStyle));
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false here makes onTouch return false for the down event, so the field's own
		// touch handling also receives it.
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
		// The picker opens with the field's current text as its starting value and the six style
		// names as choices.
		FontPickerDialog dlg = new FontPickerDialog(getContext(), touchedText.getText().toString(), styleNames);
		dlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String font = ((FontPickerDialog)dialog).getSelection();
				// A blank selection leaves the field as it was.
				if (!PdfUtil.isBlank(font)) {
					touchedText.setText(font);
				}
			}
		});
		dlg.show();
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The cast relies on this listener being attached only to the two EditText style fields.
		touchedText = (EditText) v;
		return m_GestureScanner.onTouchEvent(event);
	}

	@Override
	protected boolean updateAnnot() {
		boolean bRetval = super.updateAnnot();
		// Maps the displayed name back to its code by list position; for example, "diamond" gives
		// 3.
		int lineStart = styleNames.indexOf(startStyleText.getText().toString());
		int lineEnd = styleNames.indexOf(endStyleText.getText().toString());

		// Only changed endings are written. Any change makes the result true even when the parent
		// reported no change.
		if (lineStart != lineStartStyle) {
			((LineAnnot)m_Annot).setLineStartStyle(lineStart);
			bRetval = true;
		}

		if (lineEnd != lineEndStyle) {
			((LineAnnot)m_Annot).setLineEndStyle(lineEnd);
			bRetval = true;
		}
		
		return bRetval;
	}

	@Override
	protected void updateAnnotDefaults() {
		// With the flag off, the edited annotation keeps its values but defaults for new line
		// annotations are left as they were.
		if (LineAnnotSettings.IS_SAVEAS_DEFAULT) {
			// Update saveas default values
			LineAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();
			LineAnnotSettings.BORDER_COLOR = m_Annot.getColor();
			// Line endings are stored as the same integer codes that index styleNames.
			LineAnnotSettings.LINEENDING_END = ((LineAnnot)m_Annot).getLineEndStyle();
			LineAnnotSettings.LINEENDING_START = ((LineAnnot)m_Annot).getLineStartStyle();
			LineAnnotSettings.HAS_FILL_COLOR = ((LineAnnot)m_Annot).hasFillColor();
			LineAnnotSettings.FILL_COLOR = ((LineAnnot)m_Annot).getInternalColor();
			// ALPHA comes from the stroke color, not from the fill color stored above.
			LineAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
		}
	}
}
