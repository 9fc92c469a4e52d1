/*
 * Builds PDF image XObject streams from Android bitmaps or from prepared sample bytes. It fills
 * the image dictionary (type, size, color space and bit depth) and attaches the encoded data with
 * its filter name. Bitmaps take either a row-by-row Flate RGB path or a JPEG path, and in both
 * paths any alpha channel is split into a separate 8-bit gray image attached as the SMask entry.
 * Resolution lives in fields outside the dictionary and only feeds the inch-size getters, so copy
 * has to carry it over by hand.
 */
package com.solvalio.android.pdfProcess.content;

import android.graphics.Bitmap;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.StreamSource;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfProcess.ImageParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

public class ImageXObject extends PdfStream
{
	/**
	 * Pixels per inch, read only by getWidthInches and getHeightInches; at 72, one pixel equals
	 * one PDF point. It is never written to the dictionary.
	 */
	private float horizontalDpi = 72;
	private float verticalDpi = 72;
	
	/**
	 * The Default image mode writes images as Flate encoded RGB
	 */
	public static final int MODE_DEFAULT = 0;

	/**
	 * Write the image as a compressed JPEG
	 */
	public static final int MODE_JPEG = 1;

	/**
	 * The bitmap constructor checks only for MODE_JPEG, so this mode and any other non-JPEG value
	 * take the Flate RGB path.
	 */
	public static final int MODE_GRAY = 2;
	
	private static final int MODE_UNSET = -1;
	
	/**
	 * @return the horizontalDpi
	 */
	public float getHorizontalDpi()
	{
		return horizontalDpi;
	}

	/**
	 * @return the verticalDpi
	 */
	public float getVerticalDpi()
	{
		return verticalDpi;
	}
	
	/**
	 * Creates a bare stream with no dictionary entries, used for soft mask images whose entries
	 * the caller fills in.
	 */
	private ImageXObject()
	{
		
	}
	
	/**
	 * A null params falls back to a default ImageParam, and resolution is reset to 72. Nothing
	 * here converts the bytes before compressData, so they must already match the ColorSpace and
	 * BitsPerComponent chosen below; for example, 1-bit gray packs eight pixels per byte.
	 */
	public ImageXObject(byte[] rgba, int width, int height, ImageParam params) throws PDFException
	{
		if (params == null)
			params = new ImageParam();
		
		put("Type", new PdfName("XObject"));
		put("Subtype", new PdfName("Image"));
		put("Width", new PdfInteger(width));
		put("Height", new PdfInteger(height));
		horizontalDpi = 72;
		verticalDpi = 72;
		//Compression 2 stores 1 bit gray samples
		if (params.getCompression() == ImageParam.COMPRESSION_GRAY)
		{
			put("ColorSpace", new PdfName("DeviceGray"));
			put("BitsPerComponent", new PdfInteger(1));
		} else
		{
			put("ColorSpace", new PdfName("DeviceRGB"));
			put("BitsPerComponent", new PdfInteger(8));
		}
		compressData(rgba);
	}
	
	/**
	 * Only MODE_JPEG selects the JPEG path, and every other mode writes Flate RGB. hdpi and vdpi
	 * are stored after encoding and affect only the inch getters.
	 */
	public ImageXObject(Bitmap bitmap, int hdpi, int vdpi, int mode, float jpegQuality) throws IOException, PDFException
	{
		//Write type
		put("Type", new PdfName("XObject"));
		
		//Write subtype
		put("Subtype", new PdfName("Image"));
		
		//Write width
		put("Width", new PdfInteger(bitmap.getWidth()));
		
		//Write height
		put("Height", new PdfInteger(bitmap.getHeight()));
		
		if (mode == MODE_JPEG)
			writeJpegBitmap(bitmap, jpegQuality);
		else	 
			writeRgbBitmap(bitmap);
		
		//Save DPI information for getter methods
		horizontalDpi = hdpi;
		verticalDpi = vdpi;
	}
	
	/**
	 * Divides pixel width by horizontal dpi, so 600 pixels at 300 dpi gives 2.0 inches. Because
	 * this is float division, a dpi of zero yields infinity rather than an exception.
	 */
	public float getWidthInches() throws PDFException
	{
		return getWidthPixels() / getHorizontalDpi();
	}
	
	public float getHeightInches() throws PDFException
	{
		return getHeightPixels() / getVerticalDpi();
	}
	
