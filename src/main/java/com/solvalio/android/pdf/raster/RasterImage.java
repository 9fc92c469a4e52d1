package com.solvalio.android.pdf.raster;

/**
 * Pixels in memory, read back as 0..255 gray values (used as image masks).
 */
public class RasterImage {

	/** Pixel formats: the number of bytes per pixel at 8 bits per component. */
	public static final int FORMAT_GRAY = 1;
	public static final int FORMAT_RGB = 3;
	public static final int FORMAT_ARGB = 4;

	protected final byte[] data;
	protected final int width;
	protected final int height;
	protected final int pixelFormat;

	protected RasterImage(byte[] data, int width, int height, int pixelFormat) {
		this.data = data;
		this.width = width;
		this.height = height;
		this.pixelFormat = pixelFormat;
	}

	/**
	 * @param data pixels, row after row, pixelFormat components per pixel
	 * @param pixelFormat FORMAT_GRAY, FORMAT_RGB or FORMAT_ARGB
	 * @param bpc bits per component: 8 (16 is read by its high byte)
	 * @return the image, or null without data
	 */
	public static RasterImage create(byte[] data, int width, int height, int pixelFormat, int bpc) {
		if (data == null || width <= 0 || height <= 0) {
			return null;
		}
		if (bpc == 16) {
			// Keeps the first, high byte of each pair; an odd last byte is dropped.
			byte[] eight = new byte[data.length / 2];
			for (int i = 0; i < eight.length; i++) {
				eight[i] = data[i * 2];
			}
			data = eight;
		}
		return new RasterImage(data, width, height, pixelFormat);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPixelFormat() {
		return pixelFormat;
	}

	/** The gray value of a pixel: the luminance for colour pixels; 0 outside the data. */
	public int getGray(int x, int y) {
		// The data-length check also rejects y at or past the height when the data hold exactly
		// height rows.
		int pos = (y * width + x) * pixelFormat;
		if (x < 0 || y < 0 || x >= width || pos + pixelFormat > data.length) {
			return 0;
		}
		if (pixelFormat == FORMAT_GRAY) {
			return data[pos] & 0xFF;
		}
		if (pixelFormat == FORMAT_ARGB) {
			// Alpha comes first in ARGB and is skipped.
			pos++;
		}
		int r = data[pos] & 0xFF;
		int g = data[pos + 1] & 0xFF;
		int b = data[pos + 2] & 0xFF;
		// The weights add up to 256, and +128 rounds. For example, white gives (255 * 256 + 128)
		// >> 8 = 255.
		return (r * 77 + g * 150 + b * 29 + 128) >> 8;
	}

	/** The gray values of one row into out[0 .. width). */
	public void getRow(int y, int[] out) {
		// A shorter out array receives only its length.
		int n = Math.min(width, out.length);
		for (int x = 0; x < n; x++) {
			out[x] = getGray(x, y);
		}
	}
}
