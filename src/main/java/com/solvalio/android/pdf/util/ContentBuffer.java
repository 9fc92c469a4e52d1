package com.solvalio.android.pdf.util;

import java.io.ByteArrayOutputStream;

/**
 * The bytes of a content stream being written: text appended as Latin-1, and raw bytes.
 */
public class ContentBuffer {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void append(String s) {
		// ISO-8859-1 gives one byte for each char from 0 to 255. Other chars become '?'.
		byte[] b = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}

	public void append(byte[] b) {
		out.write(b, 0, b.length);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
