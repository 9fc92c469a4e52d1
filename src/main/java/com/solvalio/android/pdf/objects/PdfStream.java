package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.filter.AsciiHexDecoder;
import com.solvalio.android.pdf.filter.Ascii85Decoder;
import com.solvalio.android.pdf.filter.CcittFaxDecoder;
import com.solvalio.android.pdf.filter.FlateDecoder;
import com.solvalio.android.pdf.filter.LzwDecoder;
import com.solvalio.android.pdf.filter.LzwInputStream;
import com.solvalio.android.pdf.filter.RunLengthDecoder;
import com.solvalio.android.pdf.path.CharClass;
import com.solvalio.android.pdf.util.ByteBuffer;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.DeflaterOutputStream;

/**
 * A PDF object that represents a PDF data stream.  This will comprise of a key/value mapping, just like a 'regular' dictionary, along with a body.
 * 
 *
 */
public class PdfStream extends PdfDictionary {

	/**
	 * Normal filter name for the ASCII85 decoder.
	 */
	public static final String ASCII85_DECODE = "ASCII85Decode"; //$NON-NLS-1$

	/**
	 * Normal filter name for the ASCIIHex decoder.
	 */
	public static final String ASCIIHEX_DECODE = "ASCIIHexDecode"; //$NON-NLS-1$

	/**
	 * Abbreviated filter name foe the JPEG decoder.
	 */
	public static final String DCT = "DCT"; //$NON-NLS-1$

	/**
	 * A Crypt filter is passed through unchanged in both applyFilter and decodeWith.
	 */
	private final static String CRYPT = "Crypt"; //$NON-NLS-1$

	private final static String CCF = "CCF"; //$NON-NLS-1$

	private final static String FILTER = "filter"; //$NON-NLS-1$

	public final static String A85 = "A85"; //$NON-NLS-1$

	private final static String DECODE_PARMS = "decodeparms"; //$NON-NLS-1$

	public final static String RL = "RL"; //$NON-NLS-1$

	/**
	 * Normal filter name for the JPX decoder.
	 */
	public static final String JPX_DECODE = "JPXDecode"; //$NON-NLS-1$

	public final static String AHX = "AHx"; //$NON-NLS-1$

	/**
	 * Normal filter name for the run length decoder.
	 */
	public static final String RUN_LENGTH_DECODE = "RunLengthDecode"; //$NON-NLS-1$

	/**
	 * Normal filter name for the Flate decoder.
	 */
	public static final String FLATE_DECODE = "FlateDecode"; //$NON-NLS-1$

	/**
	 * Normal filter name for the LZW decoder.
	 */
	private static final String LZW_DECODE = "lzwdecode"; //$NON-NLS-1$

	/**
	 * Normal filter name for the CCITT fax decoder.
	 */
	public static final String CCITT_FAX_DECODE = "ccittfaxdecode"; //$NON-NLS-1$

	/**
	 * Normal filter name for the JBIG decoder.
	 */
	public static final String JBIG2_DECODE = "JBIG2Decode"; //$NON-NLS-1$
	
	public final static String FL = "Fl"; //$NON-NLS-1$

	/**
	 * Normal filter name for the JPEG decoder.
	 */
	public static final String DCT_DECODE = "DCTDecode"; //$NON-NLS-1$

	private static final String LZW = "LZW"; //$NON-NLS-1$

	/**
	 * The byte array containing a \r\n string.  This is used when writing the body of this stream.
	 */
	protected static final byte []		CRLF = new byte[] {'\r', '\n'};

	/**
	 * The source from which the raw stream data can be read.
	 */
	protected StreamSource			source;

	/**
	 * Create an empty PdfStream.
	 */
	public PdfStream() {
	}

