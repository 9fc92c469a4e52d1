/*
 * Converts between PDF objects and Android or Java values. It handles rectangle arrays to RectF
 * and back, with or without flipping the y axis against a page height, and Date to and from PDF
 * date strings. It also turns strings into literal or hex string syntax, UTF-16 text or font
 * bytes. Each method is an independent static helper with no shared state.
 */
package com.solvalio.android.pdf.util;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoder;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PdfValueUtils {
	public static final int LITERAL_FORMAT = 0;
	public static final int HEX_FORMAT = 1;

	/**
	 * Returns dflt only when obj is null; any present value goes through intValue.
	 */
	public static int intOrDefault(PdfValue obj, int dflt) {
		return obj != null ? obj.intValue() : dflt;
	}

	/**
	 * Reads [x1 y1 x2 y2] and orders the corners so left <= right and top <= bottom, with no
	 * change of axis. For example, [10 50 30 20] gives width 20 and height -30, so top moves to 20
	 * and the result is (10, 20, 30, 50). A null array gives null.
	 */
	public static RectF toRectF(PdfArray array) throws PDFException {
		RectF rect = null;
		if (array != null) {
			float left = PdfUtil.toFloat(array.get(0));
			float top = PdfUtil.toFloat(array.get(1));
			float width = PdfUtil.toFloat(array.get(2)) - left;
			float height = PdfUtil.toFloat(array.get(3)) - top;

			if (width < 0) {
				left = left + width;
				width = Math.abs(width);
			}

			if (height < 0) {
				top = top + height;
				height = Math.abs(height);
			}

			rect = new RectF(left, top, left + width, top + height);
		}

		return rect;
	}

	/**
	 * Normalises the corners as toRectF does, then mirrors y so PDF's upward axis becomes a
	 * downward one. With pageHeight 800, [10 20 30 50] gives bottom 20, height 30 and top 800 - 50
	 * = 750, so the result is RectF(10, 750, 30, 780).
	 */
	public static RectF toFlippedRectF(PdfArray array, float pageHeight) throws PDFException {
		RectF rect = null;
		if (array != null) {
			float left = PdfUtil.toFloat(array.get(0));
			float bottom = PdfUtil.toFloat(array.get(1));
			float width = PdfUtil.toFloat(array.get(2)) - left;
			float height = PdfUtil.toFloat(array.get(3)) - bottom;

			if (width < 0) {
				left = left + width;
				width = Math.abs(width);
			}

			if (height < 0) {
				bottom = bottom + height;
				height = Math.abs(height);
			}

			float top = pageHeight - (bottom + height);

			rect = new RectF(left, top, left + width, top + height);
		}

		return rect;
	}
	
	public static PdfArray toPdfArray(float left, float top, float right, float bottom) {
		PdfArray arr = new PdfArray();
		arr.add(new PdfNumber(left));
		arr.add(new PdfNumber(top));
		arr.add(new PdfNumber(right));
		arr.add(new PdfNumber(bottom));
		return arr;
	}

	public static PdfArray rectToPdfArray(RectF rect) {
		PdfArray arr = new PdfArray();
		arr.add(new PdfNumber(rect.left));
		arr.add(new PdfNumber(rect.top));
		arr.add(new PdfNumber(rect.right));
		arr.add(new PdfNumber(rect.bottom));
		return arr;
	}

	/**
	 * Inverse of toFlippedRectF: RectF(10, 750, 30, 780) with pageHeight 800 gives [10 20 30 50].
	 */
	public static PdfArray flippedRectToPdfArray(RectF rect, float pageHeight) {
		PdfArray arr = new PdfArray();
		arr.add(new PdfNumber(rect.left));
		arr.add(new PdfNumber(pageHeight - rect.bottom));
		arr.add(new PdfNumber(rect.right));
		arr.add(new PdfNumber(pageHeight - rect.top));
		return arr;
	}

	/**
	 * Writes origin, width and height rather than two corners.
	 */
	public static PdfArray rectToPdfXywh(RectF rect) {
		PdfArray arr = new PdfArray();
		arr.add(new PdfNumber(rect.left));
		arr.add(new PdfNumber(rect.top));
		arr.add(new PdfNumber(rect.width()));
		arr.add(new PdfNumber(rect.height()));
		return arr;
	}

	/**
	 * Formats the instant in the default time zone as D:yyyyMMddHHmmss, then appends that zone's
	 * offset at that instant as a sign, hours and minutes, each closed by an apostrophe.
	 */
	public static PdfString toPdfDate(Date date) {
		String s = "D:";

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		s += sdf.format(date);

		TimeZone tz = TimeZone.getDefault();
		int tzOffset = tz.getOffset(date.getTime()) / 1000;

		// An offset of 19800 seconds becomes +05'30', -3600 becomes -01'00', and zero becomes
		// Z00'00'.
		if (tzOffset > 0) {
			s += '+';
		} else if (tzOffset < 0) {
			s += '-';
			tzOffset *= -1;
		} else {
			s += 'Z';
		}

		DecimalFormat tzf = new DecimalFormat("00");
		s += tzf.format(tzOffset / 3600) + '\'';
		s += tzf.format((tzOffset % 3600) / 60) + '\'';

		return new PdfString(s);
	}

	public static String pdfStringToString(PdfString pdfString) {
		return pdfString == null ? null : decodeUtf16(pdfString.getString());
	}

	/**
	 * LITERAL_FORMAT produces a parenthesised string; any other format value falls through to hex.
	 */
	public static String encodeString(String str, int format) {
		StringBuffer sb = new StringBuffer();

		switch (format) {
		case LITERAL_FORMAT:
			//	Literal string: escape delimiters, backslashes and control characters.
			sb.append('(');

			for (int i = 0; i < str.length(); ++i) {
				char c = str.charAt(i);
				if (c == '(' || c == ')' || c == '\\') {
					sb.append('\\');
					sb.append(c);
				} else if (c == '\n') {
					sb.append("\\n");
				} else if (c == '\r') {
					sb.append("\\r");
				} else if (c == '\t') {
					sb.append("\\t");
				} else if (c == '\b') {
					sb.append("\\b");
				} else if (c == '\f') {
					sb.append("\\f");
				} else {
					sb.append(c);
				}
			}

			sb.append(')');
			break;
		case HEX_FORMAT:
		default:
			//	For storing raw bytes, use the HEX format.
			sb.append('<');
			for (int i = 0; i < str.length(); ++i) {
				int hex = (int)str.charAt(i);				
				hex &= 0xff;
				if (hex < 16) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(hex));
			}
			sb.append('>');
			break;
		}
		return sb.toString();
	}

	/**
	 * Needs D: and a four-digit year; strings without the D: prefix give null. Each later
	 * two-digit field is read only if the string reaches it, otherwise month and day default to 1
	 * and the time to zero.
	 */
	public static Date parsePdfDate(String datetime) {
		Date date = null;
		if (datetime.startsWith("D:") && datetime.length() >= 6) {
			int year = 1;
			int month = 1;
			int day = 1;
			int hour = 0;
			int minute = 0;
			int second = 0;

			year = PdfUtil.toInt((Object) datetime.substring(2, 6));
			if (datetime.length() >= 8) {
				month = PdfUtil.toInt((Object) datetime.substring(6, 8));
			}
			if (datetime.length() >= 10) {
				day = PdfUtil.toInt((Object) datetime.substring(8, 10));
			}
			if (datetime.length() >= 12) {
				hour = PdfUtil.toInt((Object) datetime.substring(10, 12));
			}
			if (datetime.length() >= 14) {
				minute = PdfUtil.toInt((Object) datetime.substring(12, 14));
			}
			if (datetime.length() >= 16) {
				second = PdfUtil.toInt((Object) datetime.substring(14, 16));
			}
			
			// Without a + or - at index 16 the time is taken as GMT, which also covers a trailing
			// Z.
			TimeZone timeZone = TimeZone.getTimeZone("GMT");
			if (datetime.length() >= 19) {
				char secondOffsetDirection = datetime.charAt(16);
				if (secondOffsetDirection == '+' || secondOffsetDirection == '-') {
					// Hours come from indexes 17-18, and minutes come after an apostrophe at index
					// 19 or directly from index 19. So +05'30' and +0530 both give GMT+05:30.
					String timeZoneID = "GMT" + secondOffsetDirection + datetime.substring(17, 19);
					if (datetime.length() >= 21) {
						if (datetime.charAt(19) == '\'') {
							timeZoneID = timeZoneID + ":" + datetime.substring(20, 22);
						} else {
							timeZoneID = timeZoneID + ":" + datetime.substring(19, 21);
						}
					}
					timeZone = TimeZone.getTimeZone(timeZoneID);
				}
			}

			GregorianCalendar gc = new GregorianCalendar(timeZone);
			// Calendar months count from zero.
			gc.set(year, month - 1, day, hour, minute, second);
			gc.set(GregorianCalendar.MILLISECOND, 0);
			date = new Date(gc.getTime().getTime());
		}
		return date;
	}
	
	public static byte[] stringToFontBytes(String str) {
		return FontEncoder.getInstance().encode(str, false);
	}

	public static String decodeUtf16(String str) {
		String retval;
		if (str == null) {
			retval = null;
		} else {
			// Only text starting with the chars 0xFE 0xFF is decoded: each char is cut to one
			// byte, and the bytes after that mark are read as UTF-16, which is big-endian when no
			// further mark follows. Any other text, or a failed decode, is returned unchanged.
			if (str.length() >= 2 && str.charAt(0) == 0xfe && str.charAt(1) == 0xff) {
				byte[] rawBytes = new byte[str.length()];
				for (int i = 0; i < rawBytes.length; ++i) {
					rawBytes[i] = (byte)str.charAt(i);
				}
				try {
					retval = new String(rawBytes, 2, rawBytes.length - 2, "UTF-16");
				} catch (UnsupportedEncodingException e) {
					retval = str;
				}
			} else {
				retval = str;
			}
		}

		return retval;
	}
}
