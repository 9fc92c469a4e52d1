package com.solvalio.android.pdfViewer.color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.function.TintTransform;

import java.util.Hashtable;

/**
 *
 * Class for creating color space objects.
 *
 */
public class ColorSpaceFactory {

	private static final String RANGE = "range";
	private static final String PATTERN = "Pattern";
	private static final String DEVICE_GRAY = "DeviceGray";
	private static final String CAL_GRAY = "CalGray";
	private static final String DEVICE_CMYK = "DeviceCMYK";
	private static final String INDEXED_SHORT = "I";
	private static final String LAB = "Lab";
	private static final String CAL_CMYK = "CalCMYK";
	private static final String ALTERNATE = "Alternate";
	private static final String MATRIX = "matrix";
	private static final String DEVICE_RGB = "DeviceRGB";
	private static final String BLACKPOINT = "blackpoint";
	private static final String GRAY_SHORT = "G";
	private static final String SEPARATION = "Separation";
	private static final String CMYK_SHORT = "CMYK";
	private static final String CAL_RGB = "CalRGB";
	private static final String ICC_BASED = "ICCBased";
	private static final String GAMMA = "gamma";
	private static final String RGB_SHORT = "RGB";
	private static final String INDEXED = "Indexed";
	private static final String DEVICE_N = "DeviceN";
	private static final String WHITEPOINT = "whitepoint";

	/**
	 * Array-defined color spaces, keyed by the array value. Entries are never removed for the life
	 * of this factory.
	 */
	private Hashtable cache;

	public ColorSpaceFactory() {
		cache = new Hashtable();
	}

