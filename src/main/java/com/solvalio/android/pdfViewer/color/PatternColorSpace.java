/*
 * Wraps an optional underlying color space and forwards conversion, pixel and component-count
 * calls to it. ColorSpaceFactory builds one with a null base for the bare Pattern name, and in
 * that case the fixed fallbacks below apply.
 */
package com.solvalio.android.pdfViewer.color;

public class PatternColorSpace implements ColorSpace {

	private ColorSpace base;

	public PatternColorSpace(ColorSpace base) {
		this.base = base;
	}

    @Override
    public int toRgb(float [] val)
    {
        // Without a base the float path yields opaque black, 0xff000000.
        if (base != null)
        	return base.toRgb(val);

        return 0xff << 24;
    }

    @Override
    public int toRgb(int [] val)
    {
        // Without a base the integer path returns 0, which has zero alpha, unlike the float path.
        if (base != null)
        	return base.toRgb(val);

        return 0;
    }

    class ConverterBridge implements ColorConverter {
        @Override
        public int toRgb (float [] val) { return PatternColorSpace.this.toRgb(val); }
        @Override
        public void convertPixels (int [][] pixbuf, int [] buf){ PatternColorSpace.this.convertPixels(pixbuf, buf); }
    }
    @Override
    public ColorConverter createConverter() { return new ConverterBridge(); }

    @Override
    public void convertPixels(int [] pixbuf, int offset, int numPixels, int [] buf) {
        // With no base, buf is left untouched.
        if (base != null)
        	base.convertPixels(pixbuf, offset, numPixels, buf);
    }

    /** {@inheritDoc} */
    @Override
    public void convertPixels(int [][] pixbuf, int [] buf) {
        if (base != null)
        	base.convertPixels(pixbuf, buf);
    }

    @Override
    public int getComponentCount(){
    	if (base != null)
    		return base.getComponentCount();

    	// One component is reported when there is no base.
    	return 1;
    }

    /**
     * May return null, because the factory constructs this space without a base for a named
     * Pattern.
     */
    public ColorSpace getBaseSpace() {
    	return base;
    }
}
