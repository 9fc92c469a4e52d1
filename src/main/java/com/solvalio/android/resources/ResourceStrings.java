package com.solvalio.android.resources;

import java.util.Hashtable;

/**
 * User-visible texts of the PDF toolkit, by key. An unknown key gives the key itself.
 */
public final class ResourceStrings {

	/**
	 * Filled once in the static block. Lookups lowercase the key with Locale.ROOT, so a key put
	 * here with capitals can never be found.
	 */
	private static final Hashtable<String, String> TEXTS = new Hashtable<String, String>();

	static {
		// Document loading
		put("zerolengthdocument", "The document is empty (zero length)."); //$NON-NLS-1$ //$NON-NLS-2$
		put("loadingdocument", "Loading document..."); //$NON-NLS-1$ //$NON-NLS-2$
		put("errorloading", "Error loading the document"); //$NON-NLS-1$ //$NON-NLS-2$
		put("ranoutofmemory", "Ran out of memory while opening the document."); //$NON-NLS-1$ //$NON-NLS-2$
		put("password", "Password"); //$NON-NLS-1$ //$NON-NLS-2$
		put("openfile", "Open a PDF file (path)"); //$NON-NLS-1$ //$NON-NLS-2$
		put("gotopage", "Go to page"); //$NON-NLS-1$ //$NON-NLS-2$
		put("textnotfound", "Text not found"); //$NON-NLS-1$ //$NON-NLS-2$
		put("saveas", "Save as (path)"); //$NON-NLS-1$ //$NON-NLS-2$
		put("properties", "Properties"); //$NON-NLS-1$ //$NON-NLS-2$
		put("delete", "Delete"); //$NON-NLS-1$ //$NON-NLS-2$
		// Forms
		put("warningrequired", "Some required fields are empty. Submit anyway?"); //$NON-NLS-1$ //$NON-NLS-2$
		put("submittingdata", "Submitting data..."); //$NON-NLS-1$ //$NON-NLS-2$
		// The %s is left for the caller to fill in.
		put("sendformto", "Send the form's data to %s?"); //$NON-NLS-1$ //$NON-NLS-2$
		put("proceed", "Proceed"); //$NON-NLS-1$ //$NON-NLS-2$
		put("cancel", "Cancel"); //$NON-NLS-1$ //$NON-NLS-2$
		// The dots are part of the key.
		put("entercustomvalue...", "Enter a custom value..."); //$NON-NLS-1$ //$NON-NLS-2$
		put("nofieldmodification", "The document does not allow filling in form fields."); //$NON-NLS-1$ //$NON-NLS-2$
		put("noannotationmodification", "The document does not allow changing annotations."); //$NON-NLS-1$ //$NON-NLS-2$
		// Annotation properties
		put("border", "Border"); //$NON-NLS-1$ //$NON-NLS-2$
		put("color", "Color"); //$NON-NLS-1$ //$NON-NLS-2$
		put("fill", "Fill"); //$NON-NLS-1$ //$NON-NLS-2$
		put("font", "Font"); //$NON-NLS-1$ //$NON-NLS-2$
		put("size", "Size"); //$NON-NLS-1$ //$NON-NLS-2$
		put("width", "Width"); //$NON-NLS-1$ //$NON-NLS-2$
		put("text", "Text"); //$NON-NLS-1$ //$NON-NLS-2$
		put("image", "Image"); //$NON-NLS-1$ //$NON-NLS-2$
		put("transparencypercent", "Transparency (%)"); //$NON-NLS-1$ //$NON-NLS-2$
		put("linestart", "Line start"); //$NON-NLS-1$ //$NON-NLS-2$
		put("lineend", "Line end"); //$NON-NLS-1$ //$NON-NLS-2$
		put("none", "None"); //$NON-NLS-1$ //$NON-NLS-2$
		put("square", "Square"); //$NON-NLS-1$ //$NON-NLS-2$
		put("circle", "Circle"); //$NON-NLS-1$ //$NON-NLS-2$
		put("diamond", "Diamond"); //$NON-NLS-1$ //$NON-NLS-2$
		put("openarrow", "Open arrow"); //$NON-NLS-1$ //$NON-NLS-2$
		put("closedarrow", "Closed arrow"); //$NON-NLS-1$ //$NON-NLS-2$
		put("textsize", "Text size"); //$NON-NLS-1$ //$NON-NLS-2$
		put("textfont", "Text font"); //$NON-NLS-1$ //$NON-NLS-2$
		// A key put twice keeps the text of the last put.
		put("properties", "Properties"); //$NON-NLS-1$ //$NON-NLS-2$
		put("contents", "Contents"); //$NON-NLS-1$ //$NON-NLS-2$
		put("black", "Black"); //$NON-NLS-1$ //$NON-NLS-2$
		put("gray", "Gray"); //$NON-NLS-1$ //$NON-NLS-2$
		put("white", "White"); //$NON-NLS-1$ //$NON-NLS-2$
		put("red", "Red"); //$NON-NLS-1$ //$NON-NLS-2$
		put("orange", "Orange"); //$NON-NLS-1$ //$NON-NLS-2$
		put("yellow", "Yellow"); //$NON-NLS-1$ //$NON-NLS-2$
		put("green", "Green"); //$NON-NLS-1$ //$NON-NLS-2$
		put("cyan", "Cyan"); //$NON-NLS-1$ //$NON-NLS-2$
		put("blue", "Blue"); //$NON-NLS-1$ //$NON-NLS-2$
		put("magenta", "Magenta"); //$NON-NLS-1$ //$NON-NLS-2$
		// Signatures and misc
		put("name", "Name"); //$NON-NLS-1$ //$NON-NLS-2$
		put("alias", "Alias"); //$NON-NLS-1$ //$NON-NLS-2$
		put("add", "Add"); //$NON-NLS-1$ //$NON-NLS-2$
		put("author", "Author"); //$NON-NLS-1$ //$NON-NLS-2$
		put("country", "Country"); //$NON-NLS-1$ //$NON-NLS-2$
		put("language", "Language"); //$NON-NLS-1$ //$NON-NLS-2$
		put("population", "Population"); //$NON-NLS-1$ //$NON-NLS-2$
		put("bookurl", "Book URL"); //$NON-NLS-1$ //$NON-NLS-2$
		put("signaturevalid", "The signature is valid: the signed bytes are unchanged and match the signer's certificate."); //$NON-NLS-1$ //$NON-NLS-2$
		put("signaturenotvalid", "The signature is not valid: the document was changed after it was signed, or the signature is damaged."); //$NON-NLS-1$ //$NON-NLS-2$
		put("signatureunknown", "The validity of the signature is unknown: it cannot be checked here."); //$NON-NLS-1$ //$NON-NLS-2$
		put("signaturevalidationstatus", "Signature Validation Status"); //$NON-NLS-1$ //$NON-NLS-2$
		put("notavailable", "Not available"); //$NON-NLS-1$ //$NON-NLS-2$
		put("certificatedetails", "Certificate Details"); //$NON-NLS-1$ //$NON-NLS-2$
		put("serialnumber", "Serial Number"); //$NON-NLS-1$ //$NON-NLS-2$
		put("validfrom", "Valid From"); //$NON-NLS-1$ //$NON-NLS-2$
		put("validuntil", "Valid Until"); //$NON-NLS-1$ //$NON-NLS-2$
		put("publickey", "Public Key"); //$NON-NLS-1$ //$NON-NLS-2$
		// Callers must use this key exactly as spelled here.
		put("signaturealogrithm", "Signature Algorithm"); //$NON-NLS-1$ //$NON-NLS-2$
		put("md5fingerprint", "MD5 Fingerprint"); //$NON-NLS-1$ //$NON-NLS-2$
		put("sha1fingerprint", "SHA1 Fingerprint"); //$NON-NLS-1$ //$NON-NLS-2$
		put("p12path", "PKCS#12 file (path)"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private ResourceStrings() {
	}

	private static void put(String key, String text) {
		TEXTS.put(key, text);
	}

	/** The text for key (case-insensitive), or the key itself when unknown. */
	public static String getString(String key) {
		// A null key gives an empty string, not the key.
		if (key == null)
			return ""; //$NON-NLS-1$
		String text = TEXTS.get(key.toLowerCase(java.util.Locale.ROOT));
		// An unknown key is returned as passed, not lowercased.
		return text != null ? text : key;
	}
}
