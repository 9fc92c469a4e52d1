package com.solvalio.android.pdf.raster;

/**
 * A one-component image unpacked to 8 bit gray values through a lookup table (the image's Decode applied).
 */
public class GrayBitmap extends RasterImage {

	private GrayBitmap(byte[] gray, int width, int height) {
		super(gray, width, height, FORMAT_GRAY);
	}

	/**
	 * @param data packed samples, each row starting on a byte boundary
	 * @param lookup the gray value 0..255 of each sample value (2^bpc entries)
	 * @param bpc bits per sample: 1, 2, 4, 8 or 16
	 * @return the bitmap, or null without data
	 */
	public static GrayBitmap create(byte[] data, int width, int height, int[] lookup, int bpc) {
		if (data == null || width <= 0 || height <= 0) {
			return null;
		}
		// Rows are padded to whole bytes. For example, width 10 at 1 bit gives a stride of 2
		// bytes.
		int stride = (width * bpc + 7) / 8;
		byte[] gray = new byte[width * height];
		int mask = (1 << bpc) - 1;
		for (int y = 0; y < height; y++) {
			int rowStart = y * stride;
			for (int x = 0; x < width; x++) {
				int v;
				if (bpc == 8) {
					int pos = rowStart + x;
					// Missing data reads as sample 0.
					v = pos < data.length ? data[pos] & 0xFF : 0;
				} else if (bpc == 16) {
					int pos = rowStart + x * 2;
					v = pos + 1 < data.length ? ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF) : 0;
				} else {
					int bit = x * bpc;
					int pos = rowStart + (bit >> 3);
					// Samples are taken from the high bits first. For example, at 2 bits x = 1
					// starts at bit 2 and is shifted right by 8 - 2 - 2 = 4.
					v = pos < data.length ? ((data[pos] & 0xFF) >> (8 - bpc - (bit & 7))) & mask : 0;
				}
				// Without a lookup, or for a value beyond it, the sample itself is stored. The
				// byte cast keeps only the low 8 bits of a 16-bit sample.
				gray[y * width + x] = (byte) (lookup != null && v < lookup.length ? lookup[v] : v);
			}
		}
		return new GrayBitmap(gray, width, height);
	}
}