	/**
	 * Reads the Width entry back from the dictionary, so it reflects whatever the constructors
	 * stored there.
	 */
	public int getWidthPixels() throws PDFException
	{
		return PdfUtil.toInt(get("Width"));
	}
	
	public int getHeightPixels() throws PDFException
	{
		return PdfUtil.toInt(get("Height"));
	}
	
	/**
	 * Reads one scan line at a time, so only a single row of ARGB ints and its byte copies are
	 * held while the deflater streams them out. Each packed pixel is split by shifts: 0x80FF4020
	 * gives r 0xFF, g 0x40, b 0x20 and alpha 0x80. Samples go out in row order, as an 8-bit
	 * DeviceRGB image expects.
	 */
	private void writeRgbBitmap(Bitmap bitmap) throws PDFException, IOException
	{
		//Write color space
		put("ColorSpace", new PdfName("DeviceRGB"));
		
		//8 bits per RGB component
		put("BitsPerComponent", new PdfInteger(8));
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream zos = new DeflaterOutputStream(bos);
		
		byte[] rgb = new byte[3*bitmap.getWidth()];
		int[] scanLine = new int[bitmap.getWidth()];
		
		byte[] alphaScanLine = null;
		DeflaterOutputStream zosAlpha = null;
		ByteArrayOutputStream bosAlpha = null;
		
		// Alpha buffers are created only for bitmaps that report an alpha channel, and the loop
		// tests their null state to skip alpha extraction.
		if (bitmap.hasAlpha())
		{
			alphaScanLine = new byte[bitmap.getWidth()];
			bosAlpha = new ByteArrayOutputStream();
			zosAlpha = new DeflaterOutputStream(bosAlpha);
		}
		
		for (int row = 0; row < bitmap.getHeight(); ++row)
		{
			bitmap.getPixels(scanLine, 0, bitmap.getWidth(), 0, row, bitmap.getWidth(), 1);
			
			for (int col = 0; col < bitmap.getWidth(); ++col)
			{
				byte r = (byte)((scanLine[col] >> 16) & 0xFF);
				byte g = (byte)((scanLine[col] >> 8) & 0xFF);
				byte b = (byte)((scanLine[col]) & 0xFF);
				
				rgb[col * 3] = r;
				rgb[col * 3 + 1] = g;
				rgb[col * 3 + 2] = b;
				
				if (alphaScanLine != null)
					alphaScanLine[col] = (byte)((scanLine[col] >> 24) & 0xFF);
			}
			
			zos.write(rgb);
			
			if (alphaScanLine != null)
				zosAlpha.write(alphaScanLine);
		}
		
		// finish flushes the deflater's pending output; reading bos before it would give truncated
		// Flate data.
		zos.finish();
		
		setRawDataFiltered(bos.toByteArray(), "FlateDecode");
		
		if (zosAlpha != null)
		{
			zosAlpha.finish();
			
			// The mask is built from the separately deflated alpha bytes, with this image's own
			// width and height.
			addSoftMask(bosAlpha.toByteArray(), bitmap.getWidth(), bitmap.getHeight());
		}
	}
	
	/**
	 * Wraps already Flate-compressed alpha bytes in an 8-bit DeviceGray image of the given size
	 * and links it as this image's SMask. Callers pass the parent's own dimensions, so mask pixels
	 * line up one for one.
	 */
	private void addSoftMask(byte[] alphaBytes, int width, int height) throws PDFException
	{
		ImageXObject alphaMask = new ImageXObject();
		
		//Write type
		alphaMask.put("Type", new PdfName("XObject"));
		
		//Write subtype
		alphaMask.put("Subtype", new PdfName("Image"));
		
		//Write width
		alphaMask.put("Width", new PdfInteger(width));
		
		//Write height
		alphaMask.put("Height", new PdfInteger(height));
		
		
		alphaMask.put("ColorSpace", new PdfName("DeviceGray"));
		alphaMask.put("BitsPerComponent", new PdfInteger(8));
		
		alphaMask.setRawDataFiltered(alphaBytes, "FlateDecode");
		
		putStream("SMask", alphaMask);
	}
	
	/**
	 * Returns true only for two-entry arrays holding pure black and pure white, in either order.
	 * An r array of any other length returns false, while g and b are read at indexes 0 and 1
	 * without a length check.
	 */
	@SuppressWarnings("unused")
	private boolean isColorKey(byte[] r, byte[] g, byte[] b)
	{
		if (r.length != 2)
			return false;
		
		if ((r[0] == 0 && g[0] == 0 && b[0] == 0 &&
				r[1] == (byte)255 && g[1] == (byte)255 && b[1] == (byte)255) ||
				(r[1] == 0 && g[1] == 0 && b[1] == 0 &&
				r[0] == (byte)255 && g[0] == (byte)255 && b[0] == (byte)255))
			return true;
		
		return false;
	}
	