	/**
	 * Create a new PdfStream based on a dictionary.
	 * @param dictOther The dictionary to base this stream on.
	 */
	public PdfStream(PdfDictionary dictOther) {
		// The entry tables of dictOther are shared, not copied, so later edits through either
		// object show in both. linkChildren then moves the children's parent to this stream.
		entries = dictOther.entries;
		keyNames = dictOther.keyNames;
		linkChildren();
	}
	
	/**
	 * Create a new PdfStream with a dictionary and a body.
	 * @param dictOther The dictionary to base this stream on.
	 * @param src The body of this stream.
	 */
	public PdfStream (PdfDictionary dictOther, StreamSource src) {
		entries = dictOther.entries;
		keyNames = dictOther.keyNames;
		source = src;
		linkChildren();
	}

	/**
	 * Find the position of a byte in an array.
	 * @param buf The array to search.
	 * @param pos The position to start searching from.
	 * @param b The byte to search for.
	 * @return The position of the byte in the array or -1 if the byte is not contained in the array.
	 */
	private int indexOfByte( byte [] buf, int pos, byte b )
	{
		while( pos < buf.length )
		{
			if( buf[pos] == b ) return pos;
			pos++;
		}

		return -1;
	}
	
	/**
	 * Returns the decode parameter dictionary for the filter in the specified position.
	 * @param index The index of the filter.
	 * @return The decode parameter dictionary for the specified filter or null if there is no parameter dictionary.
	 * @throws PDFException If the dictionary cannot be retrieved.
	 */
	private PdfDictionary getDecodeParms( int index ) throws PDFException {
		// A single dictionary applies only to the first filter. Array slots that are missing or
		// are not dictionaries give null.
		PdfValue dictParms = getEntry(DECODE_PARMS);
		
		if (dictParms == null) {
			return null;
		}
		
		if(dictParms instanceof PdfDictionary) {
			return index == 0 ? (PdfDictionary) dictParms : null;
		} else if( dictParms instanceof PdfArray ) {
			PdfArray arr = (PdfArray) dictParms;
			return arr.size() > index && arr.get(index) instanceof PdfDictionary ? (PdfDictionary) arr.get(index) : null;
		}
		
		return null;
	}
		
	/**
	 * Apply a filter to some data and return the result as a stream.
	 * @param strFilter The filter to apply.
	 * @param is The stream to read input data from.
	 * @param dictParms The decode parameters to apply.
	 * @return A stream from which the filtered data may be read.
	 * @throws PDFException If the filter does not exist or there is a problem applying the filter.
	 */
	private InputStream applyFilter( String strFilter, InputStream is, PdfDictionary dictParms ) throws PDFException
	{
		// Each call wraps the previous stream, so filters must be applied in the order they are
		// listed. Names such as DCTDecode, JPXDecode and JBIG2Decode are not matched here and
		// raise the unsupported filter exception.
		if (PdfUtil.equalsIgnoreCase(strFilter, FLATE_DECODE ) || PdfUtil.equalsIgnoreCase( strFilter, FL ))		is = new FlateDecoder(is, dictParms);
		else if (PdfUtil.equalsIgnoreCase(strFilter, ASCII85_DECODE ) || PdfUtil.equalsIgnoreCase(strFilter, A85))	is = new Ascii85Decoder(is);
		else if (PdfUtil.equalsIgnoreCase(strFilter, ASCIIHEX_DECODE ) || PdfUtil.equalsIgnoreCase(strFilter, AHX))	is = new AsciiHexDecoder(is);
		else if (PdfUtil.equalsIgnoreCase(strFilter, LZW_DECODE ) || PdfUtil.equalsIgnoreCase(strFilter, LZW))			is = LzwInputStream.wrap(is, dictParms);
		else if(PdfUtil.equalsIgnoreCase(strFilter, CCITT_FAX_DECODE ) || PdfUtil.equalsIgnoreCase( strFilter, CCF ))	is = CcittFaxDecoder.wrap(is, dictParms, PdfUtil.toInt( getEntry("Width") ), PdfUtil.toInt( getEntry("Height") )); //$NON-NLS-1$ //$NON-NLS-2$
		else if (PdfUtil.equalsIgnoreCase(strFilter, RUN_LENGTH_DECODE ) || PdfUtil.equalsIgnoreCase(strFilter, RL))	is = new RunLengthDecoder (is, false);
		else if (PdfUtil.equalsIgnoreCase(strFilter, CRYPT )) {
			// Ignore - assume we've already decrypted!
		} else throw new PDFException( "Unsupported filter: " + strFilter); //$NON-NLS-1$
		
		return is;
	}
	
