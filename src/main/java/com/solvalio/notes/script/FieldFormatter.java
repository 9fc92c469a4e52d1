/*
 * Provides the Rhino-callable handlers behind form-field scripts: keystroke, validate, format and
 * calculate routines that read the current JsEvent from the calling scope's "event" property. Each
 * handler checks or rewrites that event's value. A handler rejects input by setting rc to false
 * and may raise an alert through the scope's "app" object. Keystroke checks test the value as it
 * would look after the pending change, built by getNewFieldValue, against loose partial patterns;
 * commit checks test the committed value against full patterns. Date parsing chains
 * parseTimeString, extractDigitGroups, normalizeDateFormat and countYearMarkers into buildDate,
 * whose non-lenient Calendar turns impossible dates into null.
 */
package com.solvalio.notes.script;

import android.graphics.Color;
import android.util.Log;

import com.solvalio.notes.javascript.format.ValueConverter;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.regexp.NativeRegExp;

public class FieldFormatter {
	/**
	 * Message templates use %s slots that validateRange fills through printf. monthNames maps each
	 * full and abbreviated month name to its 1-based number in brackets, with full names first, so
	 * a number lookup by monthName returns the full name.
	 */
	public static String rangeMessage = "Invalid value: must be greater than or equal to %s and less than or equal to %s.", maxMessage = "Invalid value: must be less than or equal to %s.", minMessage = "Invalid value: must be greater than or equal to %s.", pmMarker = "pm", amMarker = "am", monthNames = "January[1]February[2]March[3]April[4]May[5]June[6]July[7]August[8]September[9]October[10]November[11]December[12]Sept[9]Jan[1]Feb[2]Mar[3]Apr[4]Jun[6]Jul[7]Aug[8]Sep[9]Oct[10]Nov[11]Dec[12]",
			formatErrorMessage = "The value entered does not match the format of the field.", dateErrorMessage = "Invalid date/time: please ensure that the date/time exists. Field ", formatHint = "should match format", invalidText = "** Invalid **";
	/**
	 * Static fields initialise in declaration order, so pmMarker and amMarker on the line above
	 * already hold their values when pmPattern and amPattern compile. Each pattern table is built
	 * once here by its factory method.
	 */
	public static Pattern digitsPattern = Pattern.compile("\\d+"), pmPattern = Pattern.compile(pmMarker, Pattern.CASE_INSENSITIVE), amPattern = Pattern.compile(amMarker,
			Pattern.CASE_INSENSITIVE), timeSecondsPattern = Pattern.compile("\\d{1,2}:\\d{1,2}:\\d{1,2}"), timePattern = Pattern.compile("\\d{1,2}:\\d{1,2}"), monthNamePatterns[] = monthPatterns(),
			separatorDecimalPatterns[] = separatorDecimalPatterns(), commaDecimalPartialPatterns[] = commaDecimalPartialPatterns(), dotDecimalPatterns[] = dotDecimalPatterns(),
			dotDecimalPartialPatterns[] = dotDecimalPartialPatterns(), partialZipPatterns[] = partialZipPatterns(), zipPatterns[] = zipPatterns(),
			zipPlus4PartialPatterns[] = zipPlus4PartialPatterns(), zipPlus4Patterns[] = zipPlus4Patterns(), phonePartialPatterns[] = phonePartialPatterns(),
			phonePatterns[] = phonePatterns(), ssnPartialPatterns[] = ssnPartialPatterns(), ssnPatterns[] = ssnPatterns();

