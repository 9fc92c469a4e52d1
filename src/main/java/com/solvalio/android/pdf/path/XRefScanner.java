package com.solvalio.android.pdf.path;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Rebuilds the cross-reference index of a damaged file by reading it from start to end: every
 * "n g obj" header, every "trailer" dictionary and every cross-reference stream (/Type /XRef).
 * Stream data are skipped up to "endstream".
 */
public class XRefScanner {

	private static final byte[] OBJ = "obj".getBytes();
	private static final byte[] TRAILER = "trailer".getBytes();
	private static final byte[] STREAM = "stream".getBytes();
	private static final byte[] ENDSTREAM = "endstream".getBytes();
	private static final byte[] XREF = "xref".getBytes();
	private static final byte[] XREF_NAME = "/XRef".getBytes();
	private static final byte[] CATALOG_NAME = "/Catalog".getBytes();
	private static final byte[] OBJSTM_NAME = "/ObjStm".getBytes();

	/** Object number to offset of the last "n g obj" of each file scanned, for offsets found wrong later. */
	private static final Map<XRefReader, Map<Integer, Long>> scans = new WeakHashMap<XRefReader, Map<Integer, Long>>();

	/** Readers being scanned (a scan must not start another one for the same reader). */
	private static final Map<XRefReader, Boolean> scanning = new WeakHashMap<XRefReader, Boolean>();

	private Window window;

	/**
	 * The reader is marked before scanning so that findObject, if reached during this scan,
	 * returns -1 instead of starting a nested scan of the same file. The finally block removes the
	 * mark even when the scan throws.
	 */
	public ScanResult scan(XRefReader reader, TokenSource source) throws IOException {
		synchronized (scans) {
			scanning.put(reader, Boolean.TRUE);
		}
		try {
			return scanFile(reader, source);
		} finally {
			synchronized (scans) {
				scanning.remove(reader);
			}
		}
	}

	/**
	 * One forward pass from the source position. Keywords count only at token boundaries. Any
	 * /XRef, /Catalog or /ObjStm name belongs to the object whose header was seen last.
	 */
	private ScanResult scanFile(XRefReader reader, TokenSource source) throws IOException {
		PDFContent content = source.getContent();
		window = new Window(content);
		ScanResult result = new ScanResult();
		Vector<Long> trailerPositions = new Vector<Long>();

		long length = content.length();
		long objStart = -1;
		int objNum = -1, objGen = 0;
		long lastXRefStream = -1, lastTrailer = -1;
		int catalogNum = -1, catalogGen = 0;
		Vector<long[]> objectStreams = new Vector<long[]>();
		Map<Integer, Long> offsets = new HashMap<Integer, Long>();

		for (long pos = Math.max(0, source.position()); pos < length; ++pos) {
			int c = window.get(pos);
			// "obj" must have whitespace before it and a delimiter or the end of file after it, as
			// in "12 0 obj"; objectHeader then walks back over the numbers.
			if (c == 'o' && matches(pos, OBJ) && isEnd(pos + 3) && CharClass.isWhitespace(window.get(pos - 1))) {
				long[] header = objectHeader(pos);
				if (header != null) {
					objStart = header[0];
					objNum = (int) header[1];
					objGen = (int) header[2];
					result.objectIndex.put(new PdfReference(reader, objNum, objGen), new OffsetEntry(objStart));
					result.maxObjectNumber = Math.max(result.maxObjectNumber, objNum);
					// A later header with the same number replaces the earlier offset, so the last
					// definition in the file wins.
					offsets.put(Integer.valueOf(objNum), Long.valueOf(objStart));
				}
				// The loop's ++pos completes the step over the three letters.
				pos += 2;
			} else if (c == 't' && matches(pos, TRAILER) && isStart(pos - 1) && isEnd(pos + 7)) {
				// The dictionary is parsed only after the pass, from just after the keyword.
				trailerPositions.add(Long.valueOf(pos + 7));
				lastTrailer = pos;
				pos += 6;
			} else if (c == 'x' && matches(pos, XREF) && isStart(pos - 1) && isEnd(pos + 4)) {
				result.xrefOffset = pos;
				pos += 3;
			} else if (c == 's' && matches(pos, STREAM) && isStreamStart(pos)) {
				// Stream data are skipped up to "endstream" so that binary bytes cannot look like
				// headers. Without an "endstream", only the keyword is skipped.
				long end = indexOf(ENDSTREAM, pos + 6);
				if (end > 0)
					pos = end + ENDSTREAM.length - 1;
				else
					pos += 5;
			} else if (c == '/' && objStart >= 0) {
				if (matches(pos, XREF_NAME) && isEnd(pos + XREF_NAME.length)) {
					lastXRefStream = objStart;
					pos += XREF_NAME.length - 1;
				} else if (matches(pos, CATALOG_NAME) && isEnd(pos + CATALOG_NAME.length)) {
					catalogNum = objNum;
					catalogGen = objGen;
					pos += CATALOG_NAME.length - 1;
				} else if (matches(pos, OBJSTM_NAME) && isEnd(pos + OBJSTM_NAME.length)) {
					// A stream that names /ObjStm more than once in a row is listed once.
					if (objectStreams.isEmpty() || objectStreams.lastElement()[0] != objStart)
						objectStreams.add(new long[] { objStart, objNum });
					pos += OBJSTM_NAME.length - 1;
				}
			}
		}
		// Drops the 64 KB buffer; the later steps read through their own token sources.
		window = null;

		// The objects of the object streams (their cross-reference stream may be lost)
		int[] catalog = { catalogNum, catalogGen };
		for (long[] stream : objectStreams)
			indexObjectStream(reader, content, result, stream[0], (int) stream[1], catalog);
		catalogNum = catalog[0];
		catalogGen = catalog[1];

		// The trailers, newest first; keys missing from a newer one are taken from older ones
		for (int k = trailerPositions.size() - 1; k >= 0; --k) {
			try {
				PdfValue obj = ObjectParser.readObject(new TokenSource(content, trailerPositions.get(k).longValue()), reader);
				if (obj instanceof PdfDictionary)
					result.trailer = merge(result.trailer, (PdfDictionary) obj);
			} catch (PDFException e) {
				AppLog.log(e);
			}
		}

		// A cross-reference stream written after the last trailer is newer
		if (lastXRefStream > lastTrailer) {
			result.offset = lastXRefStream;
			result.xrefOffset = lastXRefStream;
			result.trailer = null;
		} else if (result.trailer == null && catalogNum >= 0) {
			result.trailer = new PdfDictionary();
		}

		if (result.trailer != null && result.trailer.getRaw("Root") == null && catalogNum >= 0)
			result.trailer.put("Root", new PdfReference(reader, catalogNum, catalogGen));

		synchronized (scans) {
			// Offsets are stored only after a complete scan. After an exception nothing is stored,
			// so a later findObject scans again.
			scans.put(reader, offsets);
		}
		return result;
	}