	/**
	 * Read from an input stream and write all the data read in to an output stream.
	 * This function will leave both streams open.
	 * @param src The input stream to read from.
	 * @param dest The destination output stream.
	 * @throws IOException If there was an error reading or writing the data.
	 */
	private void copyStream(InputStream src, OutputStream dest) throws IOException {
		byte[] buffer = new byte[4096];
		int iRead = src.read(buffer);
		// Copying stops when read reports end of input. Neither stream is closed.
		while (iRead > 0) {
			dest.write(buffer, 0, iRead);
			iRead = src.read(buffer);
		}
	}
	
	/**
	 * Given an array of bytes and some index in to that array return whether that index is an operator boundary.
	 * @param buf The array to check.
	 * @param pos The index to check.
	 * @return Whether the given index is an operator boundary.
	 */
	private boolean isOperatorBoundary( byte [] buf, int pos ) 
	{
		// A byte counts as a standalone operator only if its neighbours are whitespace. At the
		// first byte only the next byte is checked, and at the last byte only the previous one.
		// For example, the leading q in "q 1 0 0 1 0 0 cm" counts, while the q in "/q1" does not.
		return (pos == 0 && buf.length >= 2 && CharClass.isWhitespace( (char) (buf[1] & 0xFF) )) ||   
         	   (pos == buf.length-1 && buf.length >= 2 && CharClass.isWhitespace((char) (buf[pos-1] & 0xFF))) ||
         	   (pos > 0 && pos < buf.length-1 && CharClass.isWhitespace( (char) buf[pos-1])) && CharClass.isWhitespace((char) (buf[pos+1] & 0xFF));
	}
		
	/**
	 * Decode an array of bytes using a filter.
	 * @param strFilter The filter to decode with.
	 * @param contents The data to be decoded.
	 * @param dictParms The decode parameters.
	 * @return The decoded data.
	 * @throws PDFException If the filter cannot be applied or there is an error decoding the data.
	 */
	private byte [] decodeWith( String strFilter, byte [] contents, PdfDictionary dictParms ) throws PDFException  
	{
		// Apply the filter
		if ( PdfUtil.equalsIgnoreCase(strFilter, FLATE_DECODE ) || PdfUtil.equalsIgnoreCase(strFilter, FL ))		contents = FlateDecoder.decode(contents, dictParms);
		else if ( PdfUtil.equalsIgnoreCase( strFilter, ASCII85_DECODE ) || PdfUtil.equalsIgnoreCase(strFilter, A85))	contents = (new Ascii85Decoder(null)).decodeAll(contents);
		else if ( PdfUtil.equalsIgnoreCase( strFilter, ASCIIHEX_DECODE ) || PdfUtil.equalsIgnoreCase(strFilter, AHX))	contents = AsciiHexDecoder.decode(contents);
		else if (PdfUtil.equalsIgnoreCase(strFilter, LZW_DECODE ) || PdfUtil.equalsIgnoreCase(strFilter, LZW))			contents = decodeLzw(contents, dictParms);
		else if (PdfUtil.equalsIgnoreCase( strFilter, CCITT_FAX_DECODE ) || PdfUtil.equalsIgnoreCase( strFilter, CCF ))	contents = decodeCcitt (contents, dictParms);
		else if (PdfUtil.equalsIgnoreCase( strFilter, RUN_LENGTH_DECODE ) || PdfUtil.equalsIgnoreCase( strFilter, RL ))	contents = RunLengthDecoder.decode(contents);
		else if (PdfUtil.equalsIgnoreCase(strFilter, CRYPT )) {
			// Crypt data is returned as given, with the same behaviour as in applyFilter.
			contents = passThroughCrypt(contents, dictParms );
			// Ignore - assume we've already decrypted!
		} else throw new PDFException ("Unsupported filter: " + strFilter); //$NON-NLS-1$
		
		return contents;
	}
	
