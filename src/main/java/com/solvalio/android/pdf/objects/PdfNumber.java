package com.solvalio.android.pdf.objects;

import java.math.BigDecimal;

/**
 * A PDF real number. Integral values are written without a fraction ("3", not "3.0"). See PdfInteger for integers.
 */
public class PdfNumber extends PdfObject {

	protected final double value;

	public PdfNumber(double value) {
		this.value = value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public int intValue() {
		// Truncates toward zero: 2.9 gives 2, and -2.9 gives -2.
		return (int) value;
	}

	@Override
	public String getText() {
		return toString();
	}

	/**
	 * The PDF form of a real: no exponent, at most 6 decimals, no trailing zeros.
	 */
	public static String format(double d) {
		// NaN and infinity have no PDF form and are written as 0.
		if (Double.isNaN(d) || Double.isInfinite(d))
			return "0"; //$NON-NLS-1$
		// Integral values below 1e15 go through long: 3.0 gives "3", and -0.0 gives "0".
		if (d == Math.rint(d) && Math.abs(d) < 1e15)
			return Long.toString((long) d);
		// Rounds the exact binary value to 6 decimals and drops trailing zeros: 0.1234567 gives
		// "0.123457", and 2.50 gives "2.5".
		String s = new BigDecimal(d).setScale(6, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		if (s.equals("-0") || s.equals("0.0")) //$NON-NLS-1$ //$NON-NLS-2$
			return "0"; //$NON-NLS-1$
		return s;
	}

	@Override
	public String toString() {
		return format(value);
	}

	@Override
	public boolean isEqualTo(PdfValue other) {
		return other instanceof PdfNumber && ((PdfNumber) other).doubleValue() == value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PdfNumber && ((PdfNumber) o).doubleValue() == value;
	}

	@Override
	public int hashCode() {
		// 0.0 and -0.0 are equal by ==, so both must hash alike; -0.0 is mapped to 0 first.
		long bits = Double.doubleToLongBits(value == 0 ? 0 : value);
		return (int) (bits ^ (bits >>> 32));
	}
}
