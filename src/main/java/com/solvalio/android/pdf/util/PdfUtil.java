package com.solvalio.android.pdf.util;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdfProcess.PDFPage;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class PdfUtil {
	private static DecimalFormat decimalFormat;
	public static final String LESS_THAN = "<";
	public static final String GT = ">";
	public static final String AMP = "&";
	public static final String APOS = "'";
	public static final String QUOT = "\"";
	public static final String ZERO_STRING = "0";
	public static final String ONE_STRING = "1";
	public static final String TRUE = "True";

	public static final int FLAG_TWO = 2;

	public static final int GRAY_COLOR;
	/** Integer representation of 'ONE' */
	public static final int ONE = 1;
	/** Integer representation of 'ZERO' */
	public static final int ZERO = 0;

	public static final String FALSE = "False";
	/** Character representation of: '\r' */
	public static final Character CR = new Character('\r');

	/** String representation of 'Schema' */
	public static String schemaTag = "Schema";
	/** String representation of 'IncludeRoot' */
	public static String includeRootTag = "IncludeRoot";

	private static Random random = new SecureRandom();

	/**
	 * Lowercase digits; toHex builds its own uppercase output and does not read this table.
	 */
	public static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static Hashtable escapeMap;
	private static Hashtable unescapeMap;

	static {
		GRAY_COLOR = Color.argb(255, 102, 102, 102);
		escapeMap = new Hashtable();
		unescapeMap = new Hashtable();

		// Each escape entry has its inverse in unescapeMap.
		escapeMap.put(AMP, "&amp;");
		unescapeMap.put("&amp;", AMP);

		escapeMap.put(GT, "&gt;");
		unescapeMap.put("&gt;", GT);

		escapeMap.put(APOS, "&apos;");
		unescapeMap.put("&apos;", APOS);

		escapeMap.put(QUOT, "&quot;");
		unescapeMap.put("&quot;", QUOT);

		escapeMap.put(LESS_THAN, "&lt;");
		unescapeMap.put("&lt;", LESS_THAN);

		// Two fixed decimals, used by formatByteSize.
		decimalFormat = new DecimalFormat("0.00");
	}

	public static double toLuma(double red, double green, double blue) {
		// Expects channels from 0 to 255; black gives 16 and white about 235 (16 + 0.859 * 255).
		return 16d + (.257d * red + .504d * green + .098d * blue);
	}

	public static float getRotatedPageHeight(PDFPage page) {
		// Multiples of 180 degrees keep the height; 90 and 270 take the width instead.
		return (page.getPageRotation() % 180 == 0 ? page.getDisplayHeight() : page.getDisplayWidth());
	}

	/**
	 * Clamps float value
	 * 
	 * @param val
	 * @param min
	 * @param max
	 * @return
	 */
	public static float clampFloat(Object val, float min, float max) {
		// A value that can't be converted counts as 0 before clamping.
		float fVal = toFloat(val);
		return Math.min(max, Math.max(min, fVal));
	}

	public static int toIntOrDefault(Object val, int def) {
		// def applies only to null; a non-null value that can't be parsed gives 0.
		return val != null ? toInt(val) : def;
	}

	/**
	 * Returns an integer comparing value1 to value2<br>
	 * <ul>
	 * <li>= 0 if value1 == value2</li>
	 * <li>< 0 if value1 < value2</li>
	 * <li>> 0 if value1 > value2</li>
	 * </ul>
	 * 
	 * @param value1
	 * @param value2
	 * @return
	 */
	public static int compareValues(Object value1, Object value2) {
		int ret = 0;
		// null sorts before any non-null value.
		if (value1 == null && value2 == null) {
			ret = 0;
		} else if (value1 == null) {
			ret = -1;
		} else if (value2 == null) {
			ret = 1;
		} else {
			if (value1 instanceof Comparable && value2 instanceof Comparable) {
				try {
					ret = ((Comparable) value1).compareTo(value2);
				} catch (ClassCastException e) {
					// Comparable values of different types, such as Integer 10 and String "9",
					// fall back to comparing their strings, which puts "10" first.
					ret = value1.toString().compareTo(value2.toString());
				}
			} else {
				ret = value1.toString().compareTo(value2.toString());
			}
		}

		return ret;
	}

	/**
	 * Returns an integer comparing value1 to value2 alphabetically<br>
	 * <ul>
	 * <li>= 0 if value1 == value2</li>
	 * <li>< 0 if value1 < value2</li>
	 * <li>> 0 if value1 > value2</li>
	 * </ul>
	 * 
	 * @param value1
	 * @param value2
	 * @return
	 */
	public static int compareIgnoreCase(String value1, String value2) {
		int ret = 0;
		if (value1 == null && value2 == null) {
			ret = 0;
		} else if (value1 == null) {
			ret = -1;
		} else if (value2 == null) {
			ret = 1;
		} else {
			ret = value1.toString().toLowerCase().compareTo(value2.toString().toLowerCase());
		}

		return ret;
	}

	/**
	 * Parse a string into a rectangle
	 * 
	 * @param rectString
	 * @return
	 */
	public static RectF parseRect(String rectString) {
		if (rectString != null) {
			// Tokens are x, y, width and height split on commas or spaces. Extra tokens are
			// ignored, fewer than four give null, and a non-numeric token throws
			// NumberFormatException. "10, 20, 30, 40" gives (10, 20, 40, 60).
			StringTokenizer tknz = new StringTokenizer(rectString, ", ");
			if (tknz.countTokens() >= 4) {
				float x = Float.parseFloat(tknz.nextToken());
				float y = Float.parseFloat(tknz.nextToken());
				float width = Float.parseFloat(tknz.nextToken());
				float height = Float.parseFloat(tknz.nextToken());
				return new RectF(x, y, x + width, y + height);
			}
		}

		return null;
	}

	/**
	 * Builds a rotation transform for a page
	 * 
	 * @param rotation
	 * @param pWidth
	 * @param pHeight
	 * @return
	 */
	public static RotationTransform buildRotationTransform(float rotation, float pWidth, float pHeight) {
		// size keeps the signs of the rotated corner (pWidth, pHeight), so 90 degrees on a 600x800
		// page gives (-800, 600).
		Matrix transform = new Matrix();
		transform.setRotate(rotation);

		RotationTransform rotationTransform = new RotationTransform();
		rotationTransform.matrix = transform;

		float[] dest = new float[] { pWidth, pHeight };

		rotationTransform.matrix.mapPoints(dest);
		rotationTransform.size = new PointF(dest[0], dest[1]);

		// Rotation can map the page into negative coordinates, and shifting before the rotation
		// brings it back: at 90 degrees (x, y) lands on (h - y, x), at 180 on (w - x, h - y), at
		// 270 on (y, w - x).
		if (rotationTransform.size.x < 0) {
			rotationTransform.matrix.preTranslate(0, -pHeight);
		}

		if (rotationTransform.size.y < 0) {
			rotationTransform.matrix.preTranslate(-pWidth, 0);
		}

		return rotationTransform;
	}

	public static RotationTransform buildScaledTransform(float rotation, float zoom, float pWidth, float pHeight) {
		RotationTransform rotationTransform = new RotationTransform();

		Matrix transform = new Matrix();
		transform.setRotate(rotation);
		transform.preScale(zoom, zoom);
		rotationTransform.matrix = transform;

		float[] dest = new float[] { pWidth, pHeight };
		rotationTransform.matrix.mapPoints(dest, dest);
		rotationTransform.size = new PointF(dest[0], dest[1]);

		// preScale applies zoom before the rotation, and preTranslate applies its shift before the
		// zoom, so the shifts stay in unscaled page units while size is scaled: zoom 2 at 90
		// degrees on 600x800 gives size (-1600, 1200).
		if (rotationTransform.size.x < 0) {
			rotationTransform.matrix.preTranslate(0, -pHeight);
		}

		if (rotationTransform.size.y < 0) {
			rotationTransform.matrix.preTranslate(-pWidth, 0);
		}

		return rotationTransform;
	}

	/**
	 * Only the box's width and height are used, not its position.
	 */
	public static RotationTransform buildRectTransform(float rotation, RectF bBox) {
		Matrix transform = new Matrix();
		transform.setRotate(rotation);
		RotationTransform rotationTransform = new RotationTransform();
		rotationTransform.matrix = transform;
		float[] dest = new float[] { bBox.width(), bBox.height() };

		rotationTransform.matrix.mapPoints(dest, dest);
		rotationTransform.size = new PointF(dest[0], dest[1]);

		if (rotationTransform.size.x < 0) {
			rotationTransform.matrix.preTranslate(0, -Math.abs(rotationTransform.size.y));
		}

		if (rotationTransform.size.y < 0) {
			rotationTransform.matrix.preTranslate(-Math.abs(rotationTransform.size.x), 0);
		}

		return rotationTransform;
	}

	public static String formatByteSize(double size) {
		// Below 1024 the raw double is printed, so 512 gives "512.0b"; 1536 gives "1.50kb" and
		// 1048576 gives "1.00mb".
		return (size < 1024 ? size + "b" : (size < 1024 * 1024 ? decimalFormat.format(size / 1024) + "kb" : decimalFormat.format(size / (1024 * 1024)) + "mb"));
	}

	/**
	 * Formats an integer value to a String
	 * 
	 * @param val
	 *            integer value to convert
	 * @param minChars
	 *            minimum number of characters to have in result
	 * @return string representation of integer value
	 */
	public static String formatZeroPadded(int val, int minChars) {
		String format = "";
		for (int i = 0; i < minChars; i++) {
			format += "0";
		}

		// A pattern of minChars zeros pads but never truncates: (7, 3) gives "007" and (12345, 3)
		// gives "12345".
		return new DecimalFormat(format).format(val);
	}

	public static String formatRect(RectF rect) {
		// Same x,y,width,height layout that parseRect reads, such as "10.0,20.0,30.0,40.0".
		return rect != null ? rect.left + "," + rect.top + "," + rect.width() + "," + rect.height() : null;
	}

	/**
	 * Returns toString on object or null
	 */
	public static String toStringOrNull(Object obj) {
		return obj != null ? obj.toString() : null;
	}

	/**
	 * Replaces all occurrences of a string 'find' with 'replace' for a given
	 * 'text'
	 * 
	 * @param text
	 * @param find
	 * @param replace
	 */
	public static String replaceAll(String text, String find, String replace) {
		// Null or empty text or find returns text unchanged.
		if (text != null && text.length() > 0 && find != null && find.length() > 0) {
			int stIndex = 0;
			int endIndex = text.indexOf(find, stIndex);

			while (endIndex >= stIndex) {
				String first = text.substring(0, endIndex);
				String second = text.substring(endIndex + find.length());
				text = first + replace + second;

				// Scanning resumes after the inserted text, so a replacement that contains find is
				// not replaced again: "&" to "&amp;" in "a&b" gives "a&amp;b".
				stIndex = (endIndex + replace.length());
				endIndex = text.indexOf(find, stIndex);

			}

			return text;

		} else {
			return text;
		}
	}

	public static String escapeXml(String value, Vector vctProperyPrefix) {
		String result;
		// Null or whitespace-only input becomes an empty string.
		if (isBlank(value)) {
			result = "";
		} else {
			// the ampersand first: the entities put in for the others start with one
			Vector keys = new Vector(escapeMap.keySet());
			keys.remove(AMP);
			keys.insertElementAt(AMP, 0);
			for (Enumeration e = keys.elements(); e.hasMoreElements();) {
				String key = toStringOrNull(e.nextElement());

				// Keys listed in vctProperyPrefix are left unescaped.
				if (vctProperyPrefix == null || !vctProperyPrefix.contains(key)) {
					String replace = toStringOrNull(escapeMap.get(key));
					value = replaceAll(value, key, replace);
				}
			}

			result = value;
		}

		return result;
	}

	public static String toHex(byte[] bytes) {
		if (bytes != null) {
			StringBuffer str = new StringBuffer(bytes.length * 2);

			for (int i = 0; i < bytes.length; i++) {
				int b = (int) (bytes[i] & 0xFF);
				// Two uppercase digits per byte: {0x0A, 0xFF} gives "0AFF".
				if (b < 16)
					str.append('0');
				str.append(Integer.toHexString(b).toUpperCase());
			}

			return str.toString();
		}

		return null;
	}

	/**
	 * Inserts all elements of the source vector into a target vector at index
	 * 
	 * @param target
	 * @param source
	 * @param index
	 *            index to insert at
	 */
	public static void insertAll(Vector target, Vector source, int index) {
		// An index past the end of target does nothing; source elements keep their order from
		// index onward.
		if (target == null || source == null || target.size() < index) {
			return;
		}

		for (int i = 0; i < source.size(); i++) {
			target.insertElementAt(source.get(i), index + i);
		}
	}

	/**
	 * Indicates whether or not the input int is a numeric digit
	 * 
	 * @param val
	 *            the input integer value
	 * @return true if digit, false otherwise
	 */
	public static boolean isDigit(int val) {
		if (val >= '0' && val <= '9') {
			return true;
		}
		return false;
	}

	/**
	 * Parses boolean value from object or returns default value if object is
	 * null
	 */
	public static boolean parseBooleanOr(Object obj, boolean def) {
		// Any non-null value isFalse doesn't recognise, such as "maybe", counts as true.
		if (obj != null) {
			boolean isFalse = isFalse(obj);
			return !isFalse;
		} else {
			return def;
		}
	}

	/**
	 * @return 16 random bytes
	 */
	public static byte[] randomBytes() {
		byte bytes[] = new byte[16];

		// Drawn from one SecureRandom shared by all callers.
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Converts an array of chars into an array of bytes
	 * 
	 * @param chars
	 * @return array of bytes
	 */

	public static byte[] toBytes(char[] chars) {
		byte[] toBytes = new byte[chars.length];

		for (int iChar = 0; iChar < chars.length; iChar++) {
			// Keeps only the low 8 bits of each char: U+00E9 becomes 0xE9 and U+20AC becomes 0xAC.
			toBytes[iChar] = (byte) chars[iChar];
		}

		return toBytes;
	}

	/**
	 * Converts a pdf represented array of floats into floats
	 * 
	 * @return floats
	 * @throws PDFException
	 */
	public static float[] toFloatArray(PdfArray value) throws PDFException {

		float[] floatValue = new float[value.size()];
		for (int i = 0; i < floatValue.length; i++) {
			Object JValue = value.get(i);
			// Entries that can't be converted become 0.
			floatValue[i] = PdfUtil.toFloat(JValue);
		}

		return floatValue;

	}

	/**
	 * Calculates the rotated page Width of input page according to its
	 * rotation.
	 * 
	 * @param page
	 *            PDFPage object
	 * @return rotated page Width
	 */
	public static float getRotatedPageWidth(PDFPage page) {
		return (page.getPageRotation() % 180 == 0 ? page.getDisplayWidth() : page.getDisplayHeight());
	}

	/**
	 * Convert any input object to it's float value equivalent, <br>
	 * returns 0 is it can't be converted
	 */
	public static float toFloat(Object obj) {
		float ret = 0;

		if (obj != null) {
			if (obj instanceof PdfNumber) {
				ret = (float) ((PdfNumber) obj).doubleValue();
			} else if (obj instanceof PdfInteger) {
				ret = ((PdfInteger) obj).intValue();
			} else if (obj instanceof Number) {
				ret = ((Number) obj).floatValue();
			} else {
				try {
					// Unparsable text gives 0, so "abc" and "0" give the same result.
					ret = Double.valueOf(obj.toString()).floatValue();
				} catch (Exception e) {
					ret = 0;
				}
			}
		}

		return ret;
	}

	public static String unescapeXml(String value) {
		String result;
		// Blank input, including null, is returned as is, while escapeXml returns an empty string
		// for it.
		if (isBlank(value)) {
			result = value;
		} else {
			for (Enumeration e = unescapeMap.keys(); e.hasMoreElements();) {
				String key = toStringOrNull(e.nextElement());

				String replace = toStringOrNull(unescapeMap.get(key));
				value = replaceAll(value, key, replace);
			}

			result = value;
		}

		return result;
	}

	/**
	 * Creates a decimal format object that uses minimum number of digits.
	 * 
	 * @param digitCount
	 * @return
	 */
	public static DecimalFormat createDecimalFormat(int digitCount) {
		String format = "";
		for (int i = 0; i < digitCount; i++) {
			format += '0';
		}

		// digitCount zeros set the minimum number of integer digits, as in formatZeroPadded.
		return new DecimalFormat(format);
	}

	/**
	 * Checks if two objects are equal if their toString values match case
	 * insensitively<br>
	 * 
	 * @return true if the Strings of objects are equal, false otherwise
	 */
	public static boolean equalsIgnoreCase(Object value1, Object value2) {
		if (value1 == null && value2 == null) {
			return true;
		} else if (value1 != null && value2 == null || value1 == null && value2 != null) {
			return false;
		} else {
			return value1.toString().equalsIgnoreCase(value2.toString());
		}
	}

	/**
	 * Converts a byte array into a character array
	 * 
	 * @param input
	 *            input byte array
	 * @return character array
	 */
	public static char[] bytesToChars(byte[] input) {
		char[] chars = new char[input.length];

		for (int iChar = 0; iChar < input.length; iChar++) {
			// Bytes are read as unsigned, so 0xE9 becomes U+00E9 rather than a negative value;
			// this reverses toBytes for chars up to U+00FF.
			chars[iChar] = (char) (input[iChar] & 0xFF);
		}

		return chars;
	}

	public static int toInt(Object obj) {
		int ret = 0;

		if (obj != null) {
			if (obj instanceof PdfNumber) {
				// Fractions truncate toward zero: 2.9 gives 2 and -2.9 gives -2.
				ret = (int) ((PdfNumber) obj).doubleValue();
			} else if (obj instanceof PdfInteger) {
				ret = ((PdfInteger) obj).intValue();
			} else if (obj instanceof Number) {
				ret = ((Number) obj).intValue();
			} else {
				try {
					// Strings parse as double, so "3.7" gives 3; values beyond int range clamp, so
					// "1e10" gives 2147483647; unparsable text gives 0.
					ret = Double.valueOf(obj.toString()).intValue();
				} catch (Exception e) {
					ret = 0;
				}
			}
		}

		return ret;
	}

	public static String getFileExtension(String sFilename) {
		String ext;
		if (sFilename == null) {
			ext = null;
		} else {
			ext = "";
			int idx = sFilename.lastIndexOf('.');
			// Empty when there is no dot, the only dot starts the name, or the name ends in a dot;
			// "Report.PDF" gives "pdf".
			if (idx > -1 && idx > 0 && idx < sFilename.length() - 1) {
				ext = sFilename.substring(idx + 1).toLowerCase();
			}
		}

		return ext;
	}

	public static boolean isHexDigit(int ch) {
		return isDigit(ch) || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
	}

	/**
	 * Checks if two objects are equal if their toString values match<br>
	 * 
	 * @return true if the Strings of objects are equal, false otherwise
	 */
	public static boolean equalsAsString(Object value1, Object value2) {
		if (value1 == null && value2 == null) {
			return true;
		} else if ((value1 != null && value2 != null)) {
			return value1.toString().equals(value2.toString());
		}
		return false;
	}

	/**
	 * converts a byte array to a char array
	 * 
	 * @param bytes
	 * @return
	 */
	public static char[] bytesToCharsCopy(byte[] bytes) {
		char[] charArray = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			charArray[i] = (char) (bytes[i] & 0xff);
		}

		return charArray;
	}

	public static int hexDigitValue(int k) {
		if (k >= '0' && k <= '9') {
			return k - '0';
		} else if (k >= 'A' && k <= 'F') {
			return k - 'A' + 10;
		} else if (k >= 'a' && k <= 'f') {
			return k - 'a' + 10;
		} else {
			// -1 marks a non-hex character; 'b' and 'B' both give 11.
			return -1;
		}
	}

	public static String stripExtension(String sFilename) {
		// A leading dot counts here, so ".hidden" gives an empty string; "a.tar.gz" gives "a.tar".
		int idx = sFilename.lastIndexOf(".");
		if (idx > -1) {
			return sFilename.substring(0, idx);
		} else {
			return sFilename;
		}
	}

	public static boolean isTrue(Object obj) {
		if (obj instanceof PdfBoolean) {
			return ((PdfBoolean) obj).booleanValue();
		}
		// Apart from PdfBoolean, only "true" in any case and "1" are true; a value such as "yes"
		// is neither true nor false here.
		return obj != null && (equalsIgnoreCase(TRUE, obj) || equalsIgnoreCase(ONE_STRING, obj));
	}

	public static String trimOrNull(String val) {
		return val != null ? val.trim() : null;
	}

	public static boolean isBlank(Object obj) {
		// Goes by toString, so whitespace-only text counts as blank.
		return obj == null || obj.toString().trim().length() == 0;
	}

	/**
	 * Determines whether obj is false
	 * 
	 * @param obj
	 * @return true if obj is false or false otherwise
	 */
	public static boolean isFalse(Object obj) {
		// Only "false" in any case and "0" count; "0.0" does not.
		return obj != null && (equalsIgnoreCase(FALSE, obj) || equalsIgnoreCase(ZERO_STRING, obj));
	}

	public static String toStringOrEmpty(Object object) {
		return object != null ? object.toString() : "";
	}

	/**
	 * Indicates whether or not the input Object is a numeric (parsable to
	 * double)
	 * 
	 * @param val
	 *            the input Object value
	 * @return true if numeric, false otherwise
	 */
	public static boolean isNumeric(Object val) {
		boolean numeric = false;

		if (val != null) {
			try {
				// Accepts whatever Double.valueOf does, including surrounding whitespace, "NaN"
				// and "Infinity".
				Double.valueOf(val.toString());
				numeric = true;
			} catch (Exception e) {
			}
		}

		return numeric;
	}

	/**
	 * Convert any input object to it's double value equivalent, <br>
	 * returns 0 is it can't be converted
	 */
	public static double toDouble(Object obj) {
		double ret = 0;

		if (obj != null) {
			if (obj instanceof PdfNumber) {
				ret = ((PdfNumber) obj).doubleValue();
			} else if (obj instanceof PdfInteger) {
				ret = ((PdfInteger) obj).intValue();
			} else if (obj instanceof Number) {
				ret = ((Number) obj).doubleValue();
			} else {
				try {
					ret = Double.valueOf(obj.toString());
				} catch (Exception e) {
					ret = 0;
				}
			}
		}

		return ret;
	}
}