	private byte[] decodeLzw(byte[] contents, PdfDictionary dictParms) throws PDFException {
		LzwDecoder lzw = new LzwDecoder();
		return lzw.decode( contents, dictParms);
	}

	private byte[] passThroughCrypt(byte[] contents, PdfDictionary dictParms) {
		//Pass this through, assume that it is already decrypted.
		return contents;
	}
	
	/**
	 * Convenience method for decoding CCITT encoded documents.
	 * @param contents byte array with content to be de-coded
	 * @param dictParms The decode parameters.
	 * @return The decoded data.
	 * @throws PDFException if there is an error decoding the data
	 */
	private byte [] decodeCcitt ( byte [] contents, PdfDictionary dictParms) throws PDFException {
		// Width and Height come from this stream's own dictionary.
		return  CcittFaxDecoder.decode( contents, dictParms, PdfUtil.toInt( getEntry("Width") ), PdfUtil.toInt( getEntry("Height") ) ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Be sure that all child objects link their parent to this object.
	 */
	private void linkChildren() {
		// Only direct container values are re-parented. Plain values and references are left as
		// they are.
		Enumeration<PdfValue> children = entries.elements();
		while (children.hasMoreElements()) {
			PdfValue child = children.nextElement();
			if (child instanceof PdfContainer) {
				((PdfContainer)child).setParent(this);
			}
		}
	};
	
	/**
	 * Open a decoded stream.  The decoded stream will represent all of the filters applied until the given filter.
	 * @param strFilter The filter that represents the filters that should be applied to the stream.
	 * @param outDP Provides the decode parms used for the filter.
	 * @return A stream from which decoded data can be read.
	 * @throws PDFException If the stream did not contain the given filter.
	 */
	public InputStream openDecodedStream (String strFilter, PdfDictionary[] outDP) throws PDFException {
		// The returned stream has every filter before strFilter applied, but not strFilter itself.
		// outDP[0], if given, receives the decode parameters of strFilter, so outDP needs at least
		// one slot.
		InputStream is;
		PdfValue filter = getEntry(FILTER);
		if (filter.isNamed(strFilter)) {
			if (outDP != null) outDP[0] = getDecodeParms(0);
			is = source.openStream(PdfUtil.toInt( getEntry("Length") )); //$NON-NLS-1$
		} else if (filter instanceof PdfArray) {
			is = source.openStream(PdfUtil.toInt( getEntry("Length") )); //$NON-NLS-1$
			PdfArray filterarr = (PdfArray)filter;
			for (int i = 0; i < filterarr.size(); i++) {
				PdfName nmFilter = (PdfName)filterarr.get(i);
				if (nmFilter.isNamed(strFilter)) {
					if (outDP != null) outDP[0] = getDecodeParms(i);
					// The stream is returned before the matching filter is applied.
					return is;
				} else {
					is = applyFilter(nmFilter.value(), is, getDecodeParms(i));
				}
			}
			// Reached only after all filters were applied and none matched.
			throw new PDFException("Stream does not contain filter: " + strFilter); //$NON-NLS-1$			
		} else {
			throw new PDFException("Stream does not contain filter: " + strFilter); //$NON-NLS-1$
		}
		return is;
	}

	/**
	 * Write the stream, including the stream body.  This will not strip out any crypt filters.
	 */
	@Override
	public void writeStream(PdfWriter writer, PdfEncryption eEnc, int iObjNum, int iGenNum) throws IOException, PDFException {
		// Read the data and put in an array so we can change the length
		byte[] pbtData = source.readBytes(PdfUtil.toInt( getEntry("Length") )); //$NON-NLS-1$
		
		// Length must be rewritten before the dictionary is written by super.writeStream, so that
		// it matches the bytes that follow. Under encryption it is the cipher's output length, not
		// the raw length.
		if (eEnc != null) {
			// Write the real encrypted length for this array
			setEntry( "Length", new PdfNumber(eEnc.getStreamCipher(this).encryptedLength(pbtData.length))); //$NON-NLS-1$
		} else {
			setEntry( "Length", new PdfNumber(pbtData.length)); //$NON-NLS-1$
		}
		
		super.writeStream(writer, eEnc, iObjNum, iGenNum);
		writer.writeString("\nstream\n"); //$NON-NLS-1$
		if (eEnc != null) {
			eEnc.getStreamCipher(this).writeEncrypted(iObjNum, iGenNum, pbtData, writer);
		} else {
			writer.write(pbtData);
		}
		// The end-of-line before endstream is not counted in Length.
		writer.write(CRLF);
		writer.writeString("endstream"); //$NON-NLS-1$
	}
	
	/**
	 * In this case for XRef steams, we do not encryp the object.
	 */
	@Override
	public void encryptInPlace(PdfEncryption eEnc, int iObjNum, int iGenNum) throws PDFException {
		PdfValue type = getEntry( "Type" ); //$NON-NLS-1$
		// XRef streams are skipped entirely, dictionary included, because the return comes before
		// the super call.
		if (type != null && type.isNamed("XRef")) { //$NON-NLS-1$
			// Do not encrypt streams in XREF section
			return;
		}
		
		// The dictionary is processed before the Crypt check, so it is encrypted even when the
		// body is skipped.
		super.encryptInPlace(eEnc, iObjNum, iGenNum);
		PdfValue filter = getEntry(FILTER);
		if (filter instanceof PdfArray) {
			PdfArray arrFilter = (PdfArray)filter;
			for (int i = 0; i < arrFilter.size(); i++) {
				if (arrFilter.get(i).isNamed(CRYPT )) {
					return; // already encrypted
				}
			}
		} else if ( filter != null && filter instanceof PdfName && filter.isNamed(CRYPT) ) return;
		// The body is encrypted only when no Crypt filter is listed.
		source.encryptInPlace(eEnc.getStreamCipher(this), iObjNum, iGenNum);
	}

	/**
	 * Set raw data.  This will set the stream to the raw byte array provided and 
	 * and no filters will be applied.
	 * @param pbtData The new stream data.
	 */
	public void setRawData(byte[] pbtData) {
		// Filter and DecodeParms are kept. The bytes must therefore already be encoded to match
		// them, or later decoding will apply those filters to them.
		source = new ByteSource(pbtData);
		setEntry("Length" , new PdfNumber(pbtData.length)); //$NON-NLS-1$
		notifyParent();
	}
	
	/**
	 * Set raw data and mark the stream as filtered.
	 * @param pbtData The new stream data.
	 */
	public void setRawDataFiltered(byte[] pbtData, String strFilter ) {
		// Only Length and Filter are replaced. Any existing decode parameters stay.
		source = new ByteSource(pbtData);
		setEntry("Length", new PdfNumber(pbtData.length)); //$NON-NLS-1$
		setEntry("Filter", new PdfName(strFilter)); //$NON-NLS-1$
		notifyParent();
	}
	
	/**
	 * Compares the dictionary and the raw stream data with another stream.
	 */
	@Override
	public boolean isEqualTo(PdfValue objOther) throws PDFException {
		// Raw, still-encoded bytes are compared. The same content under a different encoding
		// compares as unequal.
		if (!(objOther instanceof PdfStream) || !super.isEqualTo(objOther)) return false;
		byte[] pb1 = source.readBytes(PdfUtil.toInt( getEntry("Length") )); //$NON-NLS-1$
		byte[] pb2 = ((PdfStream)objOther).source.readBytes(PdfUtil.toInt( ((PdfStream)objOther).getEntry("Length"))); //$NON-NLS-1$
		return Arrays.equals(pb1, pb2);
	}

	/**
	 * Write only the dictionary part of this stream, without the stream body.
	 * @throws IOException If there is an error writing the stream.
	 * @throws PDFException If there is an error decoding the stream.
	 */
	protected void writeStreamBody (PdfWriter writer, PdfEncryption eEnc, int iObjNum, int iGenNum) throws IOException, PDFException {
		super.writeStream(writer, eEnc, iObjNum, iGenNum);
	}

	/**
	 * Compress the specified data and set it as this streams body.  The FlateDecode compression will be used for
	 * deflating the stream.
	 * @param data The uncompressed data.
	 * @throws PDFException If there is an error deflating the stream.
	 */
	public void compressData (byte [] data) throws PDFException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// DeflaterOutputStream writes zlib data, which is the format FlateDecode reads.
			DeflaterOutputStream dos = new DeflaterOutputStream(bos);
			dos.write(data);
			// finish() must run before toByteArray, or the last compressed bytes are still
			// buffered.
			dos.finish();
			
			byte [] newData = bos.toByteArray();
			
			source = new ByteSource(newData);
			
			setEntry("Length", new PdfNumber(newData.length)); //$NON-NLS-1$
			
			setEntry("Filter", new PdfName(FLATE_DECODE)); //$NON-NLS-1$
			// Old decode parameters are dropped so that they are not applied to the new Flate
			// data.
			removeEntry(DECODE_PARMS);
			
			notifyParent();
			
		} catch (IOException e1) {
			throw new PDFException ("Error deflating stream."); //$NON-NLS-1$
		}
	}
	
