package com.solvalio.notes.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A field for a whole number between a minimum and a maximum: a larger number is brought down to the maximum as it
 * is typed, a smaller one up to the minimum when the field loses the focus.
 */
public class FormattedEditText extends EditText implements TextWatcher {
	private int min;
	private int max;

	public FormattedEditText(Context context, int min, int max) {
		super(context);
		this.min = min;
		this.max = max;
		setInputType(InputType.TYPE_CLASS_NUMBER);
		setSingleLine(true);
		setSelectAllOnFocus(true);
		addTextChangedListener(this);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// The minimum is applied only once the field loses focus, so a number can be typed digit
		// by digit: with a minimum of 10, typing 25 passes through 2.
		if (!focused && getText().length() > 0 && value(getText()) < min) {
			setText(String.valueOf(min));
		}
	}

	private static long value(CharSequence text) {
		try {
			return Long.parseLong(text.toString());
		} catch (NumberFormatException e) {
			// Text that does not parse as a long, such as too many digits, counts as above any
			// maximum, so afterTextChanged replaces it with the maximum.
			return Long.MAX_VALUE;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() > 0 && value(s) > max) {
			// This replacement fires the watcher again, but the value then equals the maximum, so
			// it does not loop.
			s.replace(0, s.length(), String.valueOf(max));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
