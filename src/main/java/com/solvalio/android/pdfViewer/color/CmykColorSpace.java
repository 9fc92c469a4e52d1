/*
 * Converts CMYK samples to opaque RGB by subtracting each of cyan, magenta and yellow, combined
 * with black, from full intensity, with no calibration step. One shared instance is handed out by
 * getInstance. The float path works on 0..1 values, while the integer and buffer paths use 0..255
 * samples and pack the ARGB word with shifts.
 */
package com.solvalio.android.pdfViewer.color;

import android.graphics.Color;

public class CmykColorSpace implements ColorSpace {

	private static final CmykColorSpace instance = new CmykColorSpace();

	public static CmykColorSpace getInstance() {
		return instance;
	}

	@Override
	public int toRgb(float [] val){
		// Each channel is 1 minus the clamped sum of its ink and black; cyan 0.25 with black 0.5
		// gives red (1 - 0.75) * 255, truncated to 63.
		return Color.argb(0xff,
				(int)((1 - Math.max(0, Math.min(1, val[0] + val[3]))) * 255.0f),
				(int)((1 - Math.max(0,  Math.min(1, val[1] + val[3]))) * 255.0f),
				(int)((1 - Math.max(0,  Math.min(1, val[2] + val[3]))) * 255.0f));
	}

	@Override
	public int toRgb(int[] val){
		// Sums are clamped to 0..255 first, so cyan 100 with black 200 gives 300, clamped to 255,
		// and a red byte of 0.
		return (0xff << 24) | ((255 - Math.max(0, Math.min(255, val[0] + val[3]))) << 16) |
						((255 - Math.max(0,  Math.min(255, val[1] + val[3]))) << 8) |
						((255 - Math.max(0,  Math.min(255, val[2] + val[3]))));
	}

	public float getMinimum(int index) {
		return 0;
	}

	public float getMaximum(int index) {
		return 1;
	}

	class ConverterBridge implements ColorConverter {
		@Override
		public int toRgb (float [] val) { return CmykColorSpace.this.toRgb(val); }
		@Override
		public void convertPixels (int [][] pixbuf, int [] buf){ CmykColorSpace.this.convertPixels(pixbuf, buf); }
	}

	@Override
	public ColorConverter createConverter() { return new ConverterBridge(); }

	@Override
	public void convertPixels(int [] pixbuf, int offset, int numPixels, int [] buf) {
		for(int i = 0; i < numPixels; i++) {
			// Four interleaved samples are read per pixel in C, M, Y, K order, hence the step of 4
			// on offset while buf is filled from index 0.
			buf[i] = (0xff << 24) | ((255 - Math.max(0, Math.min(255, pixbuf[offset+0] + pixbuf[offset+3]))) << 16)|
							        (255 - Math.max(0, Math.min(255, pixbuf[offset+1] + pixbuf[offset+3]))) << 8 |
							        (255 - Math.max(0, Math.min(255, pixbuf[offset+2] + pixbuf[offset+3])));
			offset += 4;
		}
	}

    public String getName(int index){
    	return "CMYKColorSpace";
    }

	/** {@inheritDoc} */
	@Override
	public void convertPixels (int [][] pixbuf, int [] buf){
		int max = buf.length;
		for(int i = 0; i < max; i++) {
			// Plane 3 holds black and is added to each of planes 0, 1 and 2 at the same index, for
			// buf.length pixels.
			buf[i] = (0xff << 24) | ((255 - Math.max(0, Math.min(255, pixbuf[0][i]+pixbuf[3][i]))) << 16)|
            ((255 - Math.max(0, Math.min(255, pixbuf[1][i]+pixbuf[3][i]))) << 8 | (255 - Math.max(0, Math.min(255, pixbuf[2][i]+pixbuf[3][i]))));
		}
	}

	@Override
	public int getComponentCount(){
		return 4;
	}

}
