/*
 * Signature form field that mirrors a PDF signature value dictionary (/V) in Java fields and keeps
 * the two in step. The state is filled from /V in loadFromDict, from XML attributes in
 * loadFromConfig, or from a new signature reference in setValue. Each setter updates its field and
 * also writes the matching /V entry when /V already exists. parseSignature picks a validator from
 * the subfilter and reads filter, subFilter and byteRanges from the fields, so these must be set
 * before it runs. writeTo and saveConfig write the same state back out, as an inline /V dictionary
 * or as XML attributes.
 */
package com.solvalio.android.pdf.form.fields;

import android.graphics.RectF;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.signature.ByteRangePair;
import com.solvalio.android.pdf.signature.GenericSignatureValidator;
import com.solvalio.android.pdf.signature.Pkcs7SignatureValidator;
import com.solvalio.android.pdf.signature.SignatureSupport;
import com.solvalio.android.pdf.signature.SignatureValidator;
import com.solvalio.android.pdf.signature.UnknownSignatureValidator;
import com.solvalio.android.pdf.signature.X509SignatureValidator;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfValueUtils;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.XmlNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

public class SignatureFormField extends BaseFormField implements SignatureField {

	public static final String SUB_FILTER = "subFilter"; //$NON-NLS-1$
	public static final String FILTER = "filter"; //$NON-NLS-1$
	public static final String CONTENTS = "contents"; //$NON-NLS-1$
	public static final String CERT = "cert"; //$NON-NLS-1$
	public static final String SIGN_NAME = "signName"; //$NON-NLS-1$
	public static final String SIGN_REASON = "signReason"; //$NON-NLS-1$
	public static final String SIGN_LOCATION = "signLocation"; //$NON-NLS-1$
	public static final String SIGN_DATE = "signDate"; //$NON-NLS-1$

	public static final String SIGNATURE = "Signature"; //$NON-NLS-1$
	
	private static final String ADBE_X509_RSA_SHA1 = "adbe.x509.rsa_sha1"; //$NON-NLS-1$
	private static final String ADBE_PKCS7_DETACHED = "adbe.pkcs7.detached"; //$NON-NLS-1$
	private static final String ADBE_PKCS7_SHA1 = "adbe.pkcs7.sha1"; //$NON-NLS-1$
	public static final String SIG = "Sig"; //$NON-NLS-1$
	private Date signDateTime;
	
	/**
	 * Holds ByteRangePair (offset, length) entries taken from /ByteRange. loadFromDict leaves an
	 * empty Vector, not null, when /V has no /ByteRange.
	 */
	private Vector byteRanges;
	private String signName;
	
	private String contactInfo;
	
	private String signLocation;
	private String signReason;
	/**
	 * Certificate set through setCertificate. writeTo and saveConfig use it only when there is no
	 * /V dictionary; when /V exists, its /Cert entry is used instead.
	 */
	private PdfString certificate;
	
	/**
	 * Raw signature bytes. Together with validator, this decides hasBeenSigned and whether
	 * clearSignature does anything.
	 */
	private PdfString contents;

	private String filter;
	private String subFilter;
	
	/**
	 * Built by parseSignature from the subfilter. It stays null until a signature with /Contents
	 * has been parsed.
	 */
	private SignatureValidator validator;

	/**
	 * True when /V has a /Reference entry whose TransformMethod matches DocMDP, as worked out in
	 * loadFromDict.
	 */
	private boolean signAuthor;
	
	// Make sure signature handling is set up before any field is used
	static {
		SignatureSupport.initialize();
	}
	
	protected SignatureFormField(AcroFormImpl form, BaseFormField parent, PdfDictionary fieldDict, PageResources rsrcs,
			PageContext renderContext, int objNum, int gen, Destinations destinations, boolean topLevelField, Stack<BaseFormField> fieldStack) throws PDFException {
		super(form, parent, fieldDict, rsrcs, renderContext, objNum, gen, destinations, topLevelField, fieldStack);
	}
	