	/**
	 * Charged with creating color space objects.  Some are created directly,
	 * and some are created recursively.
	 *
	 * @param colorSpaceArray  array defining color space
	 * @param res  page rescources
	 * @param ctxt   page context
	 * @return  colorspace object
	 * @throws PDFException  Exceptions parsing color space data
	 */
	private ColorSpace createColorSpace(PdfArray colorSpaceArray,
			PageResources res, PageContext ctxt) throws PDFException {

		ColorSpace cs = null;
		// The first element must be a name; anything else fails the cast.
		String colorSpaceName = ((PdfName)colorSpaceArray.get(0)).getName();
		if (PdfUtil.equalsIgnoreCase(colorSpaceName, CAL_GRAY)){
			// Index 1 holds the parameter dictionary. Missing entries fall back to the defaults in
			// CalGrayColorSpace.
			PdfDictionary csDict = (PdfDictionary)colorSpaceArray.get(1);
			PdfArray wp = (PdfArray)csDict.get(WHITEPOINT);
			PdfArray bp = (PdfArray)csDict.get(BLACKPOINT);
			PdfValue gamma = csDict.get(GAMMA);
			cs = new CalGrayColorSpace(wp, bp, gamma);
		} else if (PdfUtil.equalsIgnoreCase(colorSpaceName, CAL_RGB)){
			PdfDictionary csDict = (PdfDictionary)colorSpaceArray.get(1);
			PdfArray wp = (PdfArray)csDict.get(WHITEPOINT);
			PdfArray bp = (PdfArray)csDict.get(BLACKPOINT);
			PdfArray gamma = (PdfArray)csDict.get(GAMMA);
			PdfArray matrix = (PdfArray)csDict.get(MATRIX);
			cs = new CalRgbColorSpace(wp, bp, gamma, matrix);
		} else if (PdfUtil.equalsIgnoreCase(colorSpaceName, LAB)){
			PdfDictionary csDict = (PdfDictionary)colorSpaceArray.get(1);
			PdfArray wp = (PdfArray)csDict.get(WHITEPOINT);
			// Lab requires a white point. The black point and range are optional and passed on as
			// null.
			if (wp == null) {
				throw new PDFException("Missing white point in Lab color space.");
			}

			float[] whitePoint = PdfUtil.toFloatArray(wp);
			float[] blackPoint = null;
			PdfArray bp = (PdfArray)csDict.get(BLACKPOINT);
			if (bp != null) {
				blackPoint = PdfUtil.toFloatArray(bp);
			}

			//the color component ranges
			float[] aRange = null;
			float[] bRange = null;
			PdfArray range = (PdfArray)csDict.get(RANGE);
			// The range holds four numbers: a minimum, a maximum, b minimum, b maximum.
			if (range != null){
				aRange = new float[] {PdfUtil.toFloat(range.get(0)),
						PdfUtil.toFloat(range.get(1))};
				bRange = new float[] {PdfUtil.toFloat(range.get(2)),
						PdfUtil.toFloat(range.get(3))};
			}
			cs = new LabColorSpace(whitePoint, blackPoint, aRange, bRange);
		} else if (PdfUtil.equalsIgnoreCase(colorSpaceName, CAL_CMYK)){
			throw new PDFException("Unsupported color space: " +
					colorSpaceName);
		} else if (PdfUtil.equalsIgnoreCase(colorSpaceName, PATTERN)){
			ColorSpace base = null;

			// A base given in the array is resolved recursively. Without one, RGB is used, whereas
			// the bare name Pattern gets a null base.
			if (colorSpaceArray.size() > 1)
				base = getColorSpace(colorSpaceArray.get(1), res, ctxt);
			else
				base = RgbColorSpace.getInstance();

			cs = new PatternColorSpace(base);
		} else if (PdfUtil.equalsIgnoreCase(colorSpaceName, SEPARATION)){
			// Layout: [Separation, colorant, alternate space, tint transform]. ctxt must not be
			// null here.
			String colorant = ((PdfName)colorSpaceArray.get(1)).getName();
			ColorSpace altCS = getColorSpace(colorSpaceArray.get(2), res, ctxt);
			TintTransform tt = ctxt.getTintTransforms().getTransform(colorSpaceArray.get(3));
			cs = new SeparationColorSpace(colorant, altCS, tt);
		} else if (PdfUtil.equalsIgnoreCase(colorSpaceName, DEVICE_N)){
			// Same layout as Separation, but index 1 holds an array of colorant names.
			PdfArray colorants = (PdfArray)colorSpaceArray.get(1);
			ColorSpace altCS = getColorSpace(colorSpaceArray.get(2), res, ctxt);

			TintTransform tt = ctxt.getTintTransforms().getTransform(colorSpaceArray.get(3));
			cs = new DeviceNColorSpace(colorants, altCS, tt);
		} else if (PdfUtil.equalsIgnoreCase(colorSpaceName, INDEXED)
				|| PdfUtil.equalsIgnoreCase(colorSpaceName, INDEXED_SHORT)){
			ColorSpace base = getColorSpace(colorSpaceArray.get(1), res, ctxt);
			// hival is the highest valid index, so the table has hival + 1 entries.
			int hival =	PdfUtil.toInt(colorSpaceArray.get(2));
			// Entries are converted to packed RGB once, here, so lookups later need no base
			// conversion.
			int[] lookupTable = buildLookupTable(base, colorSpaceArray.get(3), hival);
			cs = new IndexedColorSpace(lookupTable);
		} else if (PdfUtil.equalsIgnoreCase(colorSpaceName, ICC_BASED)){
			PdfStream csStr = (PdfStream)colorSpaceArray.get(1);
			// N is used only when there is no Alternate. The profile data itself is never read.
			int n = PdfUtil.toInt(csStr.get("n"));

			PdfValue alt = csStr.get(ALTERNATE);
			if (alt == null){
				if (n == 1)
					cs = DeviceGrayColorSpace.getInstance();
				else if (n == 3)
					cs = RgbColorSpace.getInstance();
				else if (n == 4)
					cs = CmykColorSpace.getInstance();
				else
					throw new PDFException("Invalid ICC based color space.");
			} else {
				// The alternate space is resolved recursively. If it is an array, it goes into the
				// cache.
				cs = getColorSpace(alt, res, ctxt);
			}
		} else if (PdfUtil.equalsIgnoreCase(colorSpaceName, DEVICE_RGB)
				|| PdfUtil.equalsIgnoreCase(colorSpaceName, RGB_SHORT)){
			cs = RgbColorSpace.getInstance();
		} else if (PdfUtil.equalsIgnoreCase(colorSpaceName, DEVICE_GRAY)
				|| PdfUtil.equalsIgnoreCase(colorSpaceName, GRAY_SHORT)){
			cs = DeviceGrayColorSpace.getInstance();
		} else if (PdfUtil.equalsIgnoreCase(colorSpaceName, DEVICE_CMYK)
				|| PdfUtil.equalsIgnoreCase(colorSpaceName, CMYK_SHORT)){
			cs = CmykColorSpace.getInstance();
		} else {
			throw new PDFException("Unsupported color space: " +
					colorSpaceName);
		}

		return cs;
	}