	/**
	 * Finds the index of the first mask placeholder character at or after the
	 * given index.
	 * 
	 * @param s
	 *            a mask
	 * @param fromIndex
	 *            the index to start searching from
	 * @return the index of the placeholder, or -1 if there is none
	 */
	private static int indexOfDigit(String s, int fromIndex) {
		for (int i = fromIndex; i < s.length(); i++) {
			if (isMaskDigit(s.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads the scope's "app" property and casts it to JsApp; every alert in this class goes
	 * through it.
	 */
	private static JsApp getApp(Scriptable scope) {
		return (JsApp) ScriptableObject.getProperty(scope, "app");
	}

	/**
	 * Accepts one Pattern or NativeRegExp, a NativeArray, or an Object[] of them. A match counts
	 * only when the first find covers the whole input: "\d{5}" on "123456" finds "12345", which
	 * differs from the input, so the result is false.
	 */
	public static Boolean matchesAnyPattern(Object pattern, String inputString) {
		Object[] ar = pattern instanceof Pattern || pattern instanceof NativeRegExp ? new Object[] { pattern } : pattern instanceof NativeArray ? ((NativeArray) pattern).toArray()
				: (Object[]) pattern;
		for (int i = 0; i < ar.length; i++) {
			Matcher m = ar[i] instanceof NativeRegExp ? toJavaPattern((NativeRegExp) ar[i]).matcher(inputString) : ((Pattern) ar[i]).matcher(inputString);
			// find returns the earliest match, so a pattern that can match empty text at position
			// 0 yields "" and fails for any non-empty input it does not fully cover.
			if (m.find() && m.group().equals(inputString)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Folds one value into a running result. Null operands count as 0. AVG and SUM add (the
	 * division for AVG happens in calculateField), PRD multiplies, MIN and MAX compare, and any
	 * other name returns the running total unchanged. For example, MAX(3.0, 7.0) gives 7.0.
	 */
	public static Double applyAggregate(String functionName, Double runningTotal, Double change) {
		if (runningTotal == null)
			runningTotal = new Double(0);
		if (change == null)
			change = new Double(0);
		if (functionName.equals("AVG") || functionName.equals("SUM")) {
			return new Double(runningTotal.doubleValue() + change.doubleValue());
		} else if (functionName.equals("PRD")) {
			return new Double(runningTotal.doubleValue() * change.doubleValue());
		} else if (functionName.equals("MIN")) {
			return new Double(Math.min(runningTotal.doubleValue(), change.doubleValue()));
		} else if (functionName.equals("MAX")) {
			return new Double(Math.max(runningTotal.doubleValue(), change.doubleValue()));
		}
		return runningTotal;
	}

	/**
	 * The month is zero-based, as Calendar expects. Hour, minute and second keep the current time
	 * until the caller overwrites them. With leniency off, getTime throws IllegalArgumentException
	 * for a date such as 31 February; parseDate catches it.
	 */
	public static Object buildDate(Integer year, Integer month, Integer day) {
		Calendar c = Calendar.getInstance();
		// a day or month that does not exist is refused, not rolled over
		c.setLenient(false);
		c.set(Calendar.YEAR, year.intValue());
		c.set(Calendar.MONTH, month.intValue());
		c.set(Calendar.DATE, day.intValue());
		return c.getTime();
	}

	/**
	 * formatIndex must be 0 to 13; it picks one of the same fourteen preset formats that
	 * formatDatePreset and validateDatePreset use.
	 */
	public static Object parseDateByFormatIndex(String dateString, Integer formatIndex) {
		String formatStrings[] = { "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd", "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy",
				"m/d/yy h:MM tt", "m/d/yy HH:MM" };
		return parseDate(dateString, formatStrings[formatIndex.intValue()]);
	}

	/**
	 * Sets the time of day on date, or on today when date is null. value must hold two or three
	 * digit groups (hour, minute and an optional second); any other count returns null. A null
	 * value returns date unchanged.
	 */
	public static Object applyTimeOfDay(String value, Object date) {
		if (value != null) {
			String[] ar = (String[]) extractDigitGroups(value);
			if (ar == null) {
				date = null;
			} else if (ar.length >= 2 && ar.length <= 3) {
				// The markers are searched anywhere in value. "2:30 pm" gives hour 14. "12:15 am"
				// gives hour 0, because am subtracts 12 from any hour of 12 or more.
				boolean pm = pmPattern.matcher(value).find();
				boolean am = amPattern.matcher(value).find();
				int h, m, s;
				h = Double.valueOf(ar[0]).intValue();
				if (pm) {
					if (h < 12)
						h += 12;
				} else if (am) {
					if (h >= 12)
						h -= 12;
				}
				m = Double.valueOf(ar[1]).intValue();
				s = ar.length == 3 ? Double.valueOf(ar[2]).intValue() : 0;
				Calendar c = Calendar.getInstance();
				if (date != null)
					c.setTime((Date) date);
				setTimeOfDay(c, h, m, s);
				date = c.getTime();
			} else {
				date = null;
			}
		}
		return date;
	}

	/**
	 * Parses value according to a format built from m, d and y letters, with a backslash escaping
	 * the next character, and returns a Date or null. A null value yields today at noon. When
	 * value has no time part, a parsed date gets midnight.
	 */
	public static Object parseDate(String value, String format) {
		Date date = null;
		Calendar c = Calendar.getInstance();
		setTimeOfDay(c, 12, 0, 0);
		if (value == null) {
			date = c.getTime();
		} else try {
			// A format with more than two y letters demands a year of at least 100; every branch
			// applies this check together with the 9999 limit.
			Integer range = countYearMarkers(format);
			String fieldOrder = normalizeDateFormat(format);
			// Strips an h:m or h:m:s time, plus any pm marker, so that only date digits remain for
			// extractDigitGroups; the time is reapplied after the date is built.
			String[] timeParts = (String[]) parseTimeString(value);
			if (timeParts != null) {
				value = timeParts[0];
			}
			String[] ar = (String[]) (extractDigitGroups(value));
			if (ar == null) {
				date = null;
			} else if (ar.length == 3) {
				Integer y = new Integer(Double.valueOf(ar[fieldOrder.indexOf("y")]).intValue());
				// When this check fails, date stays null and the method returns null.
				if ((range.intValue() <= 2 || y.intValue() >= 100) && y.intValue() <= 9999) {
					y = expandTwoDigitYear(y);
					c.setTime((Date) buildDate(y, new Integer(Double.valueOf(ar[fieldOrder.indexOf("m")]).intValue() - 1), new Integer(Double.valueOf(ar[fieldOrder.indexOf("d")]).intValue())));
					if (timeParts != null)
						c.setTime((Date) applyTimeOfDay(timeParts[1], c.getTime()));
					else if (c != null)
						setTimeOfDay(c, 0, 0, 0);
					date = c.getTime();
				}
			} else {
				// A value with no month name gives 0 here, since the catch-all last month pattern
				// yields an empty name.
				Integer month = parseMonthNumber(value);
				if (ar.length == 2) {
					if (month.intValue() > 0) {
						Integer y, m = month, day;
						// With a month name and two numbers, whichever of year and day comes first
						// in the format is read first. "15-Mar-24" with "d-mmm-yy" gives
						// fieldOrder "dmy", so day is 15 and year is 24. "Mar 15, 2024" with "mmm
						// d, yyyy" gives "mdy", so day is 15 and year is 2024.
						if (fieldOrder.indexOf("y") < fieldOrder.indexOf("d")) {
							y = new Integer(Double.valueOf(ar[0]).intValue());
							day = new Integer(Double.valueOf(ar[1]).intValue());
						} else {
							y = new Integer(Double.valueOf(ar[1]).intValue());
							day = new Integer(Double.valueOf(ar[0]).intValue());
						}
						if ((range.intValue() <= 2 || y.intValue() >= 100) && y.intValue() <= 9999) {
							y = expandTwoDigitYear(y);
							c.setTime((Date) buildDate(y, new Integer(m.intValue() - 1), new Integer(day.intValue())));
							if (timeParts != null)
								c.setTime((Date) applyTimeOfDay(timeParts[1], c.getTime()));
							else if (c != null)
								setTimeOfDay(c, 0, 0, 0);
							date = c.getTime();
						}
					} else {
						// With two numbers and no month name, a format whose year precedes its day
						// is read as month and year, with the day set to 1. "mm/yy" normalises to
						// "myd", so "3/24" becomes March 1, 2024.
						if (fieldOrder.indexOf("y") < fieldOrder.indexOf("d")) {
							Integer y, m;
							if (fieldOrder.indexOf("y") < fieldOrder.indexOf("m")) {
								y = new Integer(Double.valueOf(ar[0]).intValue());
								m = new Integer(Double.valueOf(ar[1]).intValue());
							} else {
								y = new Integer(Double.valueOf(ar[1]).intValue());
								m = new Integer(Double.valueOf(ar[0]).intValue());
							}
							if ((range.intValue() > 2 && y.intValue() < 100) || y.intValue() > 9999) {
								return null;
							}
							y = expandTwoDigitYear(y);
							c.setTime((Date) buildDate(y, new Integer(m.intValue() - 1), new Integer(1)));
						} else {
							// Otherwise the two numbers are month and day in the current year.
							// "m/d" normalises to "mdy", so "3/15" becomes March 15 of this year.
							Integer y = new Integer(c.get(Calendar.YEAR));
							if (fieldOrder.indexOf("d") < fieldOrder.indexOf("m")) {
								c.setTime((Date) buildDate(y, new Integer(Double.valueOf(ar[1]).intValue() - 1), new Integer(Double.valueOf(ar[0]).intValue())));
							} else {
								c.setTime((Date) buildDate(y, new Integer(Double.valueOf(ar[0]).intValue() - 1), new Integer(Double.valueOf(ar[1]).intValue())));
							}
						}
						if (timeParts != null)
							c.setTime((Date) applyTimeOfDay(timeParts[1], c.getTime()));
						else if (c != null)
							setTimeOfDay(c, 0, 0, 0);
						date = c.getTime();
					}
				} else if (ar.length == 1) {
					Integer y;
					// One number plus a month name is either a year, as in "Mar-24" with "mmm-yy"
					// giving March 1, 2024, or a day of the current year, as in "15-Mar" with
					// "d-mmm".
					if (month.intValue() > 0) {
						Integer m = month;
						if (fieldOrder.indexOf("y") < fieldOrder.indexOf("d")) {
							y = new Integer(Double.valueOf(ar[0]).intValue());
							if ((range.intValue() > 2 && y.intValue() < 100) || y.intValue() > 9999) {
								return null;
							}
							y = expandTwoDigitYear(y);
							c.setTime((Date) buildDate(y, new Integer(m.intValue() - 1), new Integer(1)));
						} else {
							y = new Integer(c.get(Calendar.YEAR));
							c.setTime((Date) buildDate(y, new Integer(m.intValue() - 1), new Integer(Double.valueOf(ar[0]).intValue())));
						}
						if (timeParts != null)
							c.setTime((Date) applyTimeOfDay(timeParts[1], c.getTime()));
						else if (c != null)
							setTimeOfDay(c, 0, 0, 0);
						date = c.getTime();
					} else {
						// the value has no separators: read each part by its position in the format
						if (format.length() == value.length()) {
							int day, m;
							day = m = y = 0;
							char ch;
							// The same index i walks both the format and the value, so even
							// escaped characters must line up one to one. For example, "mmddyy"
							// with "031524" gives m=3, day=15, y=24.
							for (int i = 0; i < format.length(); i++) {
								switch (format.charAt(i)) {
								case '\\':
									i++;
									break;
								case 'd':
									ch = value.charAt(i);
									day = day * 10 + Character.digit(ch, 10);
									break;
								case 'm':
									ch = value.charAt(i);
									m = m * 10 + Character.digit(ch, 10);
									break;
								case 'y':
									ch = value.charAt(i);
									y = y * 10 + Character.digit(ch, 10);
									break;
								}
							}
							// Converts the 1-based month to Calendar's zero-based index. A format
							// with no d letter leaves day at 0, which becomes 1.
							if (m > 0)
								m--;
							if (day == 0)
								day++;
							if ((range.intValue() > 2 && y < 100) || y > 9999) {
								return null;
							}
							y = expandTwoDigitYear(new Integer(y)).intValue();
							c.setTime((Date) buildDate(new Integer(y), new Integer(m), new Integer(day)));
							if (timeParts != null) {
								c.setTime((Date) applyTimeOfDay(timeParts[1], c.getTime()));
							} else if (c != null)
								setTimeOfDay(c, 0, 0, 0);
							date = c.getTime();
						}
					}
				}
			}
		} catch (IllegalArgumentException e) {
			// no such date (buildDate)
			date = null;
		}
		return date;
	}

	/**
	 * Finds the first "Name[i]" entry in monthNames and returns the name before the bracket. For
	 * example, 9 gives "September", because the full names come before "Sept" and "Sep". A number
	 * with no entry gives invalidText.
	 */
	public static String monthName(Integer i) {
		Matcher m = Pattern.compile("(\\w+)\\[" + i.intValue() + "\\]").matcher(monthNames);
		return m.find() ? m.group().substring(0, m.group().indexOf('[')) : invalidText;
	}

	/**
	 * Returns the letters m, d and y in the order of their first unescaped use, then appends any
	 * missing ones in m, d, y order. "yy-mm-dd" gives "ymd" and "mm/yy" gives "myd". The match is
	 * case-sensitive, so "MM" for minutes in "m/d/yy h:MM tt" is ignored and the result is "mdy".
	 */
	public static String normalizeDateFormat(String format) {
		String result = "";
		char c;
		for (int i = 0; i < format.length(); i++) {
			c = format.charAt(i);
			switch (c) {
			case '\\':
				i++;
				break;
			case 'm':
				if (result.indexOf('m') == -1) {
					result += 'm';
				}
				break;
			case 'd':
				if (result.indexOf('d') == -1) {
					result += 'd';
				}
				break;
			case 'y':
				if (result.indexOf('y') == -1) {
					result += 'y';
				}
				break;
			}
		}
		if (result.indexOf('m') == -1) {
			result += 'm';
		}
		if (result.indexOf('d') == -1) {
			result += 'd';
		}
		if (result.indexOf('y') == -1) {
			result += 'y';
		}
		return result;
	}

	/**
	 * Uses Java regex syntax for patternString and replaces every match.
	 */
	public static String replaceRegex(String input, String patternString, String replacement) {
		return input.replaceAll(patternString, replacement);
	}

	/**
	 * For any which other than "THESE", every field in doc first gets readonly. "THESE" changes
	 * only the named fields. "EXCEPT" with readonly true then sets the named fields back to false.
	 * With readonly false, "EXCEPT" leaves them false like the rest. Any other which ignores
	 * names.
	 */
	public static void setReadonlyFields(JsDoc doc, String which, Object names, Boolean readonly) {
		Object[] ar = toStringArray(names);
		if (!which.equals("THESE")) {
			for (int i = 0; i < doc.jsGet_numFields().intValue(); i++) {
				ScriptFormField f = (ScriptFormField) doc.jsFunction_getField(doc.jsFunction_getNthFieldName(new Integer(i)));
				f.jsSet_readonly(readonly);
			}
		}
		// After this flip, readonly holds the value the named fields should get; the test below
		// lets "EXCEPT" rewrite them only when that value is false.
		if (which.equals("EXCEPT")) {
			readonly = !readonly;
		}
		if (which.equals("THESE") || (which.equals("EXCEPT") && !readonly)) {
			for (int i = 0; i < ar.length; i++) {
				ScriptFormField f = (ScriptFormField) doc.jsFunction_getField(ar[i].toString());
				// A named field's array is used in place of the field itself, and each of its
				// entries is updated.
				ScriptFormField[] fa = f.jsFunction_getArray();
				for (int j = 0; j < fa.length; j++) {
					f = fa[j];
					f.jsSet_readonly(readonly);
				}
			}
		}
	}

	/**
	 * Expects the regex's text form "/source/flags": "/\d+/i" splits into "", "\d+" and "i". Only
	 * the i and m flags carry over to the Java pattern.
	 */
	private static Pattern toJavaPattern(NativeRegExp r) {
		String ar[] = r.toString().split("/");
		String regex = ar[1];
		int flags = 0;
		if (ar.length > 2) {
			if (ar[2].indexOf("i") >= 0) {
				flags = flags | Pattern.CASE_INSENSITIVE;
			}
			if (ar[2].indexOf("m") >= 0) {
				flags = flags | Pattern.MULTILINE;
			}
		}
		return Pattern.compile(regex, flags);
	}

	/**
	 * Date fields are untouched; the caller is responsible for setting them first.
	 */
	private static void setTimeOfDay(Calendar c, int hour, int minute, int second) {
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
	}

	/**
	 * args[0] is the which mode and args[1] the names, as in setReadonlyFields. A non-empty event
	 * value makes the fields read-only, and an empty one makes them editable.
	 */
	public static void setReadonlyFromEvent(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		String which = args.length > 0 ? args[0].toString() : "";
		Object names = args.length > 1 ? args[1] : null;
		Boolean readonly = evt.jsGet_value().toString().equals("") ? Boolean.FALSE : Boolean.TRUE;
		setReadonlyFields((JsDoc) ScriptableObject.getProperty(thisObj, "doc"), which, names, readonly);
	}

	private static boolean isAlphanumeric(char c) {
		return isDigit(c) || isLetter(c);
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private static boolean isLetter(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	/**
	 * Checks one input character against one mask character: '9' needs a digit, 'X' accepts
	 * anything, 'A' needs an ASCII letter, 'O' needs a letter or digit, and any other mask
	 * character must appear literally.
	 */
	private static boolean matchesMask(char c, char m) {
		boolean b = true;
		switch (m) {
		case '9':
			b = isDigit(c);
			break;
		case 'X':
			break;
		case 'A':
			b = isLetter(c);
			break;
		case 'O':
			b = isAlphanumeric(c);
			break;
		default:
			b = false;
			if (c == m) {
				b = true;
			}
			break;
		}
		return b;
	}

	/**
	 * A String is split on a comma plus an optional single space, so "a, b,c" gives ["a", "b",
	 * "c"]. A NativeArray is converted to an array, and anything else is cast to String[].
	 */
	public static Object[] toStringArray(Object names) {
		return names instanceof String ? Pattern.compile(",[ ]?").split(names.toString()) : names instanceof NativeArray ? ((NativeArray) names).toArray() : (String[]) names;
	}

	/**
	 * Keystroke pattern: an optional sign, digits and at most one comma, all optional, so an empty
	 * value or one still being typed passes.
	 */
	private static Pattern[] commaDecimalPartialPatterns() {
		return new Pattern[] { Pattern.compile("[+-]?\\d*,?\\d*") };
	}

	/**
	 * Rebuilds a number from the digit groups of the converted value. The first group is the
	 * integer part, and a second group becomes the fraction only when there are exactly two. Any
	 * '-' in the text makes the result negative; "-.5" gives the group "5", which becomes "0.5"
	 * and then -0.5. A value with no digits gives null.
	 */
	public static Double parseNumber(Object value) {
		if (value == null || value instanceof Undefined)
			return null;
		String ar[] = (String[]) (extractDigitGroups(ValueConverter.format(value)));
		if (ar != null && ar.length > 0) {
			StringBuffer s = new StringBuffer(ar[0]);
			if (ar.length == 2) {
				s.append(".");
				s.append(ar[1]);
			}
			if (value.toString().indexOf("-.") >= 0)
				s.insert(0, "0.");
			if (value.toString().indexOf("-") >= 0)
				s.insert(0, "-");
			return Double.valueOf(s.toString());
		}
		return null;
	}

	/**
	 * Years 50–99 map to 1950–1999, and 0–49 map to 2000–2049. Negative years and years of 100 or
	 * more are returned unchanged.
	 */
	public static Integer expandTwoDigitYear(Integer y) {
		if (y.intValue() < 100 && y.intValue() >= 50) {
			y = new Integer(y.intValue() + 1900);
		} else if (y.intValue() >= 0 && y.intValue() < 50) {
			y = new Integer(y.intValue() + 2000);
		}
		return y;
	}

	/**
	 * Returns the runs of digits as a String[], or null when there are none. A leading '.' or ','
	 * gets a "0" prefix, so ".5" gives ["0", "5"] and parseNumber reads it as 0.5.
	 */
	public static Object extractDigitGroups(String value) {
		Vector digitGroups = new Vector();
		if (value != null && value.length() > 0 && (value.charAt(0) == '.' || value.charAt(0) == ','))
			value = "0" + value;
		Matcher m = digitsPattern.matcher(value);
		while (m.find()) {
			digitGroups.add(m.group());
		}

		return digitGroups.size() >= 1 ? digitGroups.toArray(new String[digitGroups.size()]) : null;
	}

	/**
	 * args: [0] decimals, [1] width, [2] negative style (0 minus sign, 1 red text, 2 parentheses,
	 * 3 red text and parentheses), [4] currency symbol and [5] a flag that puts the symbol before
	 * the number. args[3] is not read. A value with no digits clears the field.
	 */
	public static void formatNumber(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		int nDec = args.length > 0 ? Double.valueOf(args[0].toString()).intValue() : -1;
		int fill = args.length > 1 ? Double.valueOf(args[1].toString()).intValue() : -1;
		int format = args.length > 2 ? Double.valueOf(args[2].toString()).intValue() : -1;
		String curSymbol = args.length > 4 ? args[4].toString() : null;
		boolean sep_b = args.length > 5 ? new Boolean(args[5].toString()).booleanValue() : false;
		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		Double d = parseNumber(evt.jsGet_value());
		if (d == null) {
			evt.jsSet_value("");
		} else {
			int sign = d < 0 ? -1 : 1;
			ScriptFormField f = (ScriptFormField) (evt.jsGet_target());
			// Styles 1 and 3 colour the field by sign: black for zero or positive, red for
			// negative.
			if (format == 1 || format == 3) {
				if (sign > 0) {
					f.jsSet_textColor(Color.BLACK);
				} else {
					f.jsSet_textColor(Color.RED);
				}
			}
			Object[] argArray = { "%," + fill + "." + nDec + "f", ValueConverter.format(d) };
			String s = new String(JsUtil.jsFunction_printf(cx, thisObj, argArray, funObj));
			// The minus from printf stays only for style 0 with the symbol after the number.
			// Otherwise it is stripped so it can go before the symbol or be replaced by
			// parentheses.
			s = format == 0 && !sep_b || s.charAt(0) != '-' ? s : s.substring(1);
			String prepend = sign < 0 && sep_b && format == 0 ? "-" : "";
			if ((format == 2 || format == 3) && sign < 0) {
				prepend += "(";
			}
			// If printf gives "-1,234.50" for style 0 with symbol "$" placed first, the result is
			// "-$1,234.50"; with style 2 it is "($1,234.50)".
			String append = sep_b ? prepend + curSymbol : prepend;
			append += s;
			append += sep_b ? "" : curSymbol;
			append = (format == 2 || format == 3) && sign < 0 ? append + ")" : append;
			evt.jsSet_value(append);
		}
	}

	/**
	 * Returns null when p does not match. Otherwise it returns {input with the first match cut
	 * out, the matched text}.
	 */
	public static String[] removeMatch(Object p, String inputString) {
		String[] r = null;
		Matcher m = ((Pattern) p).matcher(inputString);
		if (m.find()) {
			r = new String[2];
			r[0] = inputString.substring(0, m.start()) + inputString.substring(m.end());
			r[1] = m.group();
		}
		return r;
	}

	private static Pattern[] dotDecimalPartialPatterns() {
		return new Pattern[] { Pattern.compile("[+-]?\\d*\\.?\\d*") };
	}

	/**
	 * Counts unescaped 'y' letters: "mmm d, yyyy" gives 4 and "m/d/yy" gives 2. parseDate treats
	 * more than 2 as a demand for a full year.
	 */
	public static Integer countYearMarkers(String format) {
		int result = 0;
		char c;
		for (int i = 0; i < format.length(); i++) {
			c = format.charAt(i);
			switch (c) {
			case '\\':
				i++;
				break;
			case 'y':
				result++;
				break;
			}
		}
		return new Integer(result);
	}

	/**
	 * args[0] selects 0 ZIP, 1 ZIP+4, 2 phone or 3 SSN; any other number does nothing. Keystrokes
	 * are tested against partial patterns and commits against full ones. A failure always sets rc
	 * to false, but only a failed commit raises the alert.
	 */
	public static void validateSpecialFormat(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		Object newValue = getNewFieldValue(evt);
		if (newValue != null && args.length > 0) {
			Pattern[] ar;
			Pattern[] ar2;
			switch (Double.valueOf(args[0].toString()).intValue()) {
			case 0:
				ar2 = zipPatterns;
				ar = partialZipPatterns;
				break;
			case 1:
				ar2 = zipPlus4Patterns;
				ar = zipPlus4PartialPatterns;
				break;
			case 2:
				ar2 = phonePatterns;
				ar = phonePartialPatterns;
				break;
			case 3:
				ar2 = ssnPatterns;
				ar = ssnPartialPatterns;
				break;
			default:
				return;
			}
			if (!matchesAnyPattern(evt.jsGet_willCommit().booleanValue() ? ar2 : ar, newValue.toString())) {
				if (evt.jsGet_willCommit()) {
					Object[] alertArgs = new Object[1];
					String msg = formatErrorMessage + " [ " + ((ScriptFormField) evt.jsGet_target()).jsGet_name() + " ]";
					alertArgs[0] = msg;
					getApp(thisObj).jsFunction_alert(cx, thisObj, alertArgs, funObj);
				}
				evt.jsSet_rc(Boolean.FALSE);
			}
		}
	}

	private static boolean isMaskDigit(char c) {
		return c == '9' || c == 'X' || c == 'A' || c == 'O';
	}

	/**
	 * Compiles a String[] or NativeArray of regex sources case-insensitively. Null or any other
	 * type gives an empty array.
	 */
	public static Object[] compilePatterns(Object patterns) {
		String[] ar;
		if (patterns == null || !(patterns instanceof String[])) {
			if (patterns instanceof NativeArray) {
				ar = new String[((NativeArray) patterns).size()];
				((NativeArray) patterns).toArray(ar);
			} else {
				return new String[0];
			}
		} else {
			ar = (String[]) patterns;
		}
		Pattern[] cpatterns = new Pattern[ar.length];
		for (int i = 0; i < ar.length; i++) {
			cpatterns[i] = Pattern.compile(ar[i], Pattern.CASE_INSENSITIVE);
		}
		return cpatterns;
	}

	/**
	 * The partial phone patterns accept any prefix of the full forms, including an open or closed
	 * parenthesised area code, and "011" followed by digits and separators.
	 */
	private static Pattern[] phonePartialPatterns() {
		return new Pattern[] { Pattern.compile("\\d{0,3}(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"), Pattern.compile("\\(\\d{0,3}"),
				Pattern.compile("\\(\\d{0,3}\\)(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"), Pattern.compile("\\(\\d{0,3}(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"),
				Pattern.compile("\\d{0,3}\\)(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"), Pattern.compile("011(\\.|[- \\d])*") };
	}

	/**
	 * Tries the month patterns in table order, so full names win over their abbreviations
	 * ("September" before "Sept" before "Sep"), and maps the first name found to its number. The
	 * final catch-all pattern matches empty text, which monthNumberOf turns into 0.
	 */
	public static Integer parseMonthNumber(String value) {
		Matcher p;
		for (int i = 0; i < monthNamePatterns.length; i++) {
			p = monthNamePatterns[i].matcher(value);
			if (p.find())
				return monthNumberOf(p.group());
		}
		return new Integer(0);
	}

	/**
	 * A null event gives "". On commit the value is used as is. On a keystroke the selected span
	 * of the value is replaced by the change: value "12345" with selection 2 to 3 and change "x"
	 * gives "12x45". A negative or missing selection bound contributes nothing from that side.
	 */
	public static Object getNewFieldValue(Object o) {
		Object newValue = null;
		if (o == null)
			newValue = "";
		else {
			JsEvent evt = (JsEvent) o;
			Object value = evt.jsGet_value();
			if (evt.jsGet_willCommit()) {
				newValue = value;
			} else {
				String left = value != null && evt.jsGet_selStart() != null && evt.jsGet_selStart().intValue() >= 0 ? value.toString().substring(0, evt.jsGet_selStart().intValue())
						: "";
				String right = value != null && evt.jsGet_selEnd() != null && evt.jsGet_selEnd().intValue() >= 0 && evt.jsGet_selEnd().intValue() <= value.toString().length() ? value
						.toString().substring(evt.jsGet_selEnd().intValue(), value.toString().length()) : "";
				newValue = left + evt.jsGet_change() + right;
			}
		}
		return newValue;
	}

	/**
	 * args[0] picks 0 "HH:MM", 1 "h:MM tt", 2 "HH:MM:ss" or 3 "h:MM:ss tt". The value is read as a
	 * time of day today, and unreadable text clears the field.
	 */
	public static void formatTime(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		if (evt.jsGet_value() != null) {
			int formatIndex = args.length > 0 ? Double.valueOf(args[0].toString()).intValue() : -1;
			Date d = (Date) applyTimeOfDay((String) evt.jsGet_value(), null);
			if (d == null)
				evt.jsSet_value("");
			else {
				String formatters[] = { "HH:MM", "h:MM tt", "HH:MM:ss", "h:MM:ss tt" };
				Object[] argArray = { formatters[formatIndex], d };
				evt.jsSet_value(JsUtil.jsFunction_printd(cx, thisObj, argArray, funObj));
			}
		}
	}

	private static Pattern[] ssnPartialPatterns() {
		return new Pattern[] { Pattern.compile("\\d{0,3}(\\.|[- ])?\\d{0,2}(\\.|[- ])?\\d{0,4}") };
	}

	/**
	 * Removes the pm marker and keeps it, removes any am marker and drops it, then cuts out the
	 * first h:m:s or h:m time. "3/15/24 2:30 pm" gives {"3/15/24  ", "2:30pm"}. With no time it
	 * returns null.
	 */
	public static Object parseTimeString(String timeString) {
		String a[], amString = "";
		a = removeMatch(pmPattern, timeString);
		if (a != null) {
			amString = a[1];
			timeString = a[0];
		}
		a = removeMatch(amPattern, timeString);
		if (a != null)
			timeString = a[0];
		if ((a = removeMatch(timeSecondsPattern, timeString)) != null) {
			String temp = a[1];
			a[1] = temp + amString;
		} else if ((a = removeMatch(timePattern, timeString)) != null) {
			String temp = a[1];
			a[1] = temp + amString;
		} else
			a = null;
		return a;
	}

	/**
	 * Multiplies the value by 100 in float arithmetic before printf and then appends "%": "0.125"
	 * with 1 decimal gives "12.5%". An empty value clears the field.
	 */
	public static void formatPercent(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		if (evt.jsGet_value() == null || evt.jsGet_value().equals("")) {
			evt.jsSet_value("");
			return;
		}
		int nDec = args.length > 0 ? Double.valueOf(args[0].toString()).intValue() : -1;
		int fill = args.length > 1 ? Double.valueOf(args[1].toString()).intValue() : -1;
		String s = Float.valueOf(evt.jsGet_value().toString()).floatValue() * 100.0 + "";
		String format = "%," + fill + "." + nDec + "f";
		if (s.equals("")) {
			evt.jsSet_value(s);
		} else {
			s = JsUtil.jsFunction_printf(cx, thisObj, new Object[] { format, s }, funObj);
			evt.jsSet_value(s + "%");
		}
	}

	private static Pattern[] zipPatterns() {
		return new Pattern[] { Pattern.compile("\\d{5}") };
	}

	/**
	 * A product starts at 1 so the first factor is not multiplied by zero; all other functions
	 * start at 0.
	 */
	public static Double defaultAggregateValue(String functionName) {
		return functionName.equals("PRD") ? new Double(1) : new Double(0);
	}

	/**
	 * args[0] is the printd format. The value is parsed only as a time of day, so it needs two or
	 * three numbers and gives today at that time.
	 */
	public static void formatDateAuto(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		if (evt.jsGet_value() != null) {
			String format = "";
			if (args.length > 0)
				format = args[0].toString();
			Date d = (Date) applyTimeOfDay(evt.jsGet_value().toString(), null);
			if (d == null)
				evt.jsSet_value("");
			else {
				Object[] argArray = { format, d };
				evt.jsSet_value(JsUtil.jsFunction_printd(cx, thisObj, argArray, funObj));
			}
		}
	}

	/**
	 * Full phone forms: seven digits, ten digits, ten digits with a parenthesised area code, and
	 * "011" followed by any digits and separators.
	 */
	private static Pattern[] phonePatterns() {
		return new Pattern[] { Pattern.compile("\\d{3}(\\.|[- ])?\\d{4}"), Pattern.compile("\\d{3}(\\.|[- ])?\\d{3}(\\.|[- ])?\\d{4}"),
				Pattern.compile("\\(\\d{3}\\)(\\.|[- ])?\\d{3}(\\.|[- ])?\\d{4}"), Pattern.compile("011(\\.|[- \\d])*") };
	}

	/**
	 * Searches monthNames case-insensitively for the name followed by "[number]" and returns that
	 * number. "sept" finds "Sept[9]" and returns 9. An empty or unknown name gives 0.
	 */
	public static Integer monthNumberOf(String monthName) {
		Matcher m = Pattern.compile(monthName + "\\[(\\d++)\\]", Pattern.CASE_INSENSITIVE).matcher(monthNames);
		if (monthName == null || monthName.equals("") || !m.find()) {
			return new Integer(0);
		}
		String t = m.group();
		return new Integer(t.substring(t.indexOf('[') + 1, t.length() - 1));
	}

	/**
	 * Only indexes 0 to 13 are used; any other style leaves the event untouched.
	 */
	public static void formatDatePreset(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		int style = args.length > 0 ? Double.valueOf(args[0].toString()).intValue() : -1;
		String styles[] = { "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd", "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt",
				"m/d/yy HH:MM" };
		if (style > -1 && style < styles.length) {
			String[] ar = { styles[style] };
			formatDate(cx, thisObj, ar, funObj);
		}
	}

	private static Pattern[] zipPlus4PartialPatterns() {
		return new Pattern[] { Pattern.compile("\\d{0,5}(\\.|[- ])?\\d{0,4}") };
	}

	/**
	 * Passes args[0] and args[1] on as the decimals and separator arguments; validateNumber reads
	 * only the separator.
	 */
	public static void keystrokeNumber(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

		Object[] ar = { args.length > 0 ? args[0] : null, (args.length > 1) ? args[1] : null, new Integer(0), new Integer(0), "", Boolean.TRUE };
		validateNumber(cx, thisObj, ar, funObj);
	}

	/**
	 * Commit patterns accepting either '.' or ',' as the decimal mark: "1,5", ",5" and "1," all
	 * match.
	 */
	private static Pattern[] separatorDecimalPatterns() {
		return new Pattern[] { Pattern.compile("[+-]?\\d+([.,]\\d+)?"), Pattern.compile("[+-]?[.,]\\d+"), Pattern.compile("[+-]?\\d+[.,]") };
	}

	/**
	 * Only commits are checked. A value that parseDate cannot read with args[0] triggers an alert
	 * naming the field and sets rc to false.
	 */
	public static void validateDate(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		String format = args.length > 0 ? args[0].toString() : "";
		if (evt.jsGet_willCommit() && parseDate(getNewFieldValue(evt).toString(), format) == null) {
			if (evt.jsGet_willCommit()) {
				Object[] alertArgs = new Object[2];
				String msg = dateErrorMessage + " [ " + ((ScriptFormField) evt.jsGet_target()).jsGet_name() + " ]";
				alertArgs[0] = msg;
				alertArgs[1] = new Integer(0);
				getApp(thisObj).jsFunction_alert(cx, thisObj, alertArgs, funObj);
			}
			evt.jsSet_rc(Boolean.FALSE);
		}
	}

	private static Pattern[] zipPlus4Patterns() {
		return new Pattern[] { Pattern.compile("\\d{5}(\\.|[- ])?\\d{4}") };
	}

	/**
	 * Style 0 is ZIP, 1 is ZIP+4 and 3 is SSN. Style 2 uses the ten-digit phone mask when applying
	 * a ten-digit mask to the value gives at least ten characters, and the seven-digit one
	 * otherwise. An unknown style applies an empty mask.
	 */
	public static void formatSpecial(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		Object value = evt.jsGet_value();
		String mask = "";
		if (value != null) {
			int style = args.length > 0 ? Double.valueOf(args[0].toString()).intValue() : -1;
			switch (style) {
			case 0:
				mask = "99999";
				break;
			case 1:
				mask = "99999-9999";
				break;
			case 2:
				mask = JsUtil.jsFunction_printx("9999999999", value.toString()).length() >= 10 ? "(999) 999-9999" : "999-9999";
				break;
			case 3:
				mask = "999-99-9999";
				break;
			}
			evt.jsSet_value(JsUtil.jsFunction_printx(mask, value.toString()));
		}
	}

	private static Pattern[] ssnPatterns() {
		return new Pattern[] { Pattern.compile("\\d{3}(\\.|[- ])?\\d{2}(\\.|[- ])?\\d{4}") };
	}

	/**
	 * args[0] names the function (AVG, SUM, PRD, MIN or MAX) and args[1] the source fields. Every
	 * entry of each named field's array is parsed and folded into the result, which becomes the
	 * event value. Any exception is logged and leaves the value unset.
	 */
	public static void calculateField(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		try {
			JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
			String functionName = args.length > 0 ? args[0].toString() : "";
			Object names = args.length > 1 ? args[1] : null;
			Double o = defaultAggregateValue(functionName);
			Object[] ar = toStringArray(names);
			int numValues = 0;
			for (int i = 0; i < ar.length; i++) {
				JsDoc doc = (JsDoc) ScriptableObject.getProperty(thisObj, "doc");
				ScriptFormField f = (ScriptFormField) doc.jsFunction_getField(ar[i].toString());
				ScriptFormField[] fa = f.jsFunction_getArray();
				for (int j = 0; j < fa.length; j++) {
					f = fa[j];
					Double d = parseNumber(f.jsGet_value());
					// MIN and MAX start from the first value rather than 0, so MIN over 4 and 9
					// gives 4, not 0.
					if ((i == 0 && j == 0) && (functionName.equals("MIN") || functionName.equals("MAX")))
						o = d;
					o = applyAggregate(functionName, o, d);
					numValues++;
				}
			}
			// For AVG, entries with no number count as 0 but still add to the count: values 2, 3
			// and empty average to 5/3.
			evt.jsSet_value(functionName.equals("AVG") && numValues > 0 ? new Double(o.doubleValue() / numValues) : o);
		} catch (Exception e) {
			Log.e("error calculating field", Log.getStackTraceString(e));
		}
	}

	/**
	 * Commit patterns for a dot decimal: "1.5", ".5" and "1." match; a second dot does not.
	 */
	private static Pattern[] dotDecimalPatterns() {
		return new Pattern[] { Pattern.compile("[+-]?\\d+(\\.\\d+)?"), Pattern.compile("[+-]?\\.\\d+"), Pattern.compile("[+-]?\\d+\\.") };
	}

	/**
	 * The same format string is used to parse the value and to print it back, so "3/15/24" with
	 * "mm/dd/yy" is rewritten in that layout. Unreadable text clears the field.
	 */
	public static void formatDate(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		if (evt.jsGet_value() != null) {
			String format = null;
			format = args.length > 0 ? args[0].toString() : "";
			Date d = (Date) parseDate(evt.jsGet_value().toString(), format);
			if (d == null)
				evt.jsSet_value("");
			else {
				Object[] argArray = { format, d };
				evt.jsSet_value(JsUtil.jsFunction_printd(cx, thisObj, argArray, funObj));
			}
		}
	}

	/**
	 * Full names come before abbreviations, and "Sept" before "Sep", because parseMonthNumber
	 * takes the first pattern that finds a match.
	 */
	private static Pattern[] monthPatterns() {
		return new Pattern[] { Pattern.compile("January", Pattern.CASE_INSENSITIVE), Pattern.compile("February", Pattern.CASE_INSENSITIVE), Pattern.compile("March", Pattern.CASE_INSENSITIVE),
				Pattern.compile("April", Pattern.CASE_INSENSITIVE), Pattern.compile("May", Pattern.CASE_INSENSITIVE), Pattern.compile("June", Pattern.CASE_INSENSITIVE),
				Pattern.compile("July", Pattern.CASE_INSENSITIVE), Pattern.compile("August", Pattern.CASE_INSENSITIVE), Pattern.compile("September", Pattern.CASE_INSENSITIVE),
				Pattern.compile("October", Pattern.CASE_INSENSITIVE), Pattern.compile("November", Pattern.CASE_INSENSITIVE), Pattern.compile("December", Pattern.CASE_INSENSITIVE),
				Pattern.compile("Sept", Pattern.CASE_INSENSITIVE), Pattern.compile("Jan", Pattern.CASE_INSENSITIVE), Pattern.compile("Feb", Pattern.CASE_INSENSITIVE),
				Pattern.compile("Mar", Pattern.CASE_INSENSITIVE), Pattern.compile("Apr", Pattern.CASE_INSENSITIVE), Pattern.compile("Jun", Pattern.CASE_INSENSITIVE),
				Pattern.compile("Jul", Pattern.CASE_INSENSITIVE), Pattern.compile("Aug", Pattern.CASE_INSENSITIVE), Pattern.compile("Sep", Pattern.CASE_INSENSITIVE),
				Pattern.compile("Oct", Pattern.CASE_INSENSITIVE), Pattern.compile("Nov", Pattern.CASE_INSENSITIVE), Pattern.compile("Dec", Pattern.CASE_INSENSITIVE),
				Pattern.compile("(?:)", Pattern.CASE_INSENSITIVE) };
	}

	/**
	 * args[0] is a mask built from 9, X, A and O placeholders and literal characters. On commit
	 * the value must fill every placeholder. On a keystroke, literal mask characters are inserted
	 * into the change as the typing reaches them.
	 */
	public static void keystrokeMask(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		String mask = "";
		if (args.length > 0)
			mask = args[0].toString();
		Object newValue = getNewFieldValue(evt);
		if (newValue == null || mask.length() == 0) {
			return;
		}
		String msg = formatErrorMessage + " = \"" + mask + "\"";
		if (evt.jsGet_willCommit()) {
			// A placeholder at or past the value's length means the value is incomplete. With mask
			// "999-9999", "555-12" has length 6 and placeholder 6 is unfilled, so the value is
			// rejected.
			if (indexOfDigit(mask, newValue.toString().length()) != -1) {
				if (!evt.jsGet_silenceErrors()) {
					Object[] alertArgs = new Object[1];
					alertArgs[0] = msg;
					getApp(thisObj).jsFunction_alert(cx, thisObj, alertArgs, funObj);
				}
				evt.jsSet_rc(Boolean.FALSE);
			} else {
				// A complete value gets any trailing literal characters of the mask appended.
				evt.jsSet_value(evt.jsGet_value() + mask.substring(newValue.toString().length(), mask.length()));
			}
		} else {
			// walk the new value against the mask, inserting literal mask characters into the change where needed
			int y = 0, z = 0, digitIndex;
			int insertions = 0;
			int selStart = evt.jsGet_selStart();
			for (int i = 0; i < newValue.toString().length(); i++) {
				char c = newValue.toString().charAt(i);
				// y is the mask position matched against character i of the new value. Characters
				// beyond the end of the mask never match.
				boolean b = mask.length() > y ? matchesMask(c, mask.charAt(y)) : false;
				if (!b) {
					digitIndex = indexOfDigit(mask, y);
					z = evt.jsGet_selStart().intValue() + evt.jsGet_change().length() + insertions;
					// Literals are inserted only when the mask is at a literal, a later
					// placeholder accepts the character, and the character lies inside the span of
					// the change being typed. Anything else rejects the keystroke.
					if (!(y >= mask.length() || isMaskDigit(mask.charAt(y)) || digitIndex == -1 || !(matchesMask(c, mask.charAt(digitIndex)))
							|| i + insertions < selStart || i + insertions > z)) {
						String mid = mask.substring(y, digitIndex);
						// With mask "999-9999", value "555" and "1" typed at position 3, the mask
						// has '-' at 3, so the change becomes "-1" and y jumps to placeholder 4.
						evt.jsSet_change(evt.jsGet_change().substring(0, i + insertions - selStart) + mid + evt.jsGet_change().substring(i + insertions - selStart));
						insertions += mid.length();
						y = digitIndex;
					} else {
						if (!evt.jsGet_silenceErrors()) {
							Object[] alertArgs = new Object[1];
							alertArgs[0] = msg;
							getApp(thisObj).jsFunction_alert(cx, thisObj, alertArgs, funObj);
						}
						evt.jsSet_rc(Boolean.FALSE);
						return;
					}
				}
				y++;
			}
		}
	}

	private static Pattern[] partialZipPatterns() {
		return new Pattern[] { Pattern.compile("\\d{0,5}") };
	}

	/**
	 * Only commits are checked. A value that does not read as a time of day raises an alert unless
	 * errors are silenced, and sets rc to false.
	 */
	public static void validateDateDefault(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		if (evt.jsGet_willCommit() && applyTimeOfDay(evt.jsGet_value().toString(), null) == null) {
			if (evt.jsGet_willCommit() && !evt.jsGet_silenceErrors()) {
				String errorMessage = formatErrorMessage;
				if (evt.jsGet_target() != null) {
					errorMessage += " [ " + ((ScriptFormField) evt.jsGet_target()).jsGet_name() + " ]";
				}
				Object[] alertArgs = { errorMessage };
				getApp(thisObj).jsFunction_alert(cx, thisObj, alertArgs, funObj);
			}
			evt.jsSet_rc(Boolean.FALSE);
		}
	}

	/**
	 * Picks one of the fourteen preset formats by args[0] and checks the value as validateDate
	 * does.
	 */
	public static void validateDatePreset(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		int style = args.length > 0 ? Double.valueOf(args[0].toString()).intValue() : -1;
		String[] formatters = new String[] { "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd", "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy",
				"m/d/yy h:MM tt", "m/d/yy HH:MM" };
		String format = formatters[style];
		validateDate(cx, thisObj, new Object[] { format }, funObj);
	}

	/**
	 * args[1] above 1 selects patterns that accept a comma or dot as the decimal mark; anything
	 * else allows only a dot. Keystrokes use the partial patterns and commits the full ones.
	 */
	public static void validateNumber(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		Pattern patterns[], epatterns[];
		Object newValue = getNewFieldValue(evt);
		if (newValue == null)
			return;
		int sep = args.length > 1 ? Double.valueOf(args[1].toString()).intValue() : -1;
		if (sep > 1) {
			epatterns = separatorDecimalPatterns;
			patterns = commaDecimalPartialPatterns;
		} else {
			epatterns = dotDecimalPatterns;
			patterns = dotDecimalPartialPatterns;
		}
		if (!matchesAnyPattern(evt.jsGet_willCommit().booleanValue() ? epatterns : patterns, newValue.toString())) {
			if (evt.jsGet_willCommit() && !evt.jsGet_silenceErrors()) {
				String errorMessage = formatErrorMessage;
				if (evt.jsGet_target() != null) {
					errorMessage += " [ " + ((ScriptFormField) evt.jsGet_target()).jsGet_name() + " ]";
				}
				Object[] alertArgs = { errorMessage };
				getApp(thisObj).jsFunction_alert(cx, thisObj, alertArgs, funObj);
			}
			evt.jsSet_rc(Boolean.FALSE);
		}
		// Runs after the pattern check, so on commit in comma mode the stored value always has its
		// commas turned into dots, e.g. "+1,5" becomes "+1.5".
		if (evt.jsGet_willCommit() && sep > 1) {
			evt.jsSet_value(evt.jsGet_value().toString().replaceAll(",", "."));
		}
	}

	/**
	 * args are a lower-bound flag, the lower limit, an upper-bound flag and the upper limit. A
	 * comma in the value is read as a decimal dot. An empty value is skipped.
	 */
	public static void validateRange(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		JsEvent evt = (JsEvent) ScriptableObject.getProperty(thisObj, "event");
		Boolean gtActive = null;
		Double gtLimit = null;
		Boolean ltActive = null;
		Double ltLimit = null;
		String msg = "";

		if (evt.jsGet_value().equals(""))
			return;
		if (args.length > 0)
			gtActive = Boolean.valueOf(args[0].toString());
		if (args.length > 1)
			gtLimit = Double.valueOf(args[1].toString());
		if (args.length > 2)
			ltActive = Boolean.valueOf(args[2].toString());
		if (args.length > 3)
			ltLimit = Double.valueOf(args[3].toString());

		String numberString = evt.jsGet_value().toString().replace(',', '.');
		// When both bounds are active, rangeMessage reports both limits. Otherwise only the active
		// bound is checked and named in its own message.
		if (gtActive != null && ltActive != null && gtActive.booleanValue() && ltActive.booleanValue())
			if (Double.parseDouble(numberString) < gtLimit.doubleValue() || Double.parseDouble(numberString) > ltLimit.doubleValue())
				msg = JsUtil.jsFunction_printf(cx, thisObj, new Object[] { rangeMessage, gtLimit, ltLimit }, funObj);
			else
				msg = "";
		else if (gtActive != null && gtActive.booleanValue())
			if (Double.parseDouble(numberString) < gtLimit.doubleValue())
				msg = JsUtil.jsFunction_printf(cx, thisObj, new Object[] { minMessage, gtLimit }, funObj);
			else
				msg = "";
		else if (ltActive != null && ltActive.booleanValue())
			if (Double.parseDouble(numberString) > ltLimit.doubleValue())
				msg = JsUtil.jsFunction_printf(cx, thisObj, new Object[] { maxMessage, ltLimit }, funObj);
			else
				msg = "";
		// A non-empty message means the value is out of range: the alert shows it and rc is set to
		// false.
		if (msg != "") {
			Object[] alertArgs = new Object[] { msg };
			getApp(thisObj).jsFunction_alert(cx, thisObj, alertArgs, funObj);
			evt.jsSet_rc(Boolean.FALSE);
		}
	}
}
