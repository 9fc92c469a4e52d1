/*
 * Converts field text into the numbers or strings given to scripts, prints numbers back as text,
 * and flattens script arrays into Java arrays. parse feeds values in; format, join and toArray
 * turn script results back into text or arrays.
 */
package com.solvalio.notes.javascript.format;

import java.text.NumberFormat;

import org.mozilla.javascript.NativeArray;

public class ValueConverter {
	public static Object parse(String value) {
		Object parsedValue;
		// Null or blank input becomes the empty string, so parse never returns null.
		if (value == null || value.trim().equals("")) {
			parsedValue = value = "";
		} else {
			try {
				Double val = new Double(value);
				// A whole-valued number such as "3.0" becomes Integer 3, while "2.5" stays a
				// Double; "1e10" also stays a Double, because intValue saturates at
				// Integer.MAX_VALUE and no longer equals it.
				if (val.equals(new Double(val.intValue())))
					parsedValue = new Integer(val.intValue());
				else
					parsedValue = val;
			} catch (NumberFormatException e) {
				parsedValue = value;
			}
		}

		return parsedValue;
	}

	public static String format(Object value) {
		if (value instanceof Double) {
			NumberFormat nf = NumberFormat.getInstance();
			// Keeps every fractional digit and drops thousands separators, so 1234.5 prints as
			// "1234.5" rather than "1,234.5"; the decimal sign follows the default locale.
			nf.setMaximumFractionDigits(Integer.MAX_VALUE);
			nf.setGroupingUsed(false);
			return nf.format(value);
		} else {
			return value.toString();
		}
	}

	/**
	 * Needs at least one element, since vals[0] is read before the loop; {1, "a"} gives "1, a".
	 */
	public static String join(Object vals[]) {
		StringBuffer sb = new StringBuffer(vals[0].toString());
		for (int i = 1; i < vals.length; i++) {
			sb.append(", " + vals[i].toString());
		}

		return sb.toString();
	}

	/**
	 * @return the given array if fedobject is an Object[], the elements of a NativeArray, or a one-element array holding a scalar value.
	 */
	public static Object[] toArray(Object fedobject) {
		Object[] convObject;
		if (fedobject instanceof Object[]) {
			convObject = (Object[]) fedobject;
		} else if (fedobject instanceof NativeArray) {
			NativeArray narray = (NativeArray) fedobject;
			convObject = narray.toArray();
		} else {
			// scalar value (string for example)
			convObject = new Object[] { fedobject };
		}

		return convObject;
	}
}
