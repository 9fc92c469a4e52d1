package com.solvalio.android.pdf.nativ;

/**
 * The CCITTFaxDecode parameters for the native decoder (defaults as in the PDF specification).
 */
public class CCITTParams {

	public int imgWidth;
	public int imgHeight;
	/** The /K parameter: < 0 pure 2D (G4), 0 pure 1D (G3), > 0 mixed. */
	public int K = 0;
	public boolean encByteAlign = false;
	public boolean damagedRowsAllowed = false;
	public boolean eolRequired = false;
	public boolean blackIs1 = false;
	public boolean endOfBlock = true;

	public CCITTParams(int width, int height) {
		this.imgWidth = width;
		this.imgHeight = height;
	}
}
