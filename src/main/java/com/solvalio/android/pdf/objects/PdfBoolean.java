/*
 * An immutable PDF boolean whose equality and hash depend only on the flag, so equal instances
 * work alike as keys.
 */
package com.solvalio.android.pdf.objects;

/**
 * A PDF boolean (true / false).
 */
public class PdfBoolean extends PdfObject {

	private final boolean value;

	public PdfBoolean(boolean value) {
		this.value = value;
	}

	@Override
	public boolean booleanValue() {
		return value;
	}

	@Override
	public String getText() {
		return toString();
	}

	@Override
	public String toString() {
		return value ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PdfBoolean && ((PdfBoolean) o).value == value;
	}

	/**
	 * Any two distinct numbers serve, since equal objects share a flag.
	 */
	@Override
	public int hashCode() {
		return value ? 1 : 2;
	}
}
