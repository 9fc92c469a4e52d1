package com.solvalio.android.pdf.objects;

/**
 * A PDF integer. The parser makes these for integer tokens (offsets, counts, object numbers).
 */
public class PdfInteger extends PdfNumber {

	private final int intVal;

	public PdfInteger(int value) {
		// The superclass keeps the value as a double too, so doubleValue and number equality work;
		// 3 equals 3.0.
		super(value);
		this.intVal = value;
	}

	@Override
	public int intValue() {
		return intVal;
	}

	@Override
	public String toString() {
		return Integer.toString(intVal);
	}
}
