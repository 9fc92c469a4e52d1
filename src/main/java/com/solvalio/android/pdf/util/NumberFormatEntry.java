/*
 * Holds one number-format entry (unit label, conversion factor, format name, digit count, fraction
 * flag, prefix and suffix) and converts lists of them to and from a PDF array of NumberFormat
 * dictionaries. readNumberFormats builds entries through the private constructor and direct field
 * writes, while the public constructor builds them in code. writeNumberFormats serialises entries
 * through the getters into a new or existing array.
 */
package com.solvalio.android.pdf.util;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;

import java.util.Vector;

public class NumberFormatEntry {
	public static final String UNIT_KEY = "U";
	public static final String CONVERSION_KEY = "C";
	public static final String PREFIX_KEY = "PS";
	public static final String FORMAT_KEY = "F";
	public static final String SUFFIX_KEY = "SS";
	public static final String DIGITS_KEY = "D";
	public static final String FRACTION_DISPLAY_KEY = "FD";
	
	private static final String TYPE_NAME = "NumberFormat";

	private String unit;
	private float conversionFactor;
	private String type = TYPE_NAME;
	private String format;
	/**
	 * This value is kept when a read dictionary has no integer D entry.
	 */
	private int digits = 100;
	private boolean fractionDisplay;
	private String prefix;
	private String suffix;

	private NumberFormatEntry() {
	}

	public NumberFormatEntry(String unit, float conversionFactor, String format, int digits, String prefix, String suffix) {
		this.unit = unit;
		this.conversionFactor = conversionFactor;
		this.format = format;
		this.digits = digits;
		// The fraction flag is not passed in: it is false only when the unit equals the single
		// double-quote character, and true otherwise.
		fractionDisplay = !PdfUtil.equalsAsString(unit, "\"");
		this.prefix = prefix;
		this.suffix = suffix;
	}

	/**
	 * Overwrites the dictionary at the same index of obj when there is one, so an existing array
	 * is updated in place; extra trailing entries in it are left alone. A null obj or a non-array
	 * obj is replaced by a new array.
	 */
	public static PdfValue writeNumberFormats(Vector formats, PdfValue obj) throws PDFException {
		PdfArray fmts;
		if (obj == null || !(obj instanceof PdfArray)) {
			fmts = new PdfArray();
		} else {
			fmts = (PdfArray)obj;
		}
		
		for (int i = 0; i < formats.size(); ++i) {
			PdfDictionary ndict = null;
			PdfValue ndictObj = null;
			
			if (fmts.size() > i) {
				ndictObj = fmts.get(i);
				if (ndictObj instanceof PdfDictionary) {
					ndict = (PdfDictionary)ndictObj;
				}
			}
			
			if (ndict == null) {
				ndict = new PdfDictionary();
				// Clearing ndictObj marks the dictionary as new so it is appended below. A
				// non-dictionary slot stays in the array, and its replacement goes at the end
				// rather than at index i.
				ndictObj = null;
			}
			
			NumberFormatEntry current = (NumberFormatEntry)formats.get(i);
			
			ndict.set("Type", new PdfName(TYPE_NAME));
			// Null fields are skipped, so a reused dictionary keeps whatever U, F, PS or SS value
			// it already had.
			if (current.getUnit() != null) {
				ndict.set(UNIT_KEY, new PdfString(current.getUnit()));
			}
			ndict.set(CONVERSION_KEY, new PdfNumber(current.getConversionFactor()));
			
			if (current.getFormat() != null) {
				ndict.set(FORMAT_KEY, new PdfName(current.getFormat()));
			}
			
			ndict.set(DIGITS_KEY, new PdfInteger(current.getDigits()));
			ndict.set(FRACTION_DISPLAY_KEY, new PdfBoolean(current.isFractionDisplay()));
			if (current.getPrefix() != null) {
				ndict.set(PREFIX_KEY, new PdfString(current.getPrefix()));
			}
			if (current.getSuffix() != null) {
				ndict.set(SUFFIX_KEY, new PdfString(current.getSuffix()));
			}
			
			if (ndictObj == null) {
				fmts.add(ndict);
			}
		}
		
		return fmts;
	}

	/**
	 * Dictionaries whose Type is present but is not NumberFormat are skipped. The returned list
	 * can therefore be shorter than the array, and its indexes need not match the array's.
	 */
	public static Vector readNumberFormats(PdfArray fmts) throws PDFException {
		Vector retval = new Vector();
		for (int i = 0; i < fmts.size(); ++i) {
			PdfDictionary fmt = (PdfDictionary)fmts.get(i);
			
			NumberFormatEntry numFmt = new NumberFormatEntry();
			
			PdfValue typeObj = fmt.get("Type");
			if (typeObj == null || typeObj != null && typeObj.isName(TYPE_NAME)) {
				numFmt.type = TYPE_NAME;
				
				PdfValue unitObj = fmt.get(UNIT_KEY);
				if (unitObj != null && unitObj instanceof PdfString) {
					numFmt.unit = ((PdfString)unitObj).getString();
				}
				
				numFmt.conversionFactor = PdfUtil.toFloat(fmt.get(CONVERSION_KEY));
				
				PdfValue formatObj = fmt.get(FORMAT_KEY);
				if (formatObj != null && formatObj instanceof PdfName) {
					numFmt.format = ((PdfName)formatObj).toString();
				}
				
				PdfValue digitsObj = fmt.get(DIGITS_KEY);
				if (digitsObj != null && digitsObj instanceof PdfInteger) {
					numFmt.digits = PdfUtil.toInt(digitsObj);
				}
				
				PdfValue fractionDisplayObj = fmt.get(FRACTION_DISPLAY_KEY);
				if (fractionDisplayObj != null && fractionDisplayObj instanceof PdfBoolean) {
					numFmt.fractionDisplay = PdfUtil.parseBooleanOr(fractionDisplayObj, false);
				}
				
				PdfValue prefixObj = fmt.get(PREFIX_KEY);
				if (prefixObj != null && prefixObj instanceof PdfString) {
					numFmt.prefix = ((PdfString)prefixObj).getString();
				} else {
					// A missing or non-string PS or SS becomes a single space rather than null.
					numFmt.prefix = " ";
				}
				
				PdfValue suffixObj = fmt.get(SUFFIX_KEY);
				if (suffixObj != null && suffixObj instanceof PdfString) {
					numFmt.suffix = ((PdfString)suffixObj).getString();
				} else {
					numFmt.suffix = " ";
				}
				
				retval.add(numFmt);
			}
		}
		
		return retval;
	}

	public String getUnit() {
		return unit;
	}

	public String getType() {
		return type;
	}

	public int getDigits() {
		return digits;
	}

	public boolean isFractionDisplay() {
		return fractionDisplay;
	}

	public String getFormat() {
		return format;
	}

	public String getSuffix() {
		return suffix;
	}

	public float getConversionFactor() {
		return conversionFactor;
	}

	public String getPrefix() {
		return prefix;
	}
}