	/**
	 * The offset of object ref found by scanning the reader's file (scanned once), or -1.
	 */
	public static long findObject(XRefReader reader, PdfReference ref) {
		Map<Integer, Long> offsets;
		synchronized (scans) {
			if (scanning.containsKey(reader))
				return -1;
			offsets = scans.get(reader);
		}
		if (offsets == null) {
			try {
				new XRefScanner().scan(reader, new TokenSource(reader.content, 0));
			} catch (IOException e) {
				AppLog.log(e);
				return -1;
			}
			synchronized (scans) {
				offsets = scans.get(reader);
			}
		}
		// The lookup uses the object number only; the generation is not compared.
		Long offset = offsets != null ? offsets.get(Integer.valueOf(ref.getObjectNumber())) : null;
		return offset != null ? offset.longValue() : -1;
	}

	/**
	 * Add the objects of the object stream at offset to the index, unless the index has them as plain
	 * objects; note the catalog if one of them is.  Streams that cannot be decoded (encrypted) are skipped.
	 */
	private static void indexObjectStream(XRefReader reader, PDFContent content, ScanResult result, long offset, int streamNum, int[] catalog) {
		try {
			PdfValue obj = ObjectParser.readIndirectObject(new TokenSource(content, offset), reader);
			if (!(obj instanceof PdfStream))
				return;
			PdfStream stream = (PdfStream) obj;
			PdfValue type = stream.getRaw("Type"), n = stream.getRaw("N"), first = stream.getRaw("First");
			if (type == null || !type.isName("ObjStm") || !(n instanceof PdfInteger) || !(first instanceof PdfInteger))
				return;
			byte[] data = stream.getDecodedBytes();
			if (data == null)
				return;
			TokenSource header = new TokenSource(new InputStreamPDFSource.MemoryContent(data), 0);
			int count = n.intValue();
			// There is one extra slot so that offsets[k] can hold the end of the last object.
			int[] nums = new int[count + 1], offsets = new int[count + 1];
			int k = 0;
			// Reading stops at the first pair that is not two integers, and only the pairs read
			// are indexed.
			for (; k < count; ++k) {
				PdfValue num = ObjectParser.readToken(header), off = ObjectParser.readToken(header);
				if (!(num instanceof PdfInteger) || !(off instanceof PdfInteger))
					break;
				nums[k] = num.intValue();
				offsets[k] = first.intValue() + off.intValue();
			}
			// Object i spans offsets[i] up to offsets[i + 1], and the last one ends at the end of
			// the data.
			offsets[k] = data.length;
			ObjectStream objectStream = new ObjectStream(Integer.valueOf(streamNum), reader);
			// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
			String text = new String(data, "ISO-8859-1");
			for (int i = 0; i < k; ++i) {
				// Objects in object streams always have generation 0.
				PdfReference ref = new PdfReference(reader, nums[i], 0);
				// An object also found as a plain "n g obj" keeps its file offset.
				if (result.objectIndex.get(ref) instanceof OffsetEntry)
					continue;
				result.objectIndex.put(ref, new CompressedEntry(objectStream, ref));
				result.maxObjectNumber = Math.max(result.maxObjectNumber, nums[i]);
				int at = text.indexOf("/Catalog", offsets[i]);
				// "/Catalog" must start within this object's range and be followed by a delimiter
				// or the end of the data; 8 is its length.
				if (at >= 0 && at < offsets[i + 1] && (at + 8 >= data.length || CharClass.isDelimiter(data[at + 8]))) {
					catalog[0] = nums[i];
					catalog[1] = 0;
				}
			}
		} catch (Exception e) {
			// not decodable (an encrypted file): its objects stay unknown
		}
	}

