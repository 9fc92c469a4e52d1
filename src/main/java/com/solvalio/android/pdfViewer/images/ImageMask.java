/*
 * Paints a one-bit stencil image. The constructor checks the bit depth and stores the size and
 * decode array. paint streams the bits through a StreamImageDrawer into AlphaPainter together with
 * the paint's current color. JBIG2 masks are decoded to a page bitmap first, and their decode
 * range is flipped at construction.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.DeviceGrayColorSpace;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;
import com.solvalio.android.pdfViewer.images.drawing.StreamImageDrawer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class ImageMask extends ImageSource {
	
	protected PdfStream dict;
	private int width;
	private int height;
	private double[] decodeArray;
	
	public ImageMask(PdfStream imageMask) throws PDFException{
		
		width = PdfUtil.toInt(imageMask.get("width")); //$NON-NLS-1$
		height = PdfUtil.toInt(imageMask.get("height")); //$NON-NLS-1$

		dict = imageMask;
		
		PdfValue bitsPerComponent = imageMask.get("bitspercomponent"); //$NON-NLS-1$

		// A missing BitsPerComponent is accepted; any value other than 1 rejects the mask.
		if (bitsPerComponent != null 
				&& PdfUtil.toInt(bitsPerComponent) != 1) {
			throw new PDFException("Invalid image mask: BitsPerComponent"); //$NON-NLS-1$
		}

		decodeArray = parseDecodeArray(dict.get("decode")); //$NON-NLS-1$
		
		// For JBIG2 data the decode pair is reversed, or set to the JBIG2 default when absent;
		// this flipped array is what paint hands to AlphaPainter.
		if (this.dict.endsWithFilter("JBIG2Decode")) { //$NON-NLS-1$
			invertDecode();
		}

	}
	
	private void invertDecode() {
		if (decodeArray == null) {
			decodeArray = Jbig2Image.defaultDecode;
		} else {
			// Swapping the entries turns a range such as [0, 1] into [1, 0].
			double d = decodeArray[0];
			decodeArray[0] = decodeArray[1];
			decodeArray[1] = d;
		}
	}


	@Override
	public ImageDrawer getSource() throws PDFException {

		return new StreamImageDrawer(dict);
		
	}

	@Override
	public void paint(Canvas canvas, Paint paint) {

		StreamImageDrawer decoder = null;
		try{
			try{
				
				// JBIG2 bits are decoded up front and wrapped as a plain stream of the stored
				// width and height; for other filters the drawer reads the dictionary itself.
				if (dict.endsWithFilter("JBIG2Decode")) { //$NON-NLS-1$
					byte[] b = Jbig2Image.decodePage(dict).getData();
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
					decoder = new StreamImageDrawer(dis, width, height);
				}else{
					decoder = new StreamImageDrawer(dict);
				}
				

				AlphaPainter.paintWithAlpha(decoder, decodeArray, paint.getColor(), canvas);
			}catch (Throwable e) {
				drawError(canvas);
			}
		}catch (Throwable e) {
			AppLog.log(e);
			PDFErrorHandling.addError(e, "Error creating image: "); //$NON-NLS-1$
			drawError(canvas);
		}


	}


	@Override
	public AttachedMask getMask() {
		return null;
	}

	/**
	 * The parsed decode array is used only inside paint and is not exposed here.
	 */
	@Override
	public double[] getDecode() {
		return null;
	}

	@Override
	public ColorSpace getColorSpace() {
		return DeviceGrayColorSpace.getInstance();
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

}