	/**
	 * Builds a new unsigned widget field from scratch. It creates a dictionary with the name, /FT
	 * /Sig and annotation type entries, then a top-level field with no resources, a fresh
	 * PageContext, object and generation numbers 0, and no destinations or field stack.
	 */
	public static SignatureFormField createField(AcroFormImpl form, BaseFormField parent, String name, RectF r, float pageHeight, int rotate) throws PDFException {
		PdfDictionary fieldDict = new PdfDictionary();
		
		fieldDict.put("T", new PdfString(name)); //$NON-NLS-1$
		fieldDict.put("FT", new PdfName(SIG)); //$NON-NLS-1$
		fieldDict.put("Subtype", new PdfName("Widget")); //$NON-NLS-1$ //$NON-NLS-2$
		fieldDict.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		
		// An all-zero rectangle is stored as is. Any other rect is flipped against pageHeight, and
		// only then is a rotation that is not a multiple of 360 recorded as /MK /R. So rotate 90
		// adds /MK << /R 90 >>, while 0 or 360 adds nothing.
		if (r.left == 0 && r.top == 0 && r.width() == 0 && r.height() == 0 ) {
			fieldDict.put("Rect", PdfValueUtils.rectToPdfArray(r)); //$NON-NLS-1$
		} else {
			fieldDict.put("Rect", PdfValueUtils.flippedRectToPdfArray(r, pageHeight)); //$NON-NLS-1$
			
			if (rotate % 360 != 0) {
				PdfDictionary mk = new PdfDictionary();
				mk.put("R", new PdfInteger(rotate)); //$NON-NLS-1$
				fieldDict.put("MK", mk); //$NON-NLS-1$
			}

		}
		
		fieldDict.put("F", new PdfInteger(4)); //$NON-NLS-1$
		
		return new SignatureFormField(form, parent, fieldDict,  null, new PageContext(), 0, 0, null, true, null);
	}

	/**
	 * Reads two hex digits per byte, high digit first: "0aff" gives 2 bytes, 0x0a and 0xff. The
	 * length is halved with integer division, so a trailing odd character is dropped.
	 */
	public static byte[] hexToBytes(String hexString) {
		int l = hexString.length() / 2;
		
		byte[] bytes = new byte[l];
		
		for (int i = 0; i < l; ++i) {
		    bytes[i] = (byte) ((Character.digit(hexString.charAt(i * 2), 16) << 4)
		                         | Character.digit(hexString.charAt(i * 2 + 1), 16));
		}
		
		return bytes;
	}

	@Override
	public void recalculate() throws PDFException {
		// Recalculation wipes an existing signature; clearSignature acts only when one is present.
		clearSignature();
	}

