package com.solvalio.android.pdf.objects;

/**
 * A bare keyword token: an operator of a content stream, or obj, endobj, R, xref, trailer, n, f ...
 */
public class Operator extends PdfObject {

	private final String text;

	public Operator(String text) {
		this.text = text;
	}

	/** True when this operator is the given keyword (case-sensitive, as PDF operators are). */
	public boolean is(String keyword) {
		// Same test as isKeyword.
		return text.equals(keyword);
	}

	@Override
	public boolean isKeyword(String keyword) {
		return text.equals(keyword);
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the text alone, so operators work as map keys.
		return o instanceof Operator && ((Operator) o).text.equals(text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}
}
