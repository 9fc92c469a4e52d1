package com.solvalio.notes.javascript.format;

import com.solvalio.notes.script.FormattedField.FormatType;

public class DateFormatUtil {

	/**
	 * Month is written as given, so callers pass it 1-based. Parts are not zero-padded: DATE_DMY
	 * with 2024, 3, 7 gives "7/3/2024". Any type without its own case, including NORMAL, TIME and
	 * DATETIME, gets month/date/year.
	 */
	public static String formatDate(FormatType type, int year, int month, int date) {
		String dateValue;

		switch (type) {
		case DATE_DMY:
			dateValue = date + "/" + month + "/" + year;
			break;
		case DATE_YMD:
			dateValue = year + "/" + month + "/" + date;
			break;

		case DATE_MY:
			dateValue = month + "/" + year;
			break;

		case DATE_DM:
			dateValue = date + "/" + month;
			break;

		case DATE_MD:
			dateValue = month + "/" + date;
			break;

		default: // DATE_MDY
			dateValue = month + "/" + date + "/" + year;
			break;
		}

		return dateValue;
	}

	/**
	 * strips the parentheses of the javascript function call (and one more character on each side if the call contains a quote) and returns only the function arguments
	 * ie. AFNumber_Keystroke( 2, 0, 1, 0, "Naira", true );
	 */
	private static String extractArguments(String javascript) {
		// Only the first "(" and the first ")" are used.
		int pos1 = javascript.indexOf("(");
		int pos2 = javascript.indexOf(")");

		// If any quote is present, one more character is dropped on each side, so
		// AFDate_Keystroke("mm/dd/yyyy") yields mm/dd/yyyy.
		if (javascript.indexOf("\"") > -1) {
			// skip the quotes around the argument
			pos1++;
			pos2--;
		}

		return javascript.substring(pos1 + 1, pos2);
	}

	public static FormatType detectFormatType(String javascript) {
		FormatType type = FormatType.NORMAL;

		if (javascript.contains("AFDate_Keystroke")) {
			// extract arguments
			String arguments = extractArguments(javascript);

			// The order of these checks matters: time letters win first, then a missing d, then a
			// missing y, and only then the positions. The d, m and y tests are case-sensitive.
			if (arguments.contains("h") || extractArguments(javascript).contains("H")) {
				// time
				type = FormatType.DATETIME;
			} else if (!arguments.contains("d")) {
				// no date, just month and year
				type = FormatType.DATE_MY;
			} else if (!arguments.contains("y")) {
				// only month and date
				if (arguments.indexOf("m") < arguments.indexOf("d")) {
					type = FormatType.DATE_MD;
				} else {
					type = FormatType.DATE_DM;
				}
			} else if (arguments.indexOf("y") < arguments.indexOf("m")) {
				type = FormatType.DATE_YMD;
			} else if (arguments.indexOf("d") < arguments.indexOf("m")) {
				// time is not present, just date
				type = FormatType.DATE_DMY;
			} else {
				// time is not present, just date
				type = FormatType.DATE_MDY;
			}
		} else if (javascript.contains("AFTime_Keystroke") && !extractArguments(javascript).contains("ss")) {
			// no seconds field
			type = FormatType.TIME;
		} else if (javascript.contains("AFNumber_Keystroke") || javascript.contains("AFPercent_Keystroke") || javascript.contains("AFSpecial_Keystroke")) {
			type = FormatType.NUMERIC;
		}

		return type;
	}
}
