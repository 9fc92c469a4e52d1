/*
 * Turns gray samples into opaque ARGB by copying the same level into red, green and blue. A single
 * instance, created eagerly behind a private constructor, is shared through getInstance.
 */
package com.solvalio.android.pdfViewer.color;

import android.graphics.Color;

public class DeviceGrayColorSpace implements ColorSpace {
	private static final DeviceGrayColorSpace instance = new DeviceGrayColorSpace();

	private DeviceGrayColorSpace() {}

	public static DeviceGrayColorSpace getInstance() { return instance; }

	@Override
	public int toRgb(float [] val){
		return Color.argb(0xff, (int)(val[0] * 255), (int)(val[0] * 255), (int)(val[0] * 255));
	}

	@Override
	public int toRgb(int[] val){
		// Samples are shifted without masking, so they must lie in 0..255; a sample of 128 packs
		// to 0xff808080.
		return 0xff << 24 | val[0] << 16 | val[0] << 8 | val[0];

	}
	class ConverterBridge implements ColorConverter {
		@Override
		public int toRgb (float [] val) { return DeviceGrayColorSpace.this.toRgb(val); }
		@Override
		public void convertPixels (int [][] pixbuf, int [] buf){ DeviceGrayColorSpace.this.convertPixels(pixbuf, buf); }
	}

	@Override
	public ColorConverter createConverter() { return new ConverterBridge(); }
	@Override
	public void convertPixels(int [] pixbuf, int offset, int numPixels, int [] buf) {
    	// Samples here are contiguous from offset, one per pixel, unlike the interleaved layouts
    	// of the multi-component spaces.
    	for(int i = 0; i < numPixels; i++)
    		buf[i] = 0xff << 24 | pixbuf[offset + i] << 16 | pixbuf[offset + i] << 8 | pixbuf[offset + i];
    }

    /** {@inheritDoc} */
	@Override
	public void convertPixels (int [][] pixbuf, int [] buf){
		// Only plane 0 is read, for buf.length pixels.
		int max = buf.length;
		for(int i = 0; i < max; i++)
			buf[i] = 0xff << 24 | pixbuf[0][i] << 16 | pixbuf[0][i] << 8 | pixbuf[0][i];
	}

	@Override
	public int getComponentCount(){
		return 1;
	}
}
