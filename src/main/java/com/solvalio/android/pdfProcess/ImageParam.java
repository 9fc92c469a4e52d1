package com.solvalio.android.pdfProcess;

/**
 * How ImageXObject stores image samples.
 */
public class ImageParam {
	/** Flate-compressed 8-bit RGB samples. */
	public static final int COMPRESSION_DEFAULT = 0;
	/** JPEG (DCTDecode). */
	public static final int COMPRESSION_JPEG = 1;
	/** Flate-compressed 1-bit gray samples. */
	public static final int COMPRESSION_GRAY = 2;

	private int compression = COMPRESSION_DEFAULT;

	public ImageParam() {
	}

	public int getCompression() {
		return compression;
	}

	public void setCompression(int compression) {
		// The value is not checked: anything other than the three constants is stored as it is.
		this.compression = compression;
	}
}
