/*
 * Builds a dialog in code that stacks a DatePicker, a TimePicker and an OK button vertically. OK
 * reads both pickers, hands the five values to the listener and then dismisses the dialog.
 */
package com.solvalio.viewer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * Picks a date and a time of day together; OK hands them to the listener.
 */
public class DateTimePickerDialog extends Dialog {

	/**
	 * Receives the date and time chosen (month from 0, hour from 0 to 23).
	 */
	public interface DateTimeListener {
		void onDateTimeChanged(int year, int month, int day, int hour, int minute);
	}

	private final DatePicker datePicker;
	private final TimePicker timePicker;

	public DateTimePickerDialog(Context context, final DateTimeListener listener, int year, int month, int day, int hour, int minute) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(context);
		// updateDate takes a 0-based month, the same form getMonth returns to the listener.
		datePicker.updateDate(year, month, day);
		timePicker = new TimePicker(context);
		// setHour takes 0 to 23 whether the picker shows a 12- or 24-hour clock.
		timePicker.setHour(hour);
		timePicker.setMinute(minute);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The values are read when OK is clicked, so the listener gets what the user set,
				// not the constructor's arguments.
				listener.onDateTimeChanged(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute());
				dismiss();
			}
		});
		layout.addView(datePicker);
		layout.addView(timePicker);
		layout.addView(ok);
		setContentView(layout);
	}
}