	/**
	 * Builds the same 8-bit gray mask as writeRgbBitmap, but straight from the bitmap; a bitmap
	 * without alpha returns before any mask is created.
	 */
	@SuppressWarnings("unused")
	private void writeAlphaMask(Bitmap bitmap) throws PDFException, IOException
	{
		if (!bitmap.hasAlpha())
			return;
		
		ImageXObject alphaMask = new ImageXObject();
		
		//Write type
		alphaMask.put("Type", new PdfName("XObject"));
		
		//Write subtype
		alphaMask.put("Subtype", new PdfName("Image"));
		
		//Write width
		alphaMask.put("Width", new PdfInteger(bitmap.getWidth()));
		
		//Write height
		alphaMask.put("Height", new PdfInteger(bitmap.getHeight()));
		
		
		alphaMask.put("ColorSpace", new PdfName("DeviceGray"));
		alphaMask.put("BitsPerComponent", new PdfInteger(8));
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream zos = new DeflaterOutputStream(bos);
		
		byte[] alphaScanLine = new byte[bitmap.getWidth()];
		int[] scanLine = new int[bitmap.getWidth()];
		
		for (int row = 0; row < bitmap.getHeight(); ++row)
		{
			bitmap.getPixels(scanLine, 0, bitmap.getWidth(), 0, row, bitmap.getWidth(), 1);
			
			for (int col = 0; col < bitmap.getWidth(); ++col)
				alphaScanLine[col] = (byte)((scanLine[col] >> 24) & 0xFF);
			
			zos.write(alphaScanLine);
		}
		
		zos.finish();
		
		alphaMask.setRawDataFiltered(bos.toByteArray(), "FlateDecode");
		
		putStream("SMask", alphaMask);
	}
	
	/**
	 * JPEG carries no alpha, so a bitmap with transparency first has its alpha channel deflated
	 * into a soft mask, and then the color data is compressed. jpegQuality is a fraction scaled to
	 * 0 to 100 and truncated, so 0.857 becomes 85. The JPEG bytes are passed with the DCTDecode
	 * filter name.
	 */
	private void writeJpegBitmap(Bitmap bitmap, float jpegQuality) throws PDFException, IOException
	{
		if (bitmap.hasAlpha())
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DeflaterOutputStream zos = new DeflaterOutputStream(bos);
			
			byte[] alphaScanLine = new byte[bitmap.getWidth()];
			int[] scanLine = new int[bitmap.getWidth()];
			
			for (int row = 0; row < bitmap.getHeight(); ++row)
			{
				bitmap.getPixels(scanLine, 0, bitmap.getWidth(), 0, row, bitmap.getWidth(), 1);
				
				for (int col = 0; col < bitmap.getWidth(); ++col)
					alphaScanLine[col] = (byte)((scanLine[col] >> 24) & 0xFF);
				
				zos.write(alphaScanLine);
			}
			
			zos.finish();
			
			addSoftMask(bos.toByteArray(), bitmap.getWidth(), bitmap.getHeight());
		}	
		
		put("ColorSpace", new PdfName("DeviceRGB"));
		
		put("BitsPerComponent", new PdfInteger(8));
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bitmap.compress(Bitmap.CompressFormat.JPEG, (int)(100 * jpegQuality), bos);
		
		setRawDataFiltered(bos.toByteArray(), "DCTDecode");
	}
	
	/**
	 * Sets the resolution in dpi
	 */
	public void setResolution(float hdpi, float vdpi)
	{
		// Changes only the fields read by the inch getters; the pixel size and the encoded data
		// stay as they are.
		horizontalDpi = hdpi;
		verticalDpi = vdpi;
	}
	
	private ImageXObject(PdfDictionary m, StreamSource s)
	{
		super(m, s);
	}

	/**
	 * Shares the dictionary model and stream source through the private constructor and detaches
	 * the copy from any parent. It then copies the dpi fields, because they live outside the
	 * dictionary.
	 */
	@Override
	public PdfValue copy()
	{
		ImageXObject s = new ImageXObject(this,  source);
		s.setParent(null);
		
		s.horizontalDpi = horizontalDpi;
		s.verticalDpi = verticalDpi;
		
		return s;
	}

}
