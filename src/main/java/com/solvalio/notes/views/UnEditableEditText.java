package com.solvalio.notes.views;

import android.content.Context;
import android.widget.EditText;

/**
 * A text field that takes no typing: it shows a choice, and a tap on it goes to its click or touch listener,
 * which opens a picker.
 */
public class UnEditableEditText extends EditText {

	public UnEditableEditText(Context context) {
		super(context);
		// With no key listener, typing does not change the text.
		setKeyListener(null);
		// not focusable, so a tap is a click and brings up no keyboard
		setFocusable(false);
		setClickable(true);
	}
}