	@Override
	protected void loadFromConfig(XmlNode fieldNode) throws PDFException {
		String s = PdfUtil.toStringOrNull(fieldNode.getAttribute(FILTER));
		
		if (s != null) {
			setFilter(s);
		}
		
		s = PdfUtil.toStringOrNull(fieldNode.getAttribute(SUB_FILTER));

		if (s != null) {
			setSubFilter(s);
		}
		
		s = PdfUtil.toStringOrNull(fieldNode.getAttribute(SIGN_NAME));
		if (s != null) {
			setSignName(s);
		}
		
		// The pattern matches Date.toString(), which saveConfig uses for SIGN_DATE, so dates
		// round-trip. Locale.US keeps day and month names parseable whatever the device locale. A
		// parse failure leaves the date unchanged and is printed only when AppLog reports debug
		// mode.
		s = PdfUtil.toStringOrNull(fieldNode.getAttribute(SIGN_DATE));
		if (s != null) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
				setSignDateTime(dateFormat.parse(s));
			} catch (Throwable e) {
				if (AppLog.isDebug()) {
					e.printStackTrace();
				}
			}
		}
		
		s = PdfUtil.toStringOrNull(fieldNode.getAttribute(SIGN_LOCATION));

		if (s != null) {
			setSignLocation(s);
		}
		
		s = PdfUtil.toStringOrNull(fieldNode.getAttribute(SIGN_REASON));

		if (s != null) {
			setSignReason(s);
		}
		
		// Certificate and contents are stored as hex text and decoded by hexToBytes. Each setter
		// also writes into /V when /V exists.
		s = PdfUtil.toStringOrNull(fieldNode.getAttribute(CERT));

		if (s != null) {
			setCertificate(hexToBytes(s));
		}
		
		s = PdfUtil.toStringOrNull(fieldNode.getAttribute(CONTENTS));

		if (s != null) {
			setContents(hexToBytes(s));
		}
	}

	@Override
	protected void loadFromNodes(XmlNode valueNode, XmlNode configNode) throws PDFException {
	}

	@Override
	protected void writeDataNode(XmlNode parentNode, boolean writeNew) {
	}

	/**
	 * Stores the signature reference as /V and then parses the resolved dictionary. The validator
	 * is built from the filter, subFilter and byteRanges this field already holds, not from those
	 * in the new dictionary. A null ap removes /AP entirely; otherwise ap becomes the normal
	 * appearance /N, and /AP is created when needed.
	 */
	public void setValue(PdfReference signature, PdfReference ap) throws PDFException {
		fieldDict.put("V", signature); //$NON-NLS-1$

		parseSignature((PdfDictionary)signature.resolve());
		
		if (ap != null) {
			PdfDictionary appStream = (PdfDictionary) fieldDict.get("AP"); //$NON-NLS-1$
			if (appStream == null) {
				appStream = new PdfDictionary();
				fieldDict.put("AP", appStream); //$NON-NLS-1$
			}
			
			appStream.put("N", ap); //$NON-NLS-1$
		} else {
			fieldDict.remove("AP"); //$NON-NLS-1$
		}
	}
	
	@Override
	protected void writeTo(PdfWriter out) throws PDFException, IOException {
		if (fieldDict != null){
			// Writes the signature as an inline /V dictionary built from the Java fields. Filter
			// and subfilter may come from a parent signature field through their getters. Nothing
			// is written when fieldDict is null.
			out.write("/V <<"); //$NON-NLS-1$
			out.write("\n/Type /Sig"); //$NON-NLS-1$
			
			if (getSignDateTime() != null) {
				out.write("\n/M (" + PdfValueUtils.toPdfDate(getSignDateTime()).getText() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			if (getFilter() != null) {
				out.write("\n/Filter /" + getFilter()); //$NON-NLS-1$
			}
			
			if (getSubFilter() != null) {
				out.write("\n/SubFilter /" + getSubFilter()); //$NON-NLS-1$
			}
			
			if (getSignName() != null) {
				out.write("\n/Name (" + getSignName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			if (getSignLocation() != null) {
				out.write("\n/Location (" + getSignLocation() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			if (getSignReason() != null) {
				out.write("\n/Reason (" + getSignReason() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			PdfDictionary sigDict = getSignatureDict(fieldDict);
			// When /V exists, only its /Cert entry is considered, not the certificate field. A
			// certificate that is not a string, such as an array, cannot be written and raises
			// PDFException.
			PdfValue cert = sigDict != null ? sigDict.get("Cert") : certificate; //$NON-NLS-1$

			if (cert != null) {
				if (cert instanceof PdfString) {
					out.write("\n/Cert ");
					out.write(((PdfString) cert).toHexString(true));
				} else {
					throw new PDFException("Unable to export certificate chain.");
				}
			}
			
			if (contents != null) {
				out.write("\n/Contents ");
				out.write(contents.toHexString(true));
			}
			
			// Only the first two pairs are written, as [offset1 length1 offset2 length2]. With
			// fewer than two pairs, /ByteRange is left out.
			if (byteRanges != null && byteRanges.size() >= 2){
				ByteRangePair first = (ByteRangePair) byteRanges.get(0);
				ByteRangePair last = (ByteRangePair) byteRanges.get(1);
					
				out.write("\n/ByteRange [" + first.getOffset() //$NON-NLS-1$
					+ " " + first.getLength() //$NON-NLS-1$
					+ " " + last.getOffset() //$NON-NLS-1$
					+ " " + last.getLength() + "]");	 //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			out.write("\n>>\n"); //$NON-NLS-1$
		}
	}

	@Override
	protected void loadFromDict(BaseFormField parentField, PdfDictionary fieldDict) throws PDFException {
		if (fieldDict == null) {
			return;
		}
		
		PdfDictionary value = (PdfDictionary) fieldDict.get("V"); //$NON-NLS-1$
		
		if (value == null) {
			return;
		}
		

		PdfName f = (PdfName) value.get("Filter"); //$NON-NLS-1$
		
		if (f != null) {
			filter = f.getName();
		}
		
		f = (PdfName)value.get("SubFilter"); //$NON-NLS-1$
		
		if (f != null) {
			subFilter = f.getName();
		}
		
		PdfArray byteRangeList = (PdfArray) value.get("ByteRange"); //$NON-NLS-1$
		Vector byteRanges = new Vector();
		
		if (byteRangeList != null){
			// /ByteRange is a flat list read two numbers at a time. For example, [0 840 960 1200]
			// becomes the pairs (0, 840) and (960, 1200).
			for (int i = 0; i < byteRangeList.size(); i += 2) {
				PdfInteger first = (PdfInteger) byteRangeList.get(i);
				PdfInteger last = (PdfInteger) byteRangeList.get(i + 1);

				byteRanges.add(new ByteRangePair(first.intValue(), last.intValue()));
			}
		}
		
		this.byteRanges = byteRanges;
		
		parseSignature(value);

		PdfString modDate = (PdfString) value.get("M"); //$NON-NLS-1$
		
		if (modDate != null) {
			this.signDateTime = PdfValueUtils.parsePdfDate(modDate.getText());
		}
		
		this.signLocation = value.getString("Location"); //$NON-NLS-1$
		this.signReason = value.getString("Reason"); //$NON-NLS-1$
		this.signName = value.getString("Name"); //$NON-NLS-1$
		this.contactInfo = value.getString("ContactInfo"); //$NON-NLS-1$
		
		// signAuthor is reset first and set only if a /Reference entry has a TransformMethod
		// matching DocMDP. Null entries are skipped, and the loop stops at the first match.
		signAuthor = false;
		
		PdfArray refArray = (PdfArray) value.get("Reference"); //$NON-NLS-1$
		
		if (refArray != null) {
			for (int i = 0; i < refArray.size(); i++) {
				PdfDictionary sigRef = (PdfDictionary) refArray.get(i);

				if (sigRef != null) {
					PdfValue transformMethod = sigRef.get("TransformMethod"); //$NON-NLS-1$
				
					if (transformMethod != null && transformMethod.matches("DocMDP")) { //$NON-NLS-1$
						signAuthor = true;
						break;
					}
				}
			}
		}
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		// Not needed in this class
	}

	@Override
	protected void appendValue(StringBuffer values, boolean exportEmpty) throws UnsupportedEncodingException {
		// Not needed in this class
	}

	/**
	 * Always updates the certificate field. /Cert in /V is changed only when /V already exists.
	 */
	public void setCertificate(byte[] certificate) throws PDFException {
		this.certificate = new PdfString(certificate);

		if (fieldDict != null){
			PdfDictionary sig = getSignatureDict(fieldDict);
			
			if (sig != null){
				if (sig != null) {
					sig.put("Cert", this.certificate); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Stores a hex-typed PdfString. If /V exists, a null array removes /Contents from it rather
	 * than writing an empty entry.
	 */
	public void setContents(byte[] contents) throws PDFException {
		this.contents = new PdfString(contents, PdfString.HEX);
		
		if (fieldDict != null){
			PdfDictionary sigDict = getSignatureDict(fieldDict);

			if (sigDict != null) {				
				if (contents != null) {
					sigDict.put("Contents", this.contents);
				} else {
					sigDict.remove("Contents");
				}
			}
		}
	}
	
	/**
	 * Only a signed field (contents and validator both set) is cleared: the signature details are
	 * dropped and /AP and /V are removed from the dictionary. Filter, subFilter, byte ranges and
	 * certificate are kept. The result is false in every case.
	 */
	public boolean clearSignature() {
		// Clean up signature
		if (contents != null && validator != null) {
			contents = null;
			validator = null;
			signDateTime = null;
			signLocation = null;
			signName = null;
			signReason = null;
			contactInfo = null;
			signAuthor = false;
			
			if (fieldDict != null) {
				fieldDict.remove("AP");
				fieldDict.remove("V");
			}
		}
		
		return false;
	}

	@Override
	protected void saveConfig(XmlNode fieldNode) {
		fieldNode.setAttribute(FILTER, getFilter());
		fieldNode.setAttribute(SUB_FILTER, getSubFilter());
		fieldNode.setAttribute(SIGN_NAME, getSignName());
		
		if (getSignDateTime() != null) {
			fieldNode.setAttribute(SIGN_DATE, getSignDateTime().toString());
		}
		
		fieldNode.setAttribute(SIGN_LOCATION, getSignLocation());
		fieldNode.setAttribute(SIGN_REASON, getSignReason());
		
		// The certificate is looked up as in writeTo, but a lookup failure is only logged, and a
		// certificate that is not a string is skipped instead of raising an error.
		try {
			PdfDictionary sigDict = getSignatureDict(fieldDict);
			PdfValue cert = sigDict != null ? sigDict.get("Cert") : certificate; //$NON-NLS-1$
			
			if (cert != null && cert instanceof PdfString) {
				fieldNode.setAttribute(CERT, ((PdfString) cert).toHexString(false));
			}
		} catch (PDFException e) {
			AppLog.log(e);
		}
		
		if (contents != null) {
			fieldNode.setAttribute(CONTENTS, contents.toHexString(false));
		}
		
		// Byte ranges go into a ByteRange child with one Pair node per entry, each holding Offset
		// and Length. All pairs are saved, not only the first two as in writeTo.
		if (byteRanges != null && byteRanges.size() > 0) {
			XmlNode byteRangeNode = new XmlNode("ByteRange"); //$NON-NLS-1$
			fieldNode.addChild(byteRangeNode);
			
			for (int i = 0; i < byteRanges.size(); i++) {
				XmlNode byteRange = new XmlNode("Pair"); //$NON-NLS-1$
				byteRangeNode.addChild (byteRange);
				
				ByteRangePair pair = (ByteRangePair)byteRanges.get(i);
				
				byteRange.setAttribute("Offset", new Integer(pair.getOffset())); //$NON-NLS-1$
				byteRange.setAttribute("Length", new Integer(pair.getLength())); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Stores the Vector as given and, when /V exists, rebuilds /ByteRange from it: the pairs (0,
	 * 840) and (960, 1200) become [0 840 960 1200]. Entries that are not ByteRangePair are
	 * skipped, and a null Vector yields an empty array.
	 */
	public void setByteRanges(Vector byteRanges) throws PDFException {
		this.byteRanges = byteRanges;
		
		PdfDictionary sigDict = fieldDict != null ? getSignatureDict(fieldDict) : null;

		if (sigDict != null){
			PdfArray byteRangesArray = new PdfArray();
			
			if (byteRanges != null){
				for (int i=0; i<byteRanges.size(); i++){
					if (byteRanges.get(i) instanceof ByteRangePair){
						ByteRangePair curPair = (ByteRangePair)byteRanges.get(i);
						
						byteRangesArray.add(new PdfInteger(curPair.getOffset()));
						byteRangesArray.add(new PdfInteger(curPair.getLength()));
					}
				}
			}
			
			sigDict.put("ByteRange", byteRangesArray); //$NON-NLS-1$
		}
	}
	
	@Override
	protected void updateDataNode(XmlNode dataNode) {
	}

	/**
	 * Without /Contents it returns early and keeps any earlier validator. PKCS#7 subfilters get a
	 * Pkcs7SignatureValidator, and the x509 subfilter gets an X509SignatureValidator built from
	 * /Cert. An Error from either falls back to UnknownSignatureValidator, while any other
	 * Throwable becomes a PDFException. Every other subfilter, including none, gets a
	 * GenericSignatureValidator. The subFilter field is read directly, so a value inherited from a
	 * parent does not count here.
	 */
	public void parseSignature(PdfDictionary signature) throws PDFException {
		contents = (PdfString) signature.get("Contents"); //$NON-NLS-1$
		
		if (contents == null) {
			return;
		}
		
		if (PdfUtil.equalsIgnoreCase(subFilter, ADBE_PKCS7_DETACHED) || PdfUtil.equalsIgnoreCase(subFilter, ADBE_PKCS7_SHA1)) {
			try {				
				validator = new Pkcs7SignatureValidator(contents.getBytes(), byteRanges);
			} catch (Error e) {
				e.printStackTrace();
				validator = new UnknownSignatureValidator();
			} catch (Throwable e) {
				throw new PDFException(e.getMessage());
			}
		} else if (PdfUtil.equalsIgnoreCase(subFilter, ADBE_X509_RSA_SHA1)) {
			try {				
				validator = new X509SignatureValidator(signature.get("Cert"), contents.getBytes(), byteRanges); //$NON-NLS-1$
			} catch (Error e) {
				validator = new UnknownSignatureValidator();
			} catch (Throwable e) {
				throw new PDFException(e.getMessage());
			}
		} else {
			validator = new GenericSignatureValidator(filter, subFilter);
		}
	}

	/**
	 * Reads /V from the dictionary passed in, not from this field's own fieldDict. A /V that is
	 * not a dictionary fails the cast with ClassCastException.
	 */
	public PdfDictionary getSignatureDict(PdfDictionary fieldDict) throws PDFException {
		return (PdfDictionary) fieldDict.get("V"); //$NON-NLS-1$
	}

	/**
	 * Reads an entry of the field dictionary itself, not of /V. It returns the entry's string
	 * form, or null when the entry or fieldDict is absent.
	 */
	public String getCustomProperty(String property) throws PDFException {
		if (fieldDict != null) {
			PdfValue propObject = fieldDict.getEntry(property);
			
			if (propObject != null) {
				return propObject.asString();
			}
		}
		
		return null;
	}

	@Override
	public String getFieldTypeDesc() {
		return "Signature";
	}

	/**
	 * Works like getCustomProperty but looks up the entry in the /V signature dictionary.
	 */
	public String getSignCustomProperty(String property) throws PDFException {
		if (fieldDict != null) {
			PdfDictionary signature = (PdfDictionary) fieldDict.get("V"); //$NON-NLS-1$
			
			if (signature != null) {
				return signature.getString(property);
			}
		}
		
		return null;
	}


	public Date getSignDateTime() {
		return signDateTime;
	}

	public String getSignLocation() {
		return signLocation;
	}

	public String getSignName() {
		return signName;
	}

	public String getSignReason() {
		return signReason;
	}

	/**
	 * Returns null until a validator has been built, so callers must handle an unsigned field.
	 */
	public SignatureValidity getSignatureValidity() {
		return validator != null ? validator.getValidity() : null;
	}

	@Override
	public boolean hasBeenSigned() {
		// Signed means both raw contents and a validator exist. reset clears contents but not the
		// validator, which is enough to make this false.
		return contents != null && validator != null;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	public boolean isSignAuthor() {
		return signAuthor;
	}

	@Override
	protected void applyDefaultValue() throws PDFException {
		
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	public void setFilter(String filter) throws PDFException {
		this.filter = filter;

		PdfDictionary sigDict = fieldDict != null ? getSignatureDict(fieldDict) : null;

		if (sigDict != null) {
			sigDict.put("Filter", new PdfName(filter)); //$NON-NLS-1$
		}
	}

	public SignatureValidator getValidator() {
		return validator;
	}

	public void setSubFilter(String subFilter) throws PDFException {
		this.subFilter = subFilter;
		
		PdfDictionary sigDict = fieldDict != null ? getSignatureDict(fieldDict) : null;

		if (sigDict != null){
			sigDict.put("SubFilter", new PdfName(subFilter)); //$NON-NLS-1$
		}
	}
	
	public String getSubFilter(){
		// A subfilter not set here is taken from the parent when that parent is also a signature
		// field. The lookup repeats up the chain and yields null otherwise.
		return subFilter != null ? subFilter : (getParent() != null && getParent() instanceof SignatureFormField) ? ((SignatureFormField)getParent()).getSubFilter() : null;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	@Override
	public String getFieldType() {
		return SIG;
	}

	public String getFilter() {		
		// Uses the same parent fallback as getSubFilter.
		return filter != null ? filter : (getParent() != null && getParent() instanceof SignatureFormField ? ((SignatureFormField)getParent()).getFilter() : null);
	}
	
	public boolean hasUntrustedChain(){
		// True only for a signed field whose validator reports a validity that is not a trusted
		// chain. Unsigned fields and a null validity give false.
		return hasBeenSigned() && getSignatureValidity() != null && !getSignatureValidity().isTrustedChain();
	}

	public Vector getByteRanges() {
		return byteRanges;
	}
	
	@Override
	public void reset() throws PDFException {
		// Drops the signature values and /V. Unlike clearSignature, it runs even on an unsigned
		// field and keeps the validator, contact info, signAuthor and /AP.
		signDateTime = null;
		signLocation = null;
		signName = null;
		signReason = null;
		contents = null;
		
		if (fieldDict != null){
			fieldDict.remove("V"); //$NON-NLS-1$
		}
	}

	@Override
	protected boolean isValueEmpty() {
		return PdfUtil.isBlank(contents);
	}
	
	/**
	 * Counterpart of getCustomProperty: it writes onto the field dictionary itself and does
	 * nothing when fieldDict is null.
	 */
	public void setCustomProperty(String property, String value) throws PDFException {
		if (fieldDict != null) {
			fieldDict.put(property, new PdfString(value));
		}
	}
	
	/**
	 * As with the other signature setters, /M is written only when /V already exists. On a field
	 * without /V, the value lives only in the Java field until writeTo emits it.
	 */
	public void setSignDateTime(Date signDateTime) throws PDFException {
		this.signDateTime = signDateTime;
		
		if (fieldDict != null) {
			PdfDictionary sigDict = getSignatureDict(fieldDict);
			
			if (sigDict != null) {
				sigDict.put("M", PdfValueUtils.toPdfDate(signDateTime)); //$NON-NLS-1$
			}
		}
	}

	public void setSignLocation(String signLocation) throws PDFException {
		this.signLocation = signLocation;
		
		if (fieldDict != null) {
			PdfDictionary sigDict = getSignatureDict(fieldDict);
			
			if (sigDict != null) {
				sigDict.put("Location", new PdfString(signLocation)); //$NON-NLS-1$
			}
		}
	}

	public void setSignName(String signName) throws PDFException {
		this.signName = signName;

		if (fieldDict != null) {
			PdfDictionary sigDict = getSignatureDict(fieldDict);
			
			if (sigDict != null) {
				sigDict.put("Name", new PdfString(signName)); //$NON-NLS-1$
			}
		}
	}

	public void setSignReason(String signReason) throws PDFException {
		this.signReason = signReason;
		
		if (fieldDict != null) {
			PdfDictionary sigDict = getSignatureDict(fieldDict);
			
			if (sigDict != null) {
				sigDict.put("Reason", new PdfString(signReason)); //$NON-NLS-1$
			}
		}
	}
}
