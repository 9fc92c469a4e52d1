/*
 * Paints a DCT-encoded image, either from a PDF stream with its color space, soft mask and decode
 * array, or from raw JPEG bytes. With the native decoder, only the clipped region is decoded into
 * the canvas through a painter chosen by decode array, mask and color space. Otherwise, or once
 * the native path has thrown, a full Bitmap is decoded, given the decode array and mask, and
 * scaled to the image size. The useNativeDecoder flag belongs to each instance, so one failure
 * moves that image to the Bitmap path for all later paints.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.solvalio.android.graphics.BitmapUtil;
import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.errors.RenderError;
import com.solvalio.android.pdf.nativ.JPEGDecoder;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.raster.RasterImage;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.DeviceNColorSpace;
import com.solvalio.android.pdfViewer.color.SeparationColorSpace;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;
import com.solvalio.android.pdfViewer.images.painters.ARGBPainter;
import com.solvalio.android.pdfViewer.images.painters.CSPainter;
import com.solvalio.android.pdfViewer.images.painters.RGBPainter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JpegImage extends ImageSource implements MaskSource {

	/**
	 * Names the trailing DCT filter; it stays empty for byte-stream images.
	 */
	private String filterName = ""; //$NON-NLS-1$
	private int width;
	private int height;
	private int displayWidth;
	private int displayHeight;
	private PdfStream dict; //set for streams
	private AttachedMask smask;
	private ColorSpace colorSpace; // set for streams
	
	private boolean useNativeDecoder;
	private double[] decodeArray;
	private ByteArrayInputStream stream; // read again from its start by each decode

	public JpegImage(PdfStream str, ColorSpace cs, AttachedMask sm) throws PDFException {
		
		if (str.endsWithFilter("DCTDecode")){ //$NON-NLS-1$
			filterName = "DCTDecode"; //$NON-NLS-1$
		}else if (str.endsWithFilter("DCT")){ //$NON-NLS-1$
			filterName = "DCT"; //$NON-NLS-1$
		}

		width = PdfUtil.toInt(str.get("width")); //$NON-NLS-1$
		height = PdfUtil.toInt(str.get("height")); //$NON-NLS-1$
		displayWidth = width;
		displayHeight = height;
		
		dict = str;
		smask = sm;
		colorSpace = cs;
		
		useNativeDecoder = JPEGDecoder.isNativeAvailable();
		
		// Parse the decode array for painting
		decodeArray = parseDecodeArray(str.get("decode")); //$NON-NLS-1$
	}
	
	public JpegImage(InputStream str, int w, int h) throws PDFException{
		
		try {
			// The bytes are buffered once so each paint can rewind and decode again; a read
			// failure becomes a PDFException.
			stream = new ByteArrayInputStream(str.readAllBytes());
		} catch (IOException e) {
			throw new PDFException("Unreadable JPEG stream", e);
		}
		width = w;
		height = h;
		displayWidth = width;
		displayHeight = height;
		useNativeDecoder = JPEGDecoder.isNativeAvailable();
		
	}
	
	@Override
	public ImageDrawer getSource() throws PDFException {
		return null; // No Source here, because we control the paint.
	}
	
	private int paintFromDict(Canvas canvas, Paint paint) throws PDFException{

		Rect clipRect = getClipRect(canvas);
		int ret = 0;
		
		// An empty clip after clamping means nothing is visible, so no decoding happens and 0 is
		// returned.
		if (clipRect.width() <= 0 || clipRect.height() <= 0){
			//Don't paint anything at this size.
			return 0;
		}
		
		InputStream image = null;
		
		if (!PdfUtil.isBlank(filterName)){
			image = dict.openDecodedStream(filterName, (PdfDictionary[]) null);
		}else{										
			image = dict.getDecodedStream();
		}
		
		// A decode array takes priority: when present, the soft mask and color space are not used.
		if (decodeArray == null){
			
			if (smask == null){
				
				// DeviceN and Separation samples go through CSPainter with the color space and
				// width; all other color spaces are painted as RGB.
				if (colorSpace instanceof DeviceNColorSpace || colorSpace instanceof SeparationColorSpace){
					ret = JPEGDecoder.decodeAndPaintRaster(image, new CSPainter(canvas, paint,
							colorSpace, width), clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
				}else{
					ret = JPEGDecoder.decodeAndPaintRGB(image, new RGBPainter(canvas, paint), clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
				}
			}else{
				SoftMaskApplier mask = smask.createMaskPainter(width, height);
				// Without a mask painter, or with a color key mask, the image is painted opaque.
				if (mask != null && !(mask instanceof ColorKeyMask)){
					ret = JPEGDecoder.decodeAndPaintAlpha(image, new ARGBPainter(canvas, paint, smask.createMaskPainter(width, height)),
							clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
				}else{
					ret = JPEGDecoder.decodeAndPaintRGB(image, new RGBPainter(canvas, paint), clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
				}
				
			}
		}else{
			ret = JPEGDecoder.decodeAndPaintDecode(image, decodeArray, canvas,
					clipRect.left, clipRect.top, clipRect.right, clipRect.bottom, paint);
			
		}
		
		return ret;
		
		
	}
	
	private int paintFromStream(Canvas canvas, Paint paint) throws PDFException{
		
		Rect clipRect = getClipRect(canvas);
		int ret = 0;
		
		if (clipRect.width() <= 0 || clipRect.height() <= 0){
			//Don't paint anything at this size.
			return 0;
		}else{
			//Paint the the stream into the bitmap.
			RGBPainter painter = new RGBPainter(canvas, paint);
			// Rewinds to the first buffered byte so a repeated paint decodes the whole JPEG again.
			stream.reset();
			ret = JPEGDecoder.decodeAndPaintRGB(stream, painter, clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
		}
		
		return ret;
		
		
	}
	
	private int paintImage(Canvas canvas, Paint paint) throws PDFException{

		if (stream != null){
			return paintFromStream(canvas, paint);
		}else{
			return paintFromDict(canvas, paint);
		}
		
	}
	
	private void paintBitmap(Canvas canvas, Paint paint) throws PDFException{
		
		Rect r = new Rect(0, 0, width, height);
		
		Bitmap src = decodeBitmap();
		
		if (src == null){
			PDFErrorHandling.addError(new RenderError("Unsupported JPEG Image")); //$NON-NLS-1$
			
			if (dict != null){
				Log.e("ImageJPEG", "Unsupported JPEG Image: " + dict.getReference()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			drawError(canvas);
			return;
		}
		
		src = BitmapUtil.applyDecodeAndMask(src, decodeArray, smask != null ? smask.createMaskPainter(src.getWidth(), src.getHeight()) : null);
		// The decoded bitmap may differ from the declared size; a 100-pixel-wide bitmap for a
		// 200-wide image gives xScale 2.
		float xScale = (float) r.width() / src.getWidth();
		float yScale = (float) r.height() / src.getHeight();
		
		// save and restore keep the scale from affecting later drawing on this canvas.
		canvas.save();
		
		canvas.scale(xScale, yScale);
		canvas.drawBitmap(src, 0, 0, paint);
		canvas.restore();
		
		BitmapUtil.release(src);
		
	}
	
	private Bitmap decodeBitmap() throws PDFException{

		
		if (stream != null){
			stream.reset();
			return BitmapFactory.decodeStream(stream);
		}else{
			return BitmapUtil.decodeJpeg(width, height, filterName, dict);
		}
		
	}
	

	@Override
	public void paint(Canvas canvas, Paint paint) {

		try {
			if (useNativeDecoder){
				try{
					// Anti-aliasing is switched off for the native paint and restored afterwards
					// when that paint succeeds.
					boolean isAA = paint.isAntiAlias();
					paint.setAntiAlias(false);
					paintImage(canvas, paint);
					paint.setAntiAlias(isAA);
				}catch (Throwable e) {
					//Error with the decoder.
					useNativeDecoder = false;
					paintBitmap(canvas, paint);
				}
			
			}else{
				paintBitmap(canvas, paint);

			}
			
			

		} catch (Throwable e) {
			e.printStackTrace();
			AppLog.log(e);
			PDFErrorHandling.addError(e, "Error creating image: "); //$NON-NLS-1$
			drawError(canvas);

		}

	}
	
	protected Rect getClipRect(Canvas canvas){
		// The clip grows by one pixel per side and is clamped to the image: bounds (10, 20, 50,
		// 60) on a 40×100 image give (9, 19, 40, 61).
		Rect r = canvas.getClipBounds();
		
		r.top = r.top - 1;
		r.top = r.top < 0 ? 0 : r.top;
		
		r.bottom = r.bottom + 1;
		r.bottom = r.bottom > height ? height : r.bottom;
		
		r.left = r.left - 1;
		r.left = r.left < 0 ? 0 : r.left;
		
		r.right = r.right + 1;
		r.right = r.right > width ? width : r.right;
		
		return r;
	}

	@Override
	public AttachedMask getMask() {
		return smask;
	}

	@Override
	public double[] getDecode() {
		return decodeArray;
	}

	@Override
	public ColorSpace getColorSpace() {
		return null; // We do not use a source image for drawing images.
	}

	@Override
	public int getWidth() {
		// displayWidth is set equal to width by both constructors.
		return displayWidth;
	}

	@Override
	public int getHeight() {
		return displayHeight;
	}

	@Override
	public RasterImage getBitmap() {
		try{
			byte[] rgb = null;
			
			Bitmap source = decodeBitmap();
			if (source != null){
				// When decoding yields no bitmap, rgb stays null and is passed on as null.
				rgb = BitmapBytes.toBytes(source);
			}
			BitmapUtil.release(source);
			
			return RasterImage.create(rgb, width, height, BitmapBytes.PIXEL_FORMAT, 8);
		}catch (Throwable e) {
			AppLog.log(e);
		}
		return null;
	}

}