	/**
	 * Copy a stream.
	 */
	@Override
	public PdfValue getValue() {
		// This is a shallow copy. The tables are new, but the child values and the source are
		// shared. linkChildren is not called, so the children keep their old parent.
		PdfStream copy = new PdfStream();
		copy.setParent(null);
		copy.entries = new Hashtable<String, PdfValue>(entries);
		copy.keyNames = new Hashtable<String, String>(keyNames);
		copy.source = source;
		return copy;
	}

	/**
	 * Decode the input stream until it hits the specified filter.
	 * @param strFilter The filter which the data will be decoded up to.
	 * @return A byte array containing the decoded data.
	 * @throws PDFException If the specified filter is not part of this stream.
	 */
	public byte[] decodeUntilFilter(String strFilter) throws PDFException {
		// This is the byte-array counterpart of openDecodedStream: every filter before strFilter
		// is decoded, and strFilter itself is not.
		byte [] pbtData = null;
		PdfValue filter = getEntry(FILTER);
		if (filter.isNamed(strFilter)) {
			pbtData = source.readBytes(PdfUtil.toInt(getEntry("Length"))); //$NON-NLS-1$
		} else if (filter instanceof PdfArray) {
			PdfArray filterarr = (PdfArray)filter;
			pbtData = source.readBytes(PdfUtil.toInt( getEntry("Length") )); //$NON-NLS-1$

			for (int i = 0; i < filterarr.size(); i++) {
				PdfName nmFilter = (PdfName)filterarr.get(i);
				if (nmFilter.isNamed(strFilter)) {
					return pbtData;
				} else {
					pbtData = decodeWith(nmFilter.value(), pbtData, getDecodeParms(i));
				}
			}
			throw new PDFException("Stream does not contain filter: " + strFilter); //$NON-NLS-1$
		} else {
			throw new PDFException("Stream does not contain filter: " + strFilter); //$NON-NLS-1$
		}
		
		return pbtData;
	}
	
