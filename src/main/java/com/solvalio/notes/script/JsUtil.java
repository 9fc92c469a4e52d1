/*
 * Script "Util" object offering printf, printd and printx. printf walks the format string and cuts
 * each % spec up to its first d, f, s or x. It hands each spec with the next argument to
 * formatSpec, which splits out the separator style, modifiers, width and precision and then
 * dispatches to padLeft, formatInteger or formatFloat. printd turns an Acrobat date pattern into a
 * SimpleDateFormat pattern, or builds a PDF date string. printx delegates to MaskFormatter.
 */
package com.solvalio.notes.script;

import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.notes.javascript.format.MaskFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JsUtil extends ScriptableObject {

	/**
	 * Returns the smallest non-negative entry, or -1 if every entry is -1. For example
	 * [12,-1,7,-1] gives 7. The first loop seeds min with a real position so that -1 never wins
	 * the Math.min.
	 */
	private static int minPositive(int[] positions) {
		int min = -1;

		for (int i = 0; i < positions.length; i++) {
			if (positions[i] > -1) {
				min = positions[i];
				break;
			}
		}

		for (int i = 0; i < positions.length; i++) {
			if (positions[i] > -1)
				min = Math.min(min, positions[i]);
		}

		return min;
	}

	private static Double parseNumber(String value) throws ParseException {
		double parsedValue;
		try {
			parsedValue = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			// When plain parsing fails, French locale rules are tried, so "3,5" gives 3.5. Text
			// with no leading number throws ParseException.
			parsedValue = NumberFormat.getInstance(Locale.FRANCE).parse(value).doubleValue();
		}
		
		return parsedValue;
	}
	
	/**
	 * Prepends spaces until the string is afterSpace long. A width of -1 (no width) or a string
	 * already as long leaves it unchanged.
	 */
	private static String padLeft(int afterSpace, String string) {
		String leftPad = "";

		if (afterSpace > string.length()) {
			for (int i = 0; i < afterSpace - string.length(); i++)
				leftPad += " ";
		}

		leftPad += string;

		return leftPad;
	}

	private static String formatFloat(int separatorStyle, String modifier, int width, int afterDecimal, String value) {
		String formatted = "";

		Double parsedValue;
		try {
			parsedValue = parseNumber(value);
		} catch (ParseException e) {
			// A value that cannot be parsed is returned as given, unformatted.
			return value;
		}
		
		DecimalFormat df = createFormat(separatorStyle);
		df.setMinimumFractionDigits(afterDecimal);
		df.setMaximumFractionDigits(afterDecimal);
		// The absolute value is formatted, so the sign can be written separately and zero fill can
		// go between the sign and the digits.
		String number = df.format(Math.abs(parsedValue));

		// '+' forces a plus on non-negatives, negatives always get '-', and ' ' gives a leading
		// space to non-negatives when '+' is absent.
		if (modifier.indexOf('+') > -1 && parsedValue >= 0) {
			formatted += '+';
		} else if (modifier.indexOf('+') > -1 && parsedValue < 0 || parsedValue < 0) {
			formatted += '-';
		} else if (modifier.indexOf(' ') > -1)
			formatted += ' ';

		// the fill makes up the width: zeros go after the sign, spaces before it
		if (width > formatted.length() + number.length()) {
			// Example: modifiers "0", width 8, precision 2 and -3.5 give "-" and "3.50", five
			// characters, so three zeros are added: "-0003.50". Without '0', three spaces go in
			// front: "   -3.50".
			int fillChar = modifier.indexOf('0') > -1 ? '0' : ' ';

			for (int i = formatted.length() + number.length(); i < width; i++) {
				formatted = fillChar == '0' ? formatted + '0' : ' ' + formatted;
			}
		}

		formatted += number;

		return formatted;
	}

	private static String formatInteger(int separatorStyle, String modifiers, int width, String value) {
		String formatted = "";

		DecimalFormat fmt = createFormat(separatorStyle);

		// The value is parsed as a double and truncated toward zero, so "7.9" gives 7 and "-7.9"
		// gives -7. Text that is not a number throws NumberFormatException here.
		int val = Double.valueOf(value).intValue();
		String number = fmt.format(Math.abs(val));

		if (modifiers.indexOf('+') > -1 && val > -1) {
			formatted += '+';
		} else if (modifiers.indexOf('+') > -1 && val < 0 || val < 0) {
			formatted += '-';
		} else if (modifiers.indexOf(' ') > -1)
			formatted += ' ';

		// the fill makes up the width: zeros go after the sign, spaces before it
		if (width > formatted.length() + number.length()) {
			int fillChar = modifiers.indexOf('0') > -1 ? '0' : ' ';

			for (int i = formatted.length() + number.length(); i < width; i++)
				formatted = fillChar == '0' ? formatted + '0' : ' ' + formatted;
		}

		formatted += number;

		return formatted;
	}

	/**
	 * Splits a spec of the form %[,n][modifiers][width][.precision]type. Trace for "%,0+8.2f": the
	 * style is 0, the modifiers start at index 3, the modifier is "+", the width is 8, the
	 * precision is 2 and the type is f.
	 */
	private static String formatSpec(String formatSpec, String value) {
		int separatorStyle = -1;
		String modifiers;
		int modifierStart = 1;
		int i;
		int widthStart;
		int width = -1;
		int afterDecimal = -1;
		int endType = 0;
		int widthEnd;
		String formatted = "";

		// An optional ",n" after '%' selects the separator style
		if (formatSpec.indexOf(",") > 0) {
			separatorStyle = Integer.parseInt("" + formatSpec.charAt(formatSpec.indexOf(",") + 1));
			modifierStart = modifierStart + 2;
		}

		// The scan stops before the last character, so the type letter is never read as a
		// modifier. In "%0d" the 0 is a modifier and the width stays -1.
		for (i = modifierStart; i < (formatSpec.length() - 1); i++) {
			endType = formatSpec.charAt(i);
			if (endType == '+' || endType == ' ' || endType == '0' || endType == '#')
				continue;

			break;
		}

		modifiers = formatSpec.substring(modifierStart, i);
		widthStart = i;

		// Without a '.', the width runs up to the type letter.
		widthEnd = formatSpec.indexOf(".") > 0 ? formatSpec.indexOf(".") : formatSpec.length() - 1;

		endType = formatSpec.charAt(formatSpec.length() - 1);

		String widthText = formatSpec.substring(widthStart, widthEnd);
		// A blank width leaves -1, which is smaller than any output, so no fill is added.
		if (!PdfUtil.isBlank(widthText))
			width = Integer.parseInt(widthText);

		if (formatSpec.indexOf(".") > 0)
			afterDecimal = Integer.parseInt(formatSpec.substring(formatSpec.indexOf(".") + 1, formatSpec.length() - 1));

		switch (endType) {
			case 's':
				formatted = padLeft(width, value);
				break;

			case 'd':
				formatted = formatInteger(separatorStyle, modifiers, width, value);
				break;

			case 'f':
				formatted = formatFloat(separatorStyle, modifiers, width, afterDecimal, value);
				break;

			// 'x' and unknown types are not formatted: "%x" with 255 gives "%x:255".
			case 'x':
			default:
				formatted = formatSpec + ":" + value;
				break;
		}

		return formatted;
	}

	/**
	 * Style 0 gives "1,234.56", 1 gives "1234.56", 2 gives "1.234,56" and 3 gives "1234,56". Any
	 * other style, such as -1 when the spec has no comma, keeps the default locale's symbols and
	 * grouping.
	 */
	private static DecimalFormat createFormat(int separatorStyle) {
		DecimalFormat fmt = new DecimalFormat();
		DecimalFormatSymbols symbols = fmt.getDecimalFormatSymbols();
		
		switch (separatorStyle) {
		case 1:
			fmt.setGroupingUsed(false);
			symbols.setDecimalSeparator('.');
			break;
		case 2:
			symbols.setGroupingSeparator('.');
			symbols.setDecimalSeparator(',');
			break;
		case 3:
			fmt.setGroupingUsed(false);
			symbols.setDecimalSeparator(',');
			break;
		case 0:
			symbols.setGroupingSeparator(',');
			symbols.setDecimalSeparator('.');
			break;
		default:
			break;
		
		}
		
		// getDecimalFormatSymbols returns a copy, so the changes above take effect only once the
		// copy is set back here.
		fmt.setDecimalFormatSymbols(symbols);

		return fmt;
	}

	// Convert a date pattern from acrobat format to java format. The difference
	// between these two patterns are subtle.
	private static String toJavaDateFormat(String acrobatDateFormat) {
		StringBuffer javaPattern = new StringBuffer("");

		for (int i = 0; i < acrobatDateFormat.length(); i++) {
			char ch = acrobatDateFormat.charAt(i);
			switch (ch) {
			// A backslash quotes the next character as a literal, so "\h" becomes "'h'". A
			// trailing backslash throws StringIndexOutOfBoundsException.
			case '\\':
				javaPattern.append('\'');
				i++;
				javaPattern.append(acrobatDateFormat.charAt(i));
				javaPattern.append('\'');
				break;
			case 'M': // Acrobat's uppercase M (minutes) becomes Java's m
				javaPattern.append('m');
				break;
			case 'm': // Acrobat's lowercase m (month) becomes Java's M
				javaPattern.append('M');
				break;
			case 'd':
				// convert from Acrobat's ddd to Java EEE for day of the week
				// Java day of month is dd
				if (acrobatDateFormat.length() > i + 2 && acrobatDateFormat.charAt(i + 1) == 'd' && acrobatDateFormat.charAt(i + 2) == 'd') {
					javaPattern.append("EEE");
					if (acrobatDateFormat.length() > i + 3 && acrobatDateFormat.charAt(i + 3) == 'd') {
						javaPattern.append('E');
						i++;
					}

					i = i + 2;
				} else
					javaPattern.append(acrobatDateFormat.charAt(i));
				break;
			case 't': // Acrobat's t is Java's a
				javaPattern.append('a');
				break;
			default:
				javaPattern.append(acrobatDateFormat.charAt(i));
				break;
			}
		}

		return javaPattern.toString();
	}

	public static String jsFunction_printd(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		String format = "";
		if (args.length > 0)
			format = args[0].toString();

		Object dateObject = (args.length > 1 ? args[1] : null);
		// Any third argument other than the text "true", in any case, counts as false.
		Boolean usePictureClauseFormat = args.length > 2 ? Boolean.valueOf(args[2].toString()) : null;

		Date date = (Date) Context.jsToJava(dateObject, Date.class);
		String value = "";
		// Formats "0" and "1" both give a PDF date string "D:" plus yyyyMMddHHmmss and the zone.
		// The two inserts turn a zone of "+0100" into "+01'00'".
		if (format.equals("0") || format.equals("1")) {
			StringBuffer sb = new StringBuffer("D:");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ");
			String dateStr = sdf.format(date);
			sb.append(dateStr);
			sb.insert(sb.length() - 2, "'");
			sb.insert(sb.length(), "'");
			value = sb.toString();
		} else if (format.equals("2")) {
			// Format "2" uses SimpleDateFormat's default pattern for the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat();
			value = sdf.format(date);
		} else {
			if (usePictureClauseFormat != null && usePictureClauseFormat) {
				value = "PictureClauseFormat not supported";
			} else {
				String javaDateFormat = toJavaDateFormat(format);

				SimpleDateFormat sdf = new SimpleDateFormat(javaDateFormat);
				value = sdf.format(date);
			}
		}
		return value;
	}

	/**
	 * Trace for "Total: %5d!" with 42: the % is found at 7 and the first d at 9, so the spec is
	 * "%5d" and the text before it is "Total: ". The spec formats to "   42", and the rest "!" is
	 * appended, giving "Total:    42!".
	 */
	public static String jsFunction_printf(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		String formatString = "";
		if (args.length > 0)
			formatString = args[0].toString();

		// These are the positions of the next d, f, s and x after the current %. The nearest one
		// ends the spec.
		int[] positions = new int[4];

		StringBuffer sb = new StringBuffer();
		int beforeStart = 0;
		int beforeEnd = 0;
		int start = 0;

		// One spec is consumed for each argument after the format. Specs left over once the
		// arguments run out are copied through literally by the final append.
		for (int i = 1; i < args.length; i++) {
			beforeStart = start;

			start = formatString.indexOf("%", start);

			positions[0] = formatString.indexOf("d", start);
			positions[1] = formatString.indexOf("f", start);
			positions[2] = formatString.indexOf("s", start);
			positions[3] = formatString.indexOf("x", start);

			beforeEnd = start;
			start = minPositive(positions);

			String spec = formatString.substring(beforeEnd, start + 1);
			String before = formatString.substring(beforeStart, beforeEnd);

			sb.append(before).append(formatSpec(spec, args[i].toString()));

			// Moves past the type letter, so the next search and the trailing text start after
			// this spec.
			start++;
		}

		sb.append(formatString.substring(start, formatString.length()));

		return sb.toString();
	}

	/**
	 * The mask interpretation is done entirely by MaskFormatter.
	 */
	public static String jsFunction_printx(String format, String value) {
		MaskFormatter maskFormatter = new MaskFormatter(format);

		return maskFormatter.applyMask(value);
	}

	@Override
	public String getClassName() {
		return "Util";
	}

	public void jsConstructor() {
	}

}
