/*
 * Makes key-color pixels transparent. A pixel whose compared components all fall within the
 * inclusive min/max ranges has its alpha cleared, and any other pixel is made fully opaque;
 * fillRow does nothing, so all the work is done in applyColorKey.
 */
package com.solvalio.android.pdfViewer.images;

public class ColorKeyMask implements SoftMaskApplier{

	
	private int[] maxValues;
	private int[] minValues;
	
	public ColorKeyMask(int[] min, int[] max){
		minValues = min;
		maxValues = max;
	}
	
	@Override
	public synchronized void fillRow(int numComponents, int row, int width,
			int height, int rowOffset, int[] pixelBuffer) {
		//We do none of the work in here.
		
	}
	
	@Override
	public synchronized void applyColorKey(int row, int[][] components,
			int[] pixelBuffer){
		
		int width = pixelBuffer.length;
		
		// Only the components present in both the samples and the key ranges are compared, so any
		// extra components on either side are ignored.
		int dim = Math.min(components.length, minValues.length);
		for (int ix = 0; ix < width; ix++){
			boolean inRange = true;
			for (int cx = 0; cx < dim && inRange; cx++){
				inRange = components[cx][ix] >= minValues[cx] && components[cx][ix] <= maxValues[cx];
			}
			if (inRange){
				//Every component within the key range: clear the alpha bits
				pixelBuffer[ix] &= 0x00FFFFFF;
			}else{
				pixelBuffer[ix] |= 0xFF000000;
			}
		}
		
	}


}
