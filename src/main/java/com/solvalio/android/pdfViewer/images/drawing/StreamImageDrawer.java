/*
 * Decodes an image's packed samples, from a PDF image stream's decoded data or from a supplied
 * stream, into one int array per colour component, a row at a time, and passes each row to a
 * RowFilter that converts and draws it. The constructors fix width, height, component count and
 * bits per component. draw() then reads one byte-aligned row of stride bytes, unpacks it and calls
 * the filter, in row order. An image mask is always read as one 1-bit component.
 */
package com.solvalio.android.pdfViewer.images.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.color.ColorConverter;
import com.solvalio.android.pdfViewer.images.reader.ImageDrawer;
import com.solvalio.android.pdfViewer.images.reader.RowFilter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the packed samples of an image (rows start on byte boundaries) and hands them on row by row.
 */
public class StreamImageDrawer implements ImageDrawer {

	/**
	 * Exactly one of stream and input is set by the constructors; draw() reads from input when it
	 * is set, otherwise from the stream's decoded data.
	 */
	private PdfStream stream;
	private InputStream input;
	private final int width;
	private final int height;
	private final int components;
	private final int bitsPerComponent;

	/** An image stream; the component count comes from its colour space (1 for an image mask). */
	public StreamImageDrawer(PdfStream stream) throws PDFException {
		// An image mask counts as one component whatever its ColorSpace entry says.
		this(stream, PdfUtil.isTrue(stream.get("ImageMask")) ? 1 : countComponents(stream.get("ColorSpace"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public StreamImageDrawer(PdfStream stream, int components) throws PDFException {
		this.stream = stream;
		this.width = PdfUtil.toInt(stream.get("Width")); //$NON-NLS-1$
		this.height = PdfUtil.toInt(stream.get("Height")); //$NON-NLS-1$
		// Clamped so that a count of 0 or less still reads one component per pixel.
		this.components = Math.max(1, components);
		// A missing BitsPerComponent reads as 1; an image mask is forced to 1 bit below.
		int bpc = PdfUtil.toIntOrDefault(stream.get("BitsPerComponent"), 1); //$NON-NLS-1$
		if (PdfUtil.isTrue(stream.get("ImageMask"))) { //$NON-NLS-1$
			bpc = 1;
		}
		this.bitsPerComponent = bpc;
	}

	/** Packed 1 bit data (JBIG2 output). */
	public StreamImageDrawer(InputStream input, int width, int height) {
		this(input, width, height, 1, 1);
	}

	public StreamImageDrawer(InputStream input, int width, int height, int components, int bitsPerComponent) {
		this.input = input;
		this.width = width;
		this.height = height;
		this.components = components;
		this.bitsPerComponent = bitsPerComponent;
	}

	/** The number of components of a colour space given by name or array (1 when unknown). */
	public static int countComponents(PdfValue cs) throws PDFException {
		// Array colour spaces are judged by their family name at index 0; families not listed here
		// fall through to the name checks below, so [/DeviceCMYK] gives 4.
		if (cs instanceof PdfArray && ((PdfArray) cs).size() > 0) {
			PdfArray array = (PdfArray) cs;
			PdfValue family = array.get(0);
			if (family.isNamed("ICCBased") && array.size() > 1 && array.get(1) instanceof PdfDictionary) { //$NON-NLS-1$
				// ICCBased takes N from its stream dictionary, and 3 when N is missing.
				return PdfUtil.toIntOrDefault(((PdfDictionary) array.get(1)).get("N"), 3); //$NON-NLS-1$
			}
			if (family.isNamed("DeviceN") && array.size() > 1 && array.get(1) instanceof PdfArray) { //$NON-NLS-1$
				return ((PdfArray) array.get(1)).size();
			}
			if (family.isNamed("CalRGB") || family.isNamed("Lab")) { //$NON-NLS-1$ //$NON-NLS-2$
				return 3;
			}
			// Indexed and Separation images carry one sample per pixel (an index or a tint),
			// whatever their base colour space.
			if (family.isNamed("Indexed") || family.isNamed("I") || family.isNamed("Separation")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return 1;
			}
			cs = family;
		}
		if (cs != null && (cs.isNamed("DeviceRGB") || cs.isNamed("RGB") || cs.isNamed("CalRGB"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return 3;
		}
		if (cs != null && (cs.isNamed("DeviceCMYK") || cs.isNamed("CMYK"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return 4;
		}
		// Null and unknown names give 1.
		return 1;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getBitsPerComponent() {
		return bitsPerComponent;
	}

	@Override
	public void draw(RowFilter filter, Canvas canvas, Paint paint) throws PDFException {
		// An empty image draws nothing and opens no stream.
		if (width <= 0 || height <= 0) {
			return;
		}
		InputStream in = input != null ? input : stream.getDecodedStream();
		if (in == null) {
			throw new PDFException("Image has no data."); //$NON-NLS-1$
		}
		ColorConverter converter = filter.getSink();
		// Rows are padded to whole bytes: width 10 with 3 components of 1 bit gives 30 bits, so
		// (30 + 7) / 8 = 4 bytes.
		int stride = (width * components * bitsPerComponent + 7) / 8;
		byte[] bytes = new byte[stride];
		// The same arrays are refilled for every row, so a filter that keeps data after drawRows
		// returns sees it overwritten by the next row.
		int[][] data = new int[components][width];
		try {
			for (int row = 0; row < height; row++) {
				int got = readRow(in, bytes);
				// A short last row is zero-padded and drawn; when not a single byte comes, the
				// remaining rows are not drawn.
				if (got <= 0) {
					break; // truncated data: draw what there is
				}
				for (int i = got; i < stride; i++) {
					bytes[i] = 0;
				}
				unpack(bytes, data);
				filter.drawRows(row, data, canvas, paint, converter);
			}
		} catch (IOException e) {
			throw new PDFException("Error reading image data: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			try {
				// The stream is closed here even when it was handed to the constructor.
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private static int readRow(InputStream in, byte[] bytes) throws IOException {
		int got = 0;
		// read may return fewer bytes than asked, so this loops until the row is full or the
		// stream ends; the returned count lets draw() detect a short row.
		while (got < bytes.length) {
			int n = in.read(bytes, got, bytes.length - got);
			if (n < 0) {
				break;
			}
			got += n;
		}
		return got;
	}

	private void unpack(byte[] bytes, int[][] data) {
		int n = components;
		if (bitsPerComponent == 8) {
			for (int x = 0, pos = 0; x < width; x++) {
				for (int c = 0; c < n; c++) {
					data[c][x] = bytes[pos++] & 0xFF;
				}
			}
		} else if (bitsPerComponent == 16) {
			for (int x = 0, pos = 0; x < width; x++) {
				for (int c = 0; c < n; c++, pos += 2) {
					data[c][x] = ((bytes[pos] & 0xFF) << 8) | (bytes[pos + 1] & 0xFF);
				}
			}
		} else {
			int bpc = bitsPerComponent;
			int mask = (1 << bpc) - 1;
			// Counts bits from the row's first byte; it starts again at 0 for each row because
			// every row begins on a byte boundary.
			long bit = 0;
			for (int x = 0; x < width; x++) {
				for (int c = 0; c < n; c++, bit += bpc) {
					if (8 % bpc == 0) { // 1, 2 and 4 bits never cross a byte
						// Samples are taken most significant bit first: with 2 bits at bit offset
						// 6, the byte index is 0 and the shift is 8 - 2 - 6 = 0, giving the byte's
						// lowest two bits.
						data[c][x] = ((bytes[(int) (bit >> 3)] & 0xFF) >> (8 - bpc - (int) (bit & 7))) & mask;
					} else {
						data[c][x] = readBits(bytes, bit, bpc) & mask;
					}
				}
			}
		}
	}

	/**
	 * Reads count bits starting at bit offset bit, most significant first, for sample sizes that
	 * can span two bytes.
	 */
	private static int readBits(byte[] bytes, long bit, int count) {
		int v = 0;
		for (int i = 0; i < count; i++, bit++) {
			int b = bytes[(int) (bit >> 3)] & 0xFF;
			v = (v << 1) | ((b >> (7 - (int) (bit & 7))) & 1);
		}
		return v;
	}
}