	/**
	 * Determine if this stream ends with the given filter.
	 * @param strFilter The filter to test for.
	 * @return Whether this stream contains the filter and if it ends with that filter.
	 * @throws PDFException If the filter is not a valid type.
	 */
	public boolean endsWithFilter(String strFilter) throws PDFException {
		PdfValue filter = getEntry(FILTER);
		
		if( filter == null )				return false;
		if (filter instanceof PdfArray) {
			PdfArray filterarr = (PdfArray)filter;
			// An empty filter array ends with no filter. Values that are neither a name nor an
			// array raise an exception.
			if (filterarr.size() == 0) return false;
			return filterarr.get(filterarr.size()-1).isNamed(strFilter);
		} else if (filter instanceof PdfName) {
			return filter.isNamed(strFilter);
		}
		throw new PDFException("Invalid stream filter."); //$NON-NLS-1$
	}
	
	/**
	 * Prepend a 'q' to the stream.
	 * @throws PDFException If the stream cannot be decoded or encoded.
	 */
	public void prependQ() throws PDFException {
		byte [] contents;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(bos);
		
		try
		{
			// "q\n" goes into the deflater ahead of the decoded content. The result is always
			// stored as Flate, whatever filters were there before.
			dos.write("q\n".getBytes()); //$NON-NLS-1$
			InputStream is = this.getDecodedStream();
			copyStream (is, dos);
			// Finishing before toByteArray flushes the last compressed bytes.
			dos.finish();
			contents = bos.toByteArray();
			source = new ByteSource(contents);
			
			dos.close();
			bos.close();
			
			setEntry("Length", new PdfNumber(contents.length)); //$NON-NLS-1$
			
			setEntry("Filter", new PdfName(FLATE_DECODE)); //$NON-NLS-1$
			removeEntry(DECODE_PARMS);
			
		} catch (IOException e) {
			throw new PDFException ("Error encoding stream."); //$NON-NLS-1$
		}
	}

