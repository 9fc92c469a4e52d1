package com.solvalio.android.jbig2.image;

/**
 * A decoded JBIG2 page: 1 bit per pixel, most significant bit first, rows of (width + 7) / 8 bytes, 1 = black.
 */
public class Jbig2Bitmap {

	private final int width;
	private final int height;
	private final byte[] data;

	/**
	 * The array is stored and returned by getData without copying. It holds height * ((width + 7)
	 * / 8) bytes.
	 */
	public Jbig2Bitmap(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getData() {
		return data;
	}
}
