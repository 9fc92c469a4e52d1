/*
 * Edits a text form field through a picker that matches its format. Date, time and date-time
 * formats open a picker dialog seeded from the field's current value. A field with a special
 * format, in a document that has a JavaScript handler, goes to a JavaScript-format helper, and any
 * other field opens a plain text dialog. Picker callbacks come back to this same object and write
 * the picked values through the field's setDateValue with seconds always zero, showing any PDF
 * error as a toast.
 */
package com.solvalio.notes.views.annotcomps.editors;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.AnnotationImpl;
import com.solvalio.android.pdf.annotations.markup.TextFieldWidget;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.fields.TextFormField;
import com.solvalio.notes.javascript.format.DateTimePickerHelper;
import com.solvalio.viewer.dialogs.DateTimePickerDialog;
import com.solvalio.viewer.dialogs.TextFieldDialog;
import com.solvalio.viewer.render.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Calendar;

public class DateTimeEditor extends WidgetComponent implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DateTimePickerDialog.DateTimeListener {

	public DateTimeEditor(AnnotationImpl annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	/**
	 * Seeds the pickers from the field's stored calendar value, or from the current date and time
	 * when the field has none.
	 */
	private Calendar getFieldDate(TextFieldWidget txt) {
		Calendar calendarDate;
		calendarDate = ((TextFormField) txt.getField()).getCalendarValue();
		if (calendarDate == null) {
			calendarDate = Calendar.getInstance();
		}

		return calendarDate;
	}

	/**
	 * Update the PDF Field with the selected Date value
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Hour, minute and second are written as zero, so only the picked date is taken from this
		// picker.
		try {
			((TextFieldWidget) getAnnot()).getTextField().setDateValue(day, month, year, 0, 0, 0);
		} catch (PDFException pdfe) {
			ViewerUtils.showErrorToast(getViewer().getActivity(), pdfe);
		}
	}
	
	@Override
	public void onDateTimeChanged (int year, int month, int day, int hour, int min) {
		try {
			((TextFieldWidget) getAnnot()).getTextField().setDateValue(day, month, year, hour, min, 0);
		} catch (PDFException pdfe) {
			ViewerUtils.showErrorToast(getViewer().getActivity(), pdfe);
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Day, month and year are written as zero; only the hour of day and the minute come from
		// the time picker.
		try {
			((TextFieldWidget) getAnnot()).getTextField().setDateValue(0, 0, 0, hourOfDay, minute,
					0);
		} catch (PDFException pdfe) {
			ViewerUtils.showErrorToast(getViewer().getActivity(), pdfe);
		}
	}

	@Override
	protected void showEditor() {
		TextFieldWidget txt = (TextFieldWidget) getAnnot();
		TextField.FormatType fmt = ((TextFormField) txt.getField()).getFormatType();
		((TextFormField) txt.getField()).getType();

		if (fmt == TextField.FormatType.DATE || fmt == TextField.FormatType.TIME ||
				fmt == TextField.FormatType.DATETIME) {
			Calendar calendarDate = getFieldDate(txt);

			// Calendar.HOUR runs 0 to 11, so 12 is added for PM to get a 24-hour value: 3 PM reads
			// HOUR 3 and AM_PM PM, which gives 15.
			int hour = calendarDate.get(Calendar.HOUR);
			int ampm = calendarDate.get(Calendar.AM_PM);
			if (ampm == Calendar.PM) {
				hour += 12;
			}

			try {
				if (fmt == TextField.FormatType.DATE) {
					new DatePickerDialog(getContext(), this, calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH), calendarDate.get(Calendar.DATE)).show();
				} else if (fmt == TextField.FormatType.TIME) {
					new TimePickerDialog(getContext(), this, hour, calendarDate.get(Calendar.MINUTE), false).show();
				} else if (fmt == TextField.FormatType.DATETIME) {
					new DateTimePickerDialog(getContext(), this, calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH), calendarDate.get(Calendar.DATE), hour, calendarDate.get(Calendar.MINUTE)).show();
				}
			} catch (Throwable e) {
				// Any failure while creating or showing a picker is logged, and the field is then
				// edited as plain text instead.
				Log.e("error", Log.getStackTraceString(e));
				new TextFieldDialog(getContext(), txt, this).show();
			}

		}
		else if (txt.getTextField().getAcroForm().getDocument().getJSHandler() != null && txt.getTextField().hasSpecialFormat()) {
			// Reached only when the format is none of the three date or time types, yet the field
			// has a special format and the document has a JavaScript handler.
			DateTimePickerHelper helper = new DateTimePickerHelper(txt.getTextField(), getContext());
			helper.showDateTimePickerDialog(null);
		}
		else  {
			new TextFieldDialog(getContext(), txt, this).show();
		}
	}
}