	/**
	 * Return this stream's decoded bytes. This will attempt to decode all filters in a stream. 
	 * @return The streams decoded data.
	 * @throws PDFException If the stream cannot be decoded.
	 */
	public byte[] getDecodedBytes() throws PDFException {
		byte[] contents;
		if ( source == null ) return null;
		// Without a source this returns null. Without a Filter entry it returns the raw bytes.
		contents = source.readBytes(PdfUtil.toInt( getEntry("Length") )); //$NON-NLS-1$
		PdfValue filter = getEntry(FILTER);
		if (filter != null)
		{
			if (filter instanceof PdfArray) {
				PdfArray filterarr = (PdfArray)filter;
				for (int i = 0; i < filterarr.size(); i++) {
					PdfName nm = (PdfName)filterarr.get(i);
					// Filters are decoded in array order, with the first one listed undone first.
					contents = decodeWith(nm.value(), contents, getDecodeParms(i));
				}
			} else if (filter instanceof PdfName) {
				contents = decodeWith(((PdfName)filter).value(), contents, getDecodeParms(0));
			} else throw new PDFException("Invalid stream filter."); //$NON-NLS-1$			
		}
		return contents;
	}
	
	/** Set the decoded data (stored Flate-compressed; an old /Filter and /DecodeParms are replaced). */
	public void setData(byte[] data) throws PDFException { compressData(data); }

	/** The decoded data as text (PDFDocEncoding or UTF-16BE with BOM), e.g. JavaScript. */
	public String getContentText() throws PDFException { byte[] b = getDecodedBytes(); return b != null ? PdfString.decodeText(b) : null; }

	public int getLength() throws PDFException {
		// This is the encoded length stored in the dictionary, not the decoded size.
		return PdfUtil.toInt(getEntry("Length")); //$NON-NLS-1$
	}
	
