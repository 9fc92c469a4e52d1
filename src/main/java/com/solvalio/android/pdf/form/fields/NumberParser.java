package com.solvalio.android.pdf.form.fields;

/**
 * Numbers of the XFA template: plain numbers and lengths with their unit.
 */
final class NumberParser {
	private NumberParser() {
	}

	/**
	 * null gives 0. A plain number is returned as it is, with no conversion; anything else is read
	 * as a length in millimetres.
	 */
	static double toDouble(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return parseLength(s);
		}
	}

	/**
	 * A length in millimetres, from a value in in, cm, mm or pt (mm when no unit).
	 */
	static double parseLength(String s) {
		String t = s.trim();
		int end = t.length();
		// Trailing letters form the unit: "2.5in" splits into 2.5 and "in". An unknown unit counts
		// as mm, and a value that is not a number gives 0.
		while (end > 0 && Character.isLetter(t.charAt(end - 1))) {
			end--;
		}
		double value;
		try {
			value = Double.parseDouble(t.substring(0, end));
		} catch (NumberFormatException e) {
			return 0;
		}
		String unit = t.substring(end);
		if (unit.equals("in")) { //$NON-NLS-1$
			return value * 25.4;
		} else if (unit.equals("cm")) { //$NON-NLS-1$
			return value * 10;
		} else if (unit.equals("pt")) { //$NON-NLS-1$
			// There are 72 points to the inch, so 36pt gives 12.7 mm.
			return value * 25.4 / 72;
		}
		return value;
	}
}
