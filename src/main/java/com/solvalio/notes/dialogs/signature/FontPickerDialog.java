package com.solvalio.notes.dialogs.signature;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.solvalio.viewer.render.ViewerUtils;

import java.util.Vector;

/**
 * Picks one of a list of names (fonts, line endings), the current one checked. A tap on a name picks it and closes
 * the dialog; closing it otherwise picks nothing.
 */
public class FontPickerDialog extends Dialog implements OnClickListener {
	private String selection;

	/**
	 * If current matches none of the choices, nothing is checked.
	 */
	public FontPickerDialog(Context context, String current, Vector<String> choices) {
		super(context, android.R.style.Theme_Material_Dialog);
		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int padding = ViewerUtils.dpToPixels(10, context);
		RadioGroup group = new RadioGroup(context);
		group.setPadding(padding, padding, padding, padding);
		for (String choice : choices) {
			RadioButton button = new RadioButton(context);
			// RadioGroup checks buttons by id, so each button needs its own.
			button.setId(View.generateViewId());
			button.setText(choice);
			button.setOnClickListener(this);
			group.addView(button);
			if (choice.equals(current)) {
				group.check(button.getId());
			}
		}

		// The scroll view keeps long lists reachable.
		ScrollView scroll = new ScrollView(context);
		scroll.addView(group);
		setContentView(scroll);
	}

	@Override
	public void onClick(View v) {
		// Tapping the name that is already checked picks it too.
		selection = ((RadioButton) v).getText().toString();
		dismiss();
	}

	/**
	 * The picked name, or null when none was picked.
	 */
	public String getSelection() {
		return selection;
	}
}
