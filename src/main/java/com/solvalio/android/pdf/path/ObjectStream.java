package com.solvalio.android.pdf.path;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdf.source.PDFContent;

/**
 * An object stream (/Type /ObjStm, PDF 32000 7.5.7): N pairs "objNum offset", then the objects from
 * /First.  The stream is loaded and decoded on first use.  The objects inside are not decrypted one by
 * one: the stream as a whole was.
 */
public class ObjectStream {

	private final Integer number;
	private final XRefReader reader;

	private PDFContent data;
	private int first;
	private int[] objNums;
	private int[] offsets;

	public ObjectStream(Integer number, XRefReader reader) {
		this.number = number;
		this.reader = reader;
	}

	public int getNumber() {
		return number.intValue();
	}

	/**
	 * Parse object objNum of this stream, or return null if the stream does not hold it.
	 * @param decrypter Decrypter of the stream itself (may be null).
	 * @param keep Keep the decoded data for later calls (false while the decrypter is not known yet).
	 */
	public synchronized PdfValue getObject(int objNum, PdfEncryption decrypter, boolean keep) throws PDFException {
		// Null both before the first load and after a call with keep false, so the stream is
		// loaded again each time.
		if (data == null) {
			load(decrypter);
			PdfValue obj = find(objNum);
			// Dropping the decoded data lets a later call that has the decrypter load and decrypt
			// the stream again. The object parsed now is still returned.
			if (!keep) {
				data = null;
				objNums = offsets = null;
			}
			return obj;
		}
		return find(objNum);
	}

	private PdfValue find(int objNum) throws PDFException {
		// Linear search. If a number appears twice in the header, the first pair wins.
		for (int k = 0; k < objNums.length; ++k) {
			if (objNums[k] == objNum) {
				// Offsets count from /First in the decoded data, and long keeps the sum from
				// overflowing. For example, /First 120 with offset 35 starts at byte 155.
				long start = (long) first + offsets[k];
				// An offset past the end of the data counts as the object not being held.
				if (start >= data.length())
					return null;
				return ObjectParser.readObject(new TokenSource(data, start), reader);
			}
		}
		return null;
	}

	private void load(PdfEncryption decrypter) throws PDFException {
		PdfReference ref = new PdfReference(reader, number.intValue(), 0);
		XRefEntry entry = (XRefEntry) reader.objectIndex.get(ref);
		// The stream holding compressed objects must itself be a normal object, not compressed
		// inside another stream.
		if (entry == null || entry instanceof CompressedEntry)
			throw new PDFException("Missing object stream " + number);
		PdfValue obj = entry.load(reader, decrypter, ref);
		if (!(obj instanceof PdfStream))
			throw new PDFException("Object " + number + " is not an object stream");
		PdfStream stream = (PdfStream) obj;
		byte[] bytes = stream.getDecodedBytes();
		if (bytes == null)
			throw new PDFException("Object stream " + number + " has no data");

		PdfValue n = stream.getObject("N");
		PdfValue firstObj = stream.getObject("First");
		if (!(n instanceof PdfInteger) || !(firstObj instanceof PdfInteger))
			throw new PDFException("Object stream " + number + " lacks /N or /First");
		// A negative /N gives an empty header.
		int count = Math.max(0, n.intValue());
		first = firstObj.intValue();
		data = new InputStreamPDFSource.MemoryContent(bytes);

		objNums = new int[count];
		offsets = new int[count];
		TokenSource header = new TokenSource(data, 0);
		int k = 0;
		for (; k < count; ++k) {
			PdfValue num = ObjectParser.readToken(header);
			PdfValue off = ObjectParser.readToken(header);
			// Header reading stops at the first pair that is not two integers.
			if (!(num instanceof PdfInteger) || !(off instanceof PdfInteger))
				break;
			objNums[k] = num.intValue();
			offsets[k] = off.intValue();
		}
		// Trim to the pairs actually read, so find never matches the zero-filled slots.
		if (k < count) {
			int[] nums = new int[k], offs = new int[k];
			System.arraycopy(objNums, 0, nums, 0, k);
			System.arraycopy(offsets, 0, offs, 0, k);
			objNums = nums;
			offsets = offs;
		}
	}
}
