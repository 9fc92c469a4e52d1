/*
 * Shows a date, time or combined date-and-time picker for a formatted field and writes the chosen
 * value back to it. showDateTimePickerDialog picks the dialog by the field's format type. It seeds
 * the dialog from the given Calendar or, when that is null, from the field's current text parsed
 * with the pattern for its type. The helper is the listener for all three dialogs, so each
 * callback builds a display string and a Calendar and hands both to setPickedValue. A PDFException
 * from that call becomes a toast only when the context is an Activity.
 */
package com.solvalio.notes.javascript.format;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.notes.script.FormattedField;
import com.solvalio.notes.script.FormattedField.FormatType;
import com.solvalio.viewer.dialogs.DateTimePickerDialog;
import com.solvalio.viewer.render.ViewerUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimePickerHelper implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
		DateTimePickerDialog.DateTimeListener {
	private FormattedField field;
	private Context context;

	public DateTimePickerHelper(FormattedField f, Context parent) {
		this.field = f;
		this.context = parent;
	}

	/**
	 * Gives each date type a parse pattern with the same field order that
	 * DateFormatUtil.formatDate writes; NORMAL, NUMERIC and any other type get null, which makes
	 * currentCalendar skip parsing.
	 */
	private SimpleDateFormat createFormat(FormatType type) {
		SimpleDateFormat format;
		switch (type) {
		case TIME:
			format = new SimpleDateFormat("HH:mm");
			break;
		case DATETIME:
			format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			break;
		case DATE_MDY:
			format = new SimpleDateFormat("MM/dd/yyyy");
			break;
		case DATE_DMY:
			format = new SimpleDateFormat("dd/MM/yyyy");
			break;
		case DATE_YMD:
			format = new SimpleDateFormat("yyyy/MM/dd");
			break;
		case DATE_MY:
			format = new SimpleDateFormat("MM/yyyy");
			break;
		case DATE_DM:
			format = new SimpleDateFormat("dd/MM");
			break;
		case DATE_MD:
			format = new SimpleDateFormat("MM/dd");
			break;
		default:
			format = null;
			break;
		}

		return format;
	}

	/**
	 * Returns the current time unless the field holds text that parses under its type's pattern; a
	 * ParseException is swallowed, so unreadable text also leaves the current time.
	 */
	private Calendar currentCalendar() {
		Calendar cal = Calendar.getInstance();

		String fieldValue = field.getValue();
		SimpleDateFormat dateFormat = createFormat(field.getType());
		if (fieldValue != null && dateFormat != null) {
			System.out.println(fieldValue);
			try {
				cal.setTime(dateFormat.parse(fieldValue));
			} catch (ParseException e) {
			}
		}
		return cal;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// DatePicker months are zero-based, so one is added for the text: monthOfYear 2 becomes 3,
		// and with DATE_DM day 5 gives "5/3".
		String date = DateFormatUtil.formatDate(field.getType(), year, monthOfYear + 1, dayOfMonth);
		try {
			Calendar cal = Calendar.getInstance();
			// The Calendar keeps the zero-based month; this three-argument set changes only the
			// date fields, so hour and minute keep their current values.
			cal.set(year, monthOfYear, dayOfMonth);
			field.setPickedValue(date, cal);
		} catch (PDFException e) {
			if (context instanceof Activity) {
				ViewerUtils.showLongToast((Activity) context, e.getMessage());
			}
		}
	}

	@Override
	public void onDateTimeChanged(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
		try {
			Calendar cal = Calendar.getInstance();
			// Seconds are set to zero, but milliseconds keep the value from getInstance.
			cal.set(year, monthOfYear, dayOfMonth, hourOfDay, minute, 0);
			// The text is always month/day/year then hour:minute, without zero padding, so hour 9
			// and minute 5 give "9:5".
			field.setPickedValue((monthOfYear + 1) + "/" + dayOfMonth + "/" + year + " " + hourOfDay + ":" + minute, cal);
		} catch (PDFException e) {
			if (context instanceof Activity) {
				ViewerUtils.showLongToast((Activity) context, e.getMessage());
			}
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		try {
			Calendar cal = Calendar.getInstance();
			// The date parts are set to zero, so only hour and minute carry the picked time.
			cal.set(0, 0, 0, hourOfDay, minute);
			field.setPickedValue(hourOfDay + ":" + minute, cal);
		} catch (PDFException e) {
			if (context instanceof Activity) {
				ViewerUtils.showLongToast((Activity) context, e.getMessage());
			}
		}
	}

	public void showDateTimePickerDialog(Calendar cal) {
		if (cal == null) {
			cal = currentCalendar();
		}

		// Rebuilds a 24-hour value from HOUR and AM_PM: 3 PM gives 3 + 12 = 15, noon gives 0 + 12
		// = 12, midnight stays 0.
		int amPm = cal.get(Calendar.AM_PM);
		int hour = cal.get(Calendar.HOUR);
		if (amPm == Calendar.PM) {
			hour += 12;
		}

		// DATETIME gets the combined dialog and TIME a 24-hour TimePickerDialog; every other type,
		// including NORMAL and NUMERIC, falls through to a DatePickerDialog.
		if (field.getType().equals(FormatType.DATETIME)) {
			DateTimePickerDialog picker = new DateTimePickerDialog(context, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), hour,
					cal.get(Calendar.MINUTE));
			picker.show();
		} else if (field.getType().equals(FormatType.TIME)) {
			TimePickerDialog picker = new TimePickerDialog(context, this, hour, cal.get(Calendar.MINUTE), true);

			picker.setCanceledOnTouchOutside(true);
			picker.show();
		} else {
			DatePickerDialog picker = new DatePickerDialog(context, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
			picker.show();
		}
	}

}