	/**
	 * Fills the keys missing from newer with those of older, in place, and returns newer. Prev is
	 * never carried over.
	 */
	private static PdfDictionary merge(PdfDictionary newer, PdfDictionary older) {
		if (newer == null)
			return older;
		for (Enumeration keys = older.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (newer.getRaw(key) == null && !key.equalsIgnoreCase("Prev"))
				newer.put(key, older.getRaw(key));
		}
		return newer;
	}

	/**
	 * Before "obj" at pos: whitespace, generation, whitespace, object number, and a token boundary.
	 * Returns {start, number, generation} or null.
	 */
	private long[] objectHeader(long pos) throws IOException {
		long p = pos - 1;
		while (p >= 0 && CharClass.isWhitespace(window.get(p)))
			--p;
		long genEnd = p;
		while (p >= 0 && isDigit(window.get(p)))
			--p;
		if (p == genEnd || genEnd - p > 5 || p < 0 || !CharClass.isWhitespace(window.get(p)))
			return null;
		long gen = number(p + 1, genEnd);
		while (p >= 0 && CharClass.isWhitespace(window.get(p)))
			--p;
		long numEnd = p;
		while (p >= 0 && isDigit(window.get(p)))
			--p;
		if (p == numEnd || numEnd - p > 10 || (p >= 0 && !CharClass.isDelimiter(window.get(p))))
			return null;
		long num = number(p + 1, numEnd);
		// Ten digits can reach 9999999999, so the long value is range-checked before the int cast.
		if (num > Integer.MAX_VALUE || gen > 65535)
			return null;
		return new long[] { p + 1, num, gen };
	}

	/**
	 * Reads the digits from..to inclusive. The callers have already checked that each one is a
	 * digit.
	 */
	private long number(long from, long to) throws IOException {
		long value = 0;
		for (long p = from; p <= to; ++p)
			value = value * 10 + window.get(p) - '0';
		return value;
	}

	private static boolean isDigit(int c) {
		return c >= '0' && c <= '9';
	}

	private boolean matches(long pos, byte[] word) throws IOException {
		for (int k = 0; k < word.length; ++k)
			if (window.get(pos + k) != word[k])
				return false;
		return true;
	}

	/** True if pos is before the start of the file or a token boundary. */
	private boolean isStart(long pos) throws IOException {
		return pos < 0 || CharClass.isDelimiter(window.get(pos));
	}

	/** True if pos is at the end of the file or a token boundary. */
	private boolean isEnd(long pos) throws IOException {
		// get returns -1 past the end of the file.
		int c = window.get(pos);
		return c < 0 || CharClass.isDelimiter(c);
	}

	/**
	 * "stream" at pos starts stream data: it follows a dictionary and is followed by an end of line.
	 */
	private boolean isStreamStart(long pos) throws IOException {
		// The keyword must be followed by CR or LF and preceded, after whitespace, by the '>' of a
		// dictionary's ">>".
		int after = window.get(pos + 6);
		if (after != '\r' && after != '\n')
			return false;
		long p = pos - 1;
		while (p >= 0 && CharClass.isWhitespace(window.get(p)))
			--p;
		return p >= 0 && window.get(p) == '>';
	}

	private long indexOf(byte[] word, long from) throws IOException {
		long length = window.content.length();
		// The loop stops once the whole word no longer fits before the end.
		for (long p = from; p + word.length <= length; ++p)
			if (window.get(p) == word[0] && matches(p, word))
				return p;
		return -1;
	}

	/**
	 * A read buffer over the content that allows short steps back.
	 */
	private static class Window {
		final PDFContent content;
		final byte[] buffer = new byte[64 * 1024];
		long start;
		int length;

		Window(PDFContent content) {
			this.content = content;
		}

		int get(long pos) throws IOException {
			if (pos < start || pos >= start + length) {
				if (pos < 0 || pos >= content.length())
					return -1;
				// The buffer starts 256 bytes before pos, so short look-backs do not force a
				// refill.
				start = Math.max(0, pos - 256);
				int n = content.read(start, buffer, 0, buffer.length);
				length = Math.max(0, n);
				// A short read can leave pos outside the buffer.
				if (pos >= start + length)
					return -1;
			}
			// Masking gives 0..255, so -1 only ever means out of range.
			return buffer[(int) (pos - start)] & 0xff;
		}
	}
}
