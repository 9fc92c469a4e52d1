package com.solvalio.notes.dialogs.signature;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.notes.views.widgets.ColorButton;
import com.solvalio.viewer.render.ViewerUtils;

/**
 * Picks a colour from a grid of swatches, or no colour when allowed. A tap on a swatch picks it and closes the
 * dialog; closing it otherwise picks nothing.
 */
public class ColorPickerDialog extends Dialog implements OnClickListener {
	/**
	 * COLORS and NAMES are parallel and must keep the same length and order. Each name is the
	 * resource key for its swatch's description.
	 */
	private static final int[] COLORS = { Color.BLACK, Color.GRAY, Color.WHITE, Color.RED, Color.rgb(255, 128, 0), Color.YELLOW, Color.GREEN,
			Color.CYAN, Color.BLUE, Color.MAGENTA };
	private static final String[] NAMES = { "black", "gray", "white", "red", "orange", "yellow", "green", "cyan", "blue", "magenta" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
	/**
	 * Ten colours in rows of five give two rows.
	 */
	private static final int COLUMNS = 5;

	private boolean newColorSelected = false;
	private Integer selectedColor;

	public ColorPickerDialog(Context context, boolean allowNoColor) {
		super(context, android.R.style.Theme_Material_Dialog);
		// Tapping outside closes the dialog without a pick, so isNewColorSelected stays false.
		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createLayout(context, allowNoColor));
	}

	private View createLayout(Context c, boolean allowNoColor) {
		int size = ViewerUtils.dpToPixels(ViewerUtils.minIconDp, c);
		int margin = ViewerUtils.dpToPixels(3, c);

		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);

		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// Index 0 always starts a row, so row is set before the first addView.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(c);
				layout.addView(row);
			}
			ColorButton swatch = new ColorButton(c, COLORS[i]);
			LayoutParams params = new LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			swatch.setLayoutParams(params);
			swatch.setContentDescription(ResourceStrings.getString(NAMES[i]));
			// The tag carries the colour, boxed as an Integer, for onClick to read back.
			swatch.setTag(COLORS[i]);
			swatch.setOnClickListener(this);
			row.addView(swatch);
		}

		if (allowNoColor) {
			Button none = new Button(c);
			none.setText(ResourceStrings.getString("none")); //$NON-NLS-1$
			none.setOnClickListener(this);
			layout.addView(none, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		return layout;
	}

	@Override
	public void onClick(View v) {
		// the "none" button has no colour
		selectedColor = (Integer) v.getTag();
		// This is set for the none button too, so a pick of no colour can be told apart from
		// closing without a pick.
		newColorSelected = true;
		dismiss();
	}

	/**
	 * Whether a colour, or no colour, was picked.
	 */
	public boolean isNewColorSelected() {
		return newColorSelected;
	}

	/**
	 * The picked colour, opaque; null for no colour.
	 */
	public Integer getSelectedColor() {
		return selectedColor;
	}
}
