package com.solvalio.android.pdf.path;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;

import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Where the cross-reference index says an object lives: at a file offset, in an object stream,
 * or in memory.
 */
public abstract class XRefEntry {

	/** Readers whose hybrid entries were added (addHybridEntries). */
	private static final Map<XRefReader, Boolean> hybridDone = new WeakHashMap<XRefReader, Boolean>();

	/**
	 * Load the object without decrypting or keeping it (used to check the index while it is read,
	 * before the decrypter exists).  Throws a PDFException if the object is not where the index says.
	 */
	public abstract PdfValue load(XRefReader reader, PdfReference ref) throws PDFException;

	/**
	 * Load the object, decrypting it with decrypter (may be null); the result is kept, so the same
	 * object is returned on later calls.
	 */
	public abstract PdfValue load(XRefReader reader, PdfEncryption decrypter, PdfReference ref) throws PDFException;

	/**
	 * Make ref the parent of a loaded container, so that it knows its reference and document.
	 */
	protected static PdfValue adopt(PdfValue obj, PdfReference ref) {
		// Only containers get the reference as parent. Simple values are returned unchanged.
		if (obj instanceof PdfContainer)
			((PdfContainer) obj).setParent(ref);
		return obj;
	}

	/**
	 * True if ref is the /Encrypt dictionary of the reader's trailer, which is never decrypted.
	 */
	protected static boolean isEncryptDict(XRefReader reader, PdfReference ref) {
		PdfDictionary trailer = reader.trailer;
		// Compares with the raw /Encrypt entry, the reference itself, not the dictionary it points
		// to.
		return trailer != null && ref.equals(trailer.getRaw("Encrypt"));
	}

	/**
	 * True if a load with this decrypter gives the final object: the document is not encrypted,
	 * or the decrypter is there.  Before the decrypter is built, objects are loaded but not kept.
	 */
	protected static boolean canKeep(XRefReader reader, PdfEncryption decrypter, PdfReference ref) {
		if (decrypter != null)
			return true;
		PdfDictionary trailer = reader.trailer;
		// With no decrypter, the object is final only if the file is not encrypted or the object
		// is the /Encrypt dictionary.
		return trailer == null || trailer.getRaw("Encrypt") == null || isEncryptDict(reader, ref);
	}

	/**
	 * Hybrid files (PDF 32000 7.5.8.4): a classic table whose trailer has /XRefStm, the offset of a
	 * cross-reference stream listing the objects kept in object streams.  XRefReader reads only the
	 * table on this path; the first check load (load(reader, ref), made by loadAllObjects while
	 * /XRefStm is still in the trailer) adds the entries of that stream the table lacks.
	 */
	protected static void addHybridEntries(XRefReader reader) {
		synchronized (hybridDone) {
			// The reader is marked before the stream is read, so a failing read is not retried.
			// The weak map keeps no reader alive.
			if (hybridDone.put(reader, Boolean.TRUE) != null)
				return;
		}
		PdfDictionary trailer = reader.trailer;
		PdfValue offset = trailer != null ? trailer.getRaw("XRefStm") : null;
		// A trailer that is a stream belongs to a cross-reference stream file, not a hybrid one.
		if (!(offset instanceof PdfInteger) || trailer instanceof PdfStream)
			return;
		try {
			PdfValue obj = ObjectParser.readIndirectObject(new TokenSource(reader.content, offset.intValue()), reader);
			if (obj instanceof PdfStream && ((PdfStream) obj).getObject("Type") != null && ((PdfStream) obj).getObject("Type").isName("XRef"))
				addStreamEntries(reader, (PdfStream) obj);
		} catch (RuntimeException e) {
			AppLog.log(e);
		}
	}

	/**
	 * Add the entries of a cross-reference stream for the objects the index does not have yet.
	 */
	private static void addStreamEntries(XRefReader reader, PdfStream xref) {
		PdfValue w = xref.getObject("W");
		byte[] data = xref.getDecodedBytes();
		if (!(w instanceof PdfArray) || ((PdfArray) w).size() < 3 || data == null)
			return;
		int[] width = new int[3];
		int recordSize = 0;
		for (int k = 0; k < 3; ++k) {
			width[k] = ((PdfArray) w).get(k).intValue();
			// A field of 0 to 8 bytes; field() shifts it into a long, which 8 bytes fill.
			if (width[k] < 0 || width[k] > 8)
				return;
			recordSize += width[k];
		}
		// All-zero widths give no records.
		if (recordSize == 0)
			return;
		PdfValue index = xref.getObject("Index");
		int[] ranges;
		if (index instanceof PdfArray) {
			// A trailing odd element of /Index is dropped: a size of 5 keeps 4.
			ranges = new int[((PdfArray) index).size() & ~1];
			for (int k = 0; k < ranges.length; ++k)
				ranges[k] = ((PdfArray) index).get(k).intValue();
		} else {
			PdfValue size = xref.getObject("Size");
			// Without /Index there is one range from 0: /Size entries, or as many whole records as
			// the data holds.
			ranges = new int[] { 0, size != null ? size.intValue() : data.length / recordSize };
		}
		int pos = 0;
		for (int r = 0; r + 1 < ranges.length; r += 2) {
			// pos runs on across ranges and stops at the end of the data, even if the ranges claim
			// more entries.
			for (int k = 0; k < ranges[r + 1] && pos + recordSize <= data.length; ++k, pos += recordSize) {
				int num = ranges[r] + k;
				// A zero-width type field makes every record an offset entry.
				long type = width[0] == 0 ? XRefReader.ENTRY_OFFSET : field(data, pos, width[0]);
				long f2 = field(data, pos + width[0], width[1]);
				long f3 = field(data, pos + width[0] + width[1], width[2]);
				if (type == XRefReader.ENTRY_OFFSET) {
					PdfReference ref = new PdfReference(reader, num, (int) f3);
					// Entries from the table win. The stream only fills gaps.
					if (!reader.objectIndex.containsKey(ref))
						reader.objectIndex.put(ref, new OffsetEntry(f2));
				} else if (type == XRefReader.ENTRY_COMPRESSED) {
					// Compressed objects always have generation 0.
					PdfReference ref = new PdfReference(reader, num, 0);
					if (reader.objectIndex.containsKey(ref))
						continue;
					// One ObjectStream per stream number, shared by all its objects, so its data
					// is decoded once.
					Integer streamNum = Integer.valueOf((int) f2);
					if (reader.objectStreams == null)
						reader.objectStreams = new Hashtable();
					ObjectStream stream = (ObjectStream) reader.objectStreams.get(streamNum);
					if (stream == null) {
						stream = new ObjectStream(streamNum, reader);
						reader.objectStreams.put(streamNum, stream);
					}
					reader.objectIndex.put(ref, new CompressedEntry(stream, ref));
				} else
					continue;
				reader.maxObjectNumber = Math.max(reader.maxObjectNumber, num);
			}
		}
	}

	/**
	 * Big-endian. For example, bytes 01 02 with width 2 give 258; width 0 gives 0.
	 */
	private static long field(byte[] data, int pos, int width) {
		long value = 0;
		for (int k = 0; k < width; ++k)
			value = (value << 8) | (data[pos + k] & 0xff);
		return value;
	}
}