	/**
	 * Return a stream from which the data in this PDF stream can be read.
	 * @return A stream from which decoded data can be read or null if there is no source stream.
	 * @throws PDFException If there is a problem with the stream being decoded.
	 */
	public InputStream getDecodedStream() throws PDFException {
		if ( source == null ) return null;
		
		// Decoding is lazy. Each filter wraps the previous stream, so the first one listed reads
		// the raw data.
		InputStream is = source.openStream(PdfUtil.toInt( getEntry("Length") )); //$NON-NLS-1$
		
		PdfValue filter = getEntry(FILTER);
		
		if( filter != null ) 
		{
			if (filter instanceof PdfArray) {
				PdfArray filterarr = (PdfArray)filter;
				for (int i = 0; i < filterarr.size(); i++) {
					PdfName nm = (PdfName)filterarr.get(i);
					is = applyFilter(nm.value(), is, getDecodeParms(i));
				}
			} else if (filter instanceof PdfName) {
				is = applyFilter(((PdfName)filter).value(), is, getDecodeParms(0));
			} else throw new PDFException("Invalid stream filter."); //$NON-NLS-1$			
		}
		
		return is;
	}
	
	/**
	 * Append a 'Q' to the stream.
	 * @throws PDFException If the stream cannot be decoded or encoded.
	 */
	public void appendQ() throws PDFException {
		byte [] contents;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(bos);
		try
		{
			InputStream is = this.getDecodedStream();
			copyStream (is, dos);
			// "\nQ\n" goes after the decoded content. As in prependQ, the result is stored as
			// Flate.
			dos.write("\nQ\n".getBytes()); //$NON-NLS-1$
			dos.finish();
			contents = bos.toByteArray();
			source = new ByteSource(contents);
			dos.close();
			bos.close();
			setEntry("Length", new PdfNumber(contents.length)); //$NON-NLS-1$
			setEntry("Filter", new PdfName(FLATE_DECODE)); //$NON-NLS-1$
			removeEntry(DECODE_PARMS);
		} catch (IOException e) {
			throw new PDFException ("Error encoding stream."); //$NON-NLS-1$
		}
	}

	/**
	 * Balances q's and Q's in content streams by prepending the missing q's and appending the missing Q's. 
	 * @throws PDFException If the stream cannot be decoded or encoded.
	 */
	public void balanceQ() throws PDFException {
		// Only totals of standalone q and Q bytes are compared, not their order. For example, 3 q
		// and 1 Q lead to two " Q " appended.
		if ( getDecodedBytes() != null ) {
			byte [] contents = getDecodedBytes();

			int posNext = indexOfByte( contents, 0, (byte)'q' );
			int countSave = 0;
			while( posNext >= 0  ){
				if( isOperatorBoundary( contents, posNext ) ) countSave++; 
				posNext = indexOfByte( contents, posNext+1, (byte)'q' );
			}
			
			posNext = indexOfByte( contents, 0, (byte) 'Q' );
			int countRestore = 0;
			while( posNext >= 0 ){
				if( isOperatorBoundary( contents, posNext ) ) countRestore++;
				posNext = indexOfByte( contents, posNext+1, (byte) 'Q' );
			}
			if( countSave != countRestore ) {
				ByteBuffer sb = new ByteBuffer();
				
				// Pre-pend the missing saves
				byte[] pbtSaveOp = new byte[] { ' ', 'q', ' ' };
				// Missing saves go in front, so they run before any restore.
				for( int i=countSave; i < countRestore; i++ )
					sb.append(pbtSaveOp);
				
				sb.append(contents);
				
				// Append missing restores, if any
				byte[] pbtRestoreOp = new byte[] { ' ', 'Q', ' ' };			
				for( int i=countRestore; i < countSave; i++ )
					sb.append(pbtRestoreOp);

				// The stream is rewritten as Flate only when the counts differ.
				compressData(sb.toByteArray());
			}
		}
	}
}