	/**
	 * Returns the color space for a name, looking it up in the resources
	 * when it is not a device or pattern color space.
	 *
	 * @param colorSpaceName  name of colorspace
	 * @param res  current {@link PageResources}
	 * @param ctxt  context for this creation
	 * @return  new color space
	 * @throws PDFException
	 */
	private ColorSpace createNamedColorSpace(String colorSpaceName,
			PageResources res, PageContext ctxt) throws PDFException{
		// Device names and Pattern need no resources. Any other name is looked up in res. Results
		// for names are not cached here.
		ColorSpace cs;

		if (PdfUtil.equalsIgnoreCase(colorSpaceName, DEVICE_RGB)
				|| PdfUtil.equalsIgnoreCase(colorSpaceName, RGB_SHORT))
			cs = RgbColorSpace.getInstance();
		else if (PdfUtil.equalsIgnoreCase(colorSpaceName, DEVICE_GRAY)
				|| PdfUtil.equalsIgnoreCase(colorSpaceName, GRAY_SHORT))
			cs = DeviceGrayColorSpace.getInstance();
		else if (PdfUtil.equalsIgnoreCase(colorSpaceName, DEVICE_CMYK)
				|| PdfUtil.equalsIgnoreCase(colorSpaceName, CMYK_SHORT))
			cs = CmykColorSpace.getInstance();
		else if (PdfUtil.equalsIgnoreCase(colorSpaceName, PATTERN)){
			cs = new PatternColorSpace(null);
		} else {
			if (res == null)
				throw new PDFException("Missing color space: " +
						colorSpaceName);

			PdfValue pdfObject = res.findColorSpace(colorSpaceName);
			if (pdfObject != null)
				cs = getColorSpace(pdfObject, res, ctxt);
			else
				throw new PDFException("Missing color space: " +
						colorSpaceName);
		}

		return cs;
	}

	/**
	 * Returns a double array.
	 *
	 * @return double array
	 * @param myArray array
	 * @param numElements number of array elements
	 * @param defaultVal default value to be used in all elements
	 * @throws PDFException
	 */
	public static double[] toDoubleArray(PdfArray myArray, int numElements, double defaultVal) throws PDFException {
		// A null array gives defaultVal in every slot. A present array must hold at least
		// numElements entries; extra entries are ignored.
		double[] result = new double[numElements];
		for (int i = 0; i < numElements; i++) {
			if (myArray == null) {
				result[i] = defaultVal;
			} else {
				result[i] = PdfUtil.toDouble(myArray.get(i));
			}
		}
		return result;
	}

	/**
	 *
	 * Creates the lookup table for an indexed color space.  In an indexed color
	 * space, sample values are used to index into a lookup table.
	 *
	 * @param base base pdf color space (uses values in the lookup table)
	 * @param lookupTable lookup table
	 * @param hival hival value defines upper limit of table index
	 * @return lookup table
	 * @throws PDFException
	 */
	private static int[] buildLookupTable(ColorSpace base, PdfValue lookupTable, int hival)
			throws PDFException{
		byte[] data;

		// A stream supplies all of its decoded bytes. A string is copied to exactly (hival + 1) *
		// components bytes, for example 768 for hival 255 with RGB. A shorter string fails on
		// indexing.
		if (lookupTable instanceof PdfStream)
			data = ((PdfStream)lookupTable).getDecodedBytes();
		else if (lookupTable instanceof PdfString){
			PdfString ltStr = (PdfString)lookupTable;
			data = new byte[(hival + 1) * base.getComponentCount()];
			for (int x=0; x<(hival + 1) * base.getComponentCount(); x++)
				data[x] = ltStr.getBytes()[x];
		} else {
			throw new PDFException("Invalid lookup table in indexed color space.");
		}

		int[] indexedLookupTable = new int[hival + 1];

		// vals is reused for every entry, so base.toRgb must not keep a reference to it.
		int[] vals = new int[base.getComponentCount()];
		for(int i = 0; i < hival + 1; i++){
			for (int j = 0; j < base.getComponentCount(); j++)
				vals[j] = data[i * base.getComponentCount() + j] & 0xff;

			indexedLookupTable[i] = base.toRgb(vals);
		}

		return indexedLookupTable;
	}

	/**
	 * Returns the color space for a name or an array; array color spaces are cached.
	 *
	 * @param colorSpace  name or array defining the color space
	 * @param res  page resources
	 * @param ctxt  page context
	 * @return  color space
	 * @throws PDFException
	 */
	public ColorSpace getColorSpace(PdfValue colorSpace, PageResources res, PageContext ctxt)
			throws PDFException {
		ColorSpace cs = null;
		if (colorSpace instanceof PdfName) {
			cs = createNamedColorSpace(((PdfName) colorSpace).getName(), res, ctxt);
		} else if (colorSpace instanceof PdfArray) {
			// The same array value returns the space built earlier, together with its recursively
			// resolved base.
			cs = (ColorSpace) cache.get(colorSpace);
			if (cs == null) {
				cs = createColorSpace((PdfArray) colorSpace, res, ctxt);
				if (cs != null) {
					cache.put(colorSpace, cs);
				}
			}
		} else {
			// Only names and arrays can define a color space.
			throw new PDFException("Unsupported Color Space.");
		}

		return cs;
	}
}
