/*
 * Builds an index of a PDF file's indirect objects so they can be loaded on demand, and tracks
 * objects added or imported afterwards. The constructor reads the header version, then finds the
 * last startxref pointer and follows either a classic xref table with its trailer or a chain of
 * cross-reference streams through their Prev offsets. When neither can be read, it falls back to a
 * whole-file scan. Newer sections are read first and an index insert is skipped when its key is
 * already present, so the newest entry for an object wins. Once the trailer is known, the file ID
 * and the Encrypt dictionary set up the decrypter that resolveObject uses, and the import methods
 * copy object graphs from other documents, giving each foreign object a fresh number through
 * createReference.
 */
package com.solvalio.android.pdf.path;

import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfContainer;
import com.solvalio.android.pdf.objects.PdfDeferredObject;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdf.util.ContentStreamBase;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class XRefReader {

	/**
	 * XRef entry types.
	 */
	protected static final int ENTRY_FREE = 0;
	/**
	 * Type 1 entries carry a byte offset and a generation; in readXRefStream a zero-width first
	 * field makes every entry this type.
	 */
	protected static final int ENTRY_OFFSET = 1;
	/**
	 * Type 2 entries name, in their second field, the object stream that holds the object; such
	 * objects always get generation 0 here.
	 */
	protected static final int ENTRY_COMPRESSED = 2;

	/**
	 * Maps an object stream number (Integer) to its ObjectStream, created lazily on the first
	 * compressed entry so every object from one stream shares a single instance.
	 */
	protected Hashtable objectStreams;
	/**
	 * References of the cross-reference streams in the Prev chain, newest first; it is created
	 * only on the startxref stream path, before readXRefStream adds to it.
	 */
	protected Vector xrefStreamRefs;
	/**
	 * Offset of the cross-reference section in use, taken from the startxref pointer or from the
	 * scan.
	 */
	protected long xrefOffset;

	protected PDFContent content;
	protected PDFSource source;
	/**
	 * Maps each PdfReference to its XRefEntry: an OffsetEntry, a CompressedEntry, or a ValueEntry
	 * for objects held in memory.
	 */
	protected Hashtable objectIndex = new Hashtable();
	/**
	 * The merged trailer; for cross-reference streams it is the stream dictionary itself.
	 */
	protected PdfDictionary trailer;
	/**
	 * Highest object number seen so far; createReference numbers new objects upward from here, so
	 * new numbers do not collide with indexed ones.
	 */
	protected int maxObjectNumber = 0;
	protected PdfEncryption decrypter;

	/**
	 * These defaults stand when no %PDF- marker appears in the first 256 bytes.
	 */
	private int majorVersion = 1;
	private int minorVersion = 5;
	/**
	 * 0 for a classic table, 1 for a stream reached from startxref or from the scan offset, 2 for
	 * a stream found as the scanned trailer or through XRefStm.
	 */
	protected int xrefType = 0;
	private boolean modified = false;
	/**
	 * Prev offsets already followed; put returns null only for a new offset, which stops Prev
	 * chains that loop back on themselves.
	 */
	private Hashtable prevXRefOffsets = new Hashtable();
	/** The objects listed by the cross-reference streams read after a scan, newest first: an older one keeps no entry. */
	private Set<Integer> xrefStreamObjects = new HashSet<Integer>();
	/** The objects added or changed since the document was read. */
	private final Set<PdfReference> changedObjects = Collections.synchronizedSet(new HashSet<PdfReference>());

	/**
	 * Leaves source, content and trailer unset for subclasses to fill.
	 */
	protected XRefReader() {
	}

	public XRefReader(PDFSource source, IPassword passwordPrompt) throws PDFException, IOException {
		this.source = source;
		this.content = source.getContent();

		// Rejecting empty content here also keeps findStartXRef from indexing into an empty
		// buffer.
		if (content.length() == 0)
			throw new PDFException(ResourceStrings.getString("zerolengthdocument")); //$NON-NLS-1$

		// Order matters: the trailer must be loaded before the file ID is read, and the ID must be
		// read before encryption can be set up.
		readHeaderVersion();
		loadCrossReferences();
		readFileId();

		PdfString fileId = getFileId();

		PdfValue encryptObj = trailer.getEntry("Encrypt");
		// Encryption is set up only when Encrypt is a dictionary and the trailer has an ID, whose
		// first string's bytes go to PdfEncryption.
		if (encryptObj != null && fileId != null && encryptObj instanceof PdfDictionary) {
			PdfDictionary encryptDict = (PdfDictionary) encryptObj;
			encryptDict.setModified(false);
			decrypter = new PdfEncryption(encryptDict, passwordPrompt, fileId.getBytes());
		}
	}

	/**
	 * Reads fieldLength bytes from dataPos as a big-endian unsigned number: bytes 0x01 0x2C with
	 * length 2 give 256 + 44 = 300, and a length of 0 gives 0.
	 */
	private int readFieldValue(byte[] data, int dataPos, int fieldLength) {
		int value = 0;
		for (int k = 0; k < fieldLength; ++k)
			value = (value << 8) + (data[k + dataPos] & 0xff);
		return value;
	}

	/**
	 * Keys already in current win, and keys found only in restored are copied in and reparented to
	 * current, so an older trailer only fills gaps in the newer one. With no current trailer,
	 * restored is used as is.
	 */
	private PdfDictionary mergeDictionaries(PdfDictionary current, PdfDictionary restored) {
		if (current != null) {
			Enumeration keys = restored.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				if (current.get(key) == null) {
					PdfValue obj = restored.getRaw(key);
					if (obj instanceof PdfContainer)
						((PdfContainer) obj).setParent(current);
					current.put(key, obj);
				}
			}
		} else
			current = restored;
		return current;
	}

	/**
	 * Parses an xref stream reached from startxref, adds its offset and compressed entries to
	 * objectIndex, then follows Prev to the next older stream.
	 */
	private void readXRefStream(PdfStream xrefStream) throws PDFException {
		PdfArray fieldSizes = (PdfArray) xrefStream.getObject("W");
		int fieldWidth[] = new int[fieldSizes.size()];
		int recordSize = 0;
		for (int k = 0; k < fieldWidth.length; ++k) {
			fieldWidth[k] = fieldSizes.get(k).intValue();
			// Each width is checked against the running total so recordSize cannot overflow int.
			if (fieldWidth[k] < 0 || fieldWidth[k] > Integer.MAX_VALUE - recordSize)
				throw new PDFException("Invalid field width in cross-reference stream: " + fieldWidth[k]);
			recordSize += fieldWidth[k];
		}
		// Three fields are needed: the type, then two values whose meaning depends on it.
		if (fieldWidth.length < 3 || recordSize <= 0)
			throw new PDFException("Invalid field widths in cross-reference stream.");

		PdfArray index = (PdfArray) xrefStream.getObject("Index");
		// Without Index the stream covers objects 0 to Size-1, so a default [0 Size] is built;
		// with neither key, no entries are read and Prev is not followed.
		if (index == null) {
			PdfValue size = xrefStream.getObject("Size");
			if (size != null && size instanceof PdfInteger) {
				index = new PdfArray();
				index.add(new PdfInteger(0));
				index.add(size);
			} else
				return;
		}

		byte[] data = xrefStream.getDecodedBytes();

		int dataPos = 0;
		// Index holds pairs of first object number and count, and the records for all pairs lie
		// back to back, so dataPos keeps running across pairs. For example, Index [0 3 10 2] with
		// widths [1 2 1] reads objects 0, 1, 2, 10 and 11 from 4-byte records at 0, 4, 8, 12 and
		// 16.
		for (int recordIndex = 0; recordIndex + 1 < index.size(); recordIndex += 2) {
			int startObj = index.get(recordIndex).intValue();
			int objCount = index.get(recordIndex + 1).intValue();

			// For example, startObj 10 with count 2 raises maxObjectNumber to at least 11.
			maxObjectNumber = Math.max(maxObjectNumber, startObj + objCount - 1);
			for (int objNo = 0; objNo < objCount; ++objNo) {
				// Ends the subsection when fewer than recordSize bytes remain, so no partial
				// record is read.
				if (dataPos > data.length - recordSize)
					break;
				int type = ENTRY_OFFSET;
				if (fieldWidth[0] != 0)
					type = readFieldValue(data, dataPos, fieldWidth[0]);
				int fieldPos = fieldWidth[0] + dataPos;
				if (type == ENTRY_OFFSET) {
					long offset = readFieldValue(data, fieldPos, fieldWidth[1]);
					int generation = readFieldValue(data, fieldPos + fieldWidth[1], fieldWidth[2]);

					PdfReference objectRef = new PdfReference(this, startObj, generation);
					// Streams are read newest first, so an entry already present is newer and is
					// kept.
					if (!objectIndex.containsKey(objectRef))
						objectIndex.put(objectRef, new OffsetEntry(offset));
				} else if (type == ENTRY_COMPRESSED) {
					PdfReference objectRef = new PdfReference(this, startObj, 0);
					if (!objectIndex.containsKey(objectRef)) {
						Integer number = new Integer(readFieldValue(data, fieldPos, fieldWidth[1]));
						if (objectStreams == null)
							objectStreams = new Hashtable();

						ObjectStream objStream = (ObjectStream) objectStreams.get(number);
						if (objStream == null) {
							objStream = new ObjectStream(number, this);
							objectStreams.put(number, objStream);
						}

						objectIndex.put(objectRef, new CompressedEntry(objStream, objectRef));
					}
				}
				++startObj;

				dataPos += recordSize;
			}
		}

		// The Prev offset must start an 'n g obj' header whose object is an xref stream, whose
		// reference is then recorded; anything else ends the chain silently.
		PdfValue prevObj = xrefStream.getObject("Prev");
		if (prevObj != null && prevObj instanceof PdfInteger && prevXRefOffsets.put(new Long(prevObj.intValue()), Boolean.TRUE) == null) {
			int newPos = prevObj.intValue();
			TokenSource tokenizer = new TokenSource(content, newPos);

			PdfValue objNoObj = ObjectParser.readToken(tokenizer);
			if (objNoObj instanceof PdfInteger) {
				int objNum = objNoObj.intValue();
				PdfValue genNumObj = ObjectParser.readToken(tokenizer);
				if (genNumObj instanceof PdfInteger) {
					int genNum = genNumObj.intValue();
					PdfValue objObj = ObjectParser.readToken(tokenizer);
					if (objObj.isKeyword("obj")) {
						PdfValue streamObj = ObjectParser.readObject(tokenizer, this);
						if (streamObj != null && streamObj instanceof PdfStream) {
							PdfValue typeObj = ((PdfDictionary) streamObj).getObject("Type");
							if (typeObj != null && typeObj.isName("xref")) {
								xrefStreamRefs.add(new PdfReference(this, objNum, genNum));
								readXRefStream((PdfStream) streamObj);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Imports a foreign dictionary in place by replacing each reference into another document with
	 * one in this document. translationTable is keyed by the old reference, so shared or cyclic
	 * targets are copied only once.
	 */
	private void copyDictionaryRefs(PdfDictionary dic, Hashtable translationTable) throws PDFException {
		Enumeration keys = dic.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			PdfValue obj = dic.getRaw(key);
			if (obj instanceof PdfReference) {
				PdfReference ref = (PdfReference) obj;
				if (ref.getDocument() != this) {
					PdfReference mapped = (PdfReference) translationTable.get(ref);
					if (mapped == null) {
						// A reference whose target cannot be resolved is dropped from the
						// dictionary.
						PdfValue wrapped = ref.getTarget();
						if (wrapped != null) {
							if (wrapped instanceof PdfDeferredObject)
								wrapped = ((PdfDeferredObject) wrapped).getWrapped();

							PdfReference newRef = createReference(wrapped);
							// The mapping is stored before recursing, so a cycle back to this
							// reference reuses newRef instead of copying again.
							translationTable.put(ref, newRef);

							dic.put(key, newRef);

							importObject(wrapped, translationTable);
						} else
							dic.remove(key);
					} else
						dic.put(key, mapped);
				}
			} else if (obj instanceof PdfContainer) {
				// Inline containers are unwrapped from their deferred form and stored back, then
				// walked for nested foreign references.
				if (obj instanceof PdfDeferredObject) {
					obj = ((PdfDeferredObject) obj).getWrapped();
					dic.put(key, obj);
				}
				importObject(obj, translationTable);
			}
		}
	}

	/**
	 * Performs the same import walk as copyDictionaryRefs, but for arrays: an unresolvable
	 * reference becomes PdfNull so the other elements keep their positions.
	 */
	private void copyArrayRefs(PdfArray array, Hashtable translationTable) throws PDFException {
		for (int pos = 0; pos < array.size(); ++pos) {
			PdfValue obj = array.getRaw(pos);
			if (obj instanceof PdfReference) {
				PdfReference ref = (PdfReference) obj;
				if (ref.getDocument() != this) {
					PdfReference mapped = (PdfReference) translationTable.get(ref);
					if (mapped == null) {
						PdfValue wrapped = ref.getTarget();
						if (wrapped != null) {
							if (wrapped instanceof PdfDeferredObject)
								wrapped = ((PdfDeferredObject) wrapped).getWrapped();

							PdfReference newRef = createReference(wrapped);
							translationTable.put(ref, newRef);

							array.set(pos, newRef);

							importObject(wrapped, translationTable);
						} else
							array.set(pos, new PdfNull());
					} else
						array.set(pos, mapped);
				}
			} else if (obj instanceof PdfContainer) {
				if (obj instanceof PdfDeferredObject) {
					obj = ((PdfDeferredObject) obj).getWrapped();
					array.set(pos, obj);
				}
				importObject(obj, translationTable);
			}
		}
	}

	/**
	 * Reads the dictionary after the 'trailer' keyword, merges it under any newer trailer, and
	 * follows Prev back to an older classic table. readXRefTable calls back into this method, so
	 * the chain is walked recursively until Prev is missing, repeated, or does not lead to an
	 * 'xref' keyword.
	 */
	private void readTrailerDictionary(ContentStreamBase tokenizer) throws PDFException {
		PdfValue temp = ObjectParser.readObject(tokenizer, this);
		if (temp instanceof PdfDictionary) {
			PdfDictionary trailerDic = (PdfDictionary) temp;
			trailer = mergeDictionaries(trailer, trailerDic);

			/*
			 * Check if there is an additional cross-reference section.
			 */
			PdfValue prevObj = trailerDic.get("Prev");
			if (prevObj != null && prevObj instanceof PdfInteger && prevXRefOffsets.put(new Long(prevObj.intValue()), Boolean.TRUE) == null) {

				tokenizer = new TokenSource(content, prevObj.intValue());
				PdfValue obj = ObjectParser.readToken(tokenizer);
				if (obj.isKeyword("xref")) {

					/*
					 * Recursively read the previous table.
					 */
					readXRefTable(tokenizer);
				}
			}
		} else
			throw new PDFException("Invalid token at cross-reference table: " + temp);
	}

	/**
	 * Turns a whole-file scan into a trailer. Without a scanned trailer, the object at scan.offset
	 * must be an xref stream, which then serves as the trailer. Otherwise the scanned trailer is
	 * used, and compressed entries are loaded when that trailer is itself an xref stream or points
	 * to one through XRefStm.
	 */
	private void applyScanResult(ScanResult scan) throws PDFException {
		if (scan.trailer == null) {
			boolean found = false;
			if (scan.offset != -1L) {
				PdfValue obj = ObjectParser.readIndirectObject(new TokenSource(content, scan.offset), this);
				if (obj != null && obj instanceof PdfStream) {
					PdfValue typeObj = ((PdfDictionary) obj).getObject("Type");
					if (typeObj != null && typeObj.isName("xref")) {
						found = true;

						trailer = (PdfStream) obj;
						loadXRefStream((PdfStream) obj);
						xrefType = 1;
						xrefOffset = scan.offset;
					}
				}
			}

			if (!found)
				throw new PDFException("Unable to find PDF trailer.");
		} else {
			trailer = scan.trailer;
			PdfValue typeObj = trailer.getObject("Type");
			if (typeObj != null && typeObj.isName("xref") && trailer instanceof PdfStream) {
				xrefType = 2;
				loadXRefStream((PdfStream) trailer);
			} else {
				PdfValue xrefStmObj = trailer.getObject("XRefStm");
				if (xrefStmObj != null && xrefStmObj instanceof PdfInteger) {
					try {
						PdfValue prevStream = ObjectParser.readIndirectObject(new TokenSource(content, xrefStmObj.intValue()), this);
						if (prevStream != null && prevStream instanceof PdfStream) {
							typeObj = ((PdfDictionary) prevStream).getObject("Type");
							if (typeObj != null && typeObj.isName("xref")) {
								xrefType = 2;
								loadXRefStream((PdfStream) prevStream);
								return;
							}
						}

						// An XRefStm that does not lead to an xref stream is dropped from the
						// trailer; a parse failure is only logged and leaves the key in place.
						trailer.remove("XRefStm");
					} catch (PDFException e) {
						AppLog.log(e);
					}
				}
			}
		}
	}

	/**
	 * Takes the digits at positions 5 and 7 after '%PDF-', skipping the dot, so '%PDF-1.7' gives 1
	 * and 7. The bound k + 7 keeps both reads inside the 256-byte buffer.
	 */
	private void readHeaderVersion() throws IOException, PDFException {
		byte[] header = new byte[256];
		content.read(0, header, 0, header.length);

		for (int k = 0; k + 7 < header.length; ++k) {
			if (header[k] == '%' && header[k + 1] == 'P' && header[k + 2] == 'D' && header[k + 3] == 'F' && header[k + 4] == '-') {
				majorVersion = (header[k + 5] & 0xff) - '0';
				minorVersion = (header[k + 7] & 0xff) - '0';
				break;
			}
		}
	}

	/**
	 * Called only while applying a scan. It adds just the compressed entries of a stream chain to
	 * objectIndex. A PDFException is logged and ends the walk, and the entries read so far are
	 * kept.
	 */
	private void loadXRefStream(PdfStream xrefStream) {
		try {
			PdfArray fieldSizes = (PdfArray) xrefStream.getObject("W");
			int fieldWidth[] = new int[fieldSizes.size()];
			int recordSize = 0;
			for (int k = 0; k < fieldWidth.length; ++k) {
				fieldWidth[k] = fieldSizes.get(k).intValue();
				if (fieldWidth[k] < 0 || fieldWidth[k] > Integer.MAX_VALUE - recordSize)
					throw new PDFException("Invalid field width in cross-reference stream: " + fieldWidth[k]);

				recordSize += fieldWidth[k];
			}
			if (fieldWidth.length < 2 || recordSize <= 0)
				throw new PDFException("Invalid field widths in cross-reference stream.");

			PdfArray index = (PdfArray) xrefStream.getObject("Index");
			if (index == null) {
				PdfValue size = xrefStream.getObject("Size");
				if (size != null && size instanceof PdfInteger) {
					index = new PdfArray();
					index.add(new PdfInteger(0));
					index.add(size);
				} else
					return;
			}

			byte[] data = xrefStream.getDecodedBytes();

			int dataPos = 0;
			for (int recordIndex = 0; recordIndex + 1 < index.size(); recordIndex += 2) {
				int objNo = index.get(recordIndex).intValue();
				int objCount = index.get(recordIndex + 1).intValue();

				for (int objIndex = 0; objIndex < objCount; ++objIndex) {
					if (dataPos > data.length - recordSize)
						break;
					int type = readFieldValue(data, dataPos, fieldWidth[0]);
					int fieldPos = fieldWidth[0] + dataPos;
					// add returns false for a number that a newer stream already listed, so only
					// an object's first listing counts, whatever its type.
					if (xrefStreamObjects.add(Integer.valueOf(objNo)) && type == ENTRY_COMPRESSED) {
						Integer number = new Integer(readFieldValue(data, fieldPos, fieldWidth[1]));
						fieldPos += fieldWidth[1];
						if (objectStreams == null)
							objectStreams = new Hashtable();

						ObjectStream objStream = (ObjectStream) objectStreams.get(number);
						if (objStream == null) {
							objStream = new ObjectStream(number, this);
							objectStreams.put(number, objStream);
						}

						PdfReference streamRef = new PdfReference(this, number.intValue(), 0);
						// A compressed entry is added only when the object stream that holds it is
						// itself indexed.
						if (objectIndex.containsKey(streamRef)) {
							PdfReference objectRef = new PdfReference(this, objNo, 0);
							objectIndex.put(objectRef, new CompressedEntry(objStream, objectRef));
						}

						maxObjectNumber = objNo > maxObjectNumber ? objNo : maxObjectNumber;
					}
					++objNo;

					dataPos += recordSize;
				}
			}

			PdfValue prevObj = xrefStream.getObject("Prev");
			// Here Prev is read as a complete indirect object, and the same offset guard as in
			// readXRefStream ends loops.
			if (prevObj != null && prevObj instanceof PdfInteger && prevXRefOffsets.put(new Long(prevObj.intValue()), Boolean.TRUE) == null) {
				int newPos = prevObj.intValue();
				PdfValue prevStream = ObjectParser.readIndirectObject(new TokenSource(content, newPos), this);
				if (prevStream != null && prevStream instanceof PdfStream) {
					PdfValue typeObj = ((PdfDictionary) prevStream).getObject("Type");
					if (typeObj != null && typeObj.isName("xref"))
						loadXRefStream((PdfStream) prevStream);
				}
			}
		} catch (PDFException e) {
			AppLog.log(e);
		}
	}

	/**
	 * Copies foreign references like copyDictionaryRefs, but translationTable is keyed by the
	 * target object and deferred wrappers are not unwrapped. Unresolvable references are removed.
	 */
	private void importDictionary(PdfDictionary dictionary, Hashtable translationTable) throws PDFException {
		Enumeration keys = dictionary.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			PdfValue obj = dictionary.getRaw(key);
			if (obj instanceof PdfReference) {
				PdfReference ref = (PdfReference) obj;
				if (ref.getDocument() != this) {
					PdfValue wrapped = ref.getTarget();
					if (wrapped != null) {
						PdfReference mapped = (PdfReference) translationTable.get(wrapped);
						if (mapped == null) {
							mapped = createReference(wrapped);
							// Stored before recursing, so cycles through this target end.
							translationTable.put(wrapped, mapped);
							
							copyReferences(wrapped, translationTable);
						}

						dictionary.put(key, mapped);
					} else
						dictionary.remove(key);
				}
			} else if (obj instanceof PdfContainer) {
				copyReferences(obj, translationTable);
			}
		}
	}

	/**
	 * Array form of importDictionary; unresolvable references become PdfNull to keep element
	 * positions.
	 */
	private void importArray(PdfArray array, Hashtable translationTable) throws PDFException {
		for (int pos = 0; pos < array.size(); ++pos) {
			PdfValue obj = array.getRaw(pos);
			if (obj instanceof PdfReference) {
				PdfReference ref = (PdfReference) obj;
				if (ref.getDocument() != this) {
					PdfValue wrapped = ref.getTarget();
					if (wrapped != null) {
						PdfReference mapped = (PdfReference) translationTable.get(wrapped);
						if (mapped == null) {
							mapped = createReference(wrapped);
							translationTable.put(wrapped, mapped);

							copyReferences(wrapped, translationTable);
						}

						array.set(pos, mapped);
					} else
						array.set(pos, new PdfNull());
				}
			} else if (obj instanceof PdfContainer) {
				copyReferences(obj, translationTable);
			}
		}
	}
	
	/**
	 * Dispatches to the reference-keyed walk; other values hold no references and are left alone.
	 */
	private void importObject(PdfValue object, Hashtable translationTable) throws PDFException {
		if (object instanceof PdfDictionary)
			copyDictionaryRefs((PdfDictionary) object, translationTable);
		else if (object instanceof PdfArray)
			copyArrayRefs((PdfArray) object, translationTable);
	}

	/**
	 * Reads the subsections of a classic table, each a 'first count' header followed by count
	 * entries of 'offset generation keyword'. Only 'n' entries with a positive offset and an
	 * object number other than 0 are indexed. The loop ends at the first non-integer token, which
	 * must be 'trailer'.
	 */
	private void readXRefTable(ContentStreamBase tokenizer) throws PDFException {
		PdfValue temp;
		for (;;) {
			temp = ObjectParser.readToken(tokenizer);
			if (temp instanceof PdfInteger) {
				int objNo = temp.intValue();

				PdfValue objCount = ObjectParser.readToken(tokenizer);
				if (objCount instanceof PdfInteger) {
					// For example, header '5 3' covers objects 5 to 7, so maxObjectNumber becomes
					// at least 7.
					maxObjectNumber = Math.max(maxObjectNumber, objCount.intValue() - 1 + objNo);
					for (int k = 0; k < objCount.intValue(); ++k) {
						PdfValue offset = ObjectParser.readToken(tokenizer);

						PdfValue genNum = ObjectParser.readToken(tokenizer);

						PdfValue type = ObjectParser.readToken(tokenizer);

						// Offset and generation must be integers; anything else fails the whole
						// table, and loadCrossReferences answers that failure with a rebuild.
						if (offset instanceof PdfInteger && genNum instanceof PdfInteger) {
							if (type.isKeyword("n") && objNo + k != 0) {
								if (offset.intValue() > 0) {
									PdfReference ref = new PdfReference(this, objNo + k, genNum.intValue());
									// Newer tables are read first, so an existing entry is kept.
									if (!objectIndex.containsKey(ref))
										objectIndex.put(new PdfReference(this, objNo + k, genNum.intValue()), new OffsetEntry(offset.intValue()));
								}
							}
						} else
							throw new PDFException("Invalid token at cross-reference table: " + offset + " and " + genNum);
					}
				}
			} else
				break;
		}

		if (temp.isKeyword("trailer")) {
			readTrailerDictionary(tokenizer);
		} else {
			throw new PDFException("Invalid token at cross-reference table: " + temp);
		}
	}

	/**
	 * Sets format 1 on both ID strings when at least two are present; a PDFException while reading
	 * the ID is ignored.
	 */
	private void readFileId() {
		try {
			PdfValue fileId = trailer.getObject("ID");
			if (fileId != null && fileId instanceof PdfArray) {
				PdfArray idArray = (PdfArray) fileId;
				if (idArray.size() >= 2) {
					PdfValue first = idArray.get(0);
					if (first != null && first instanceof PdfString)
						((PdfString) first).setFormat(1);

					PdfValue second = idArray.get(1);
					if (second != null && second instanceof PdfString)
						((PdfString) second).setFormat(1);
				}

				if (idArray.size() > 0 && idArray.get(0) != null) {
					boolean isString = idArray.get(0) instanceof PdfString;
				}
			}
		} catch (PDFException e) {
		}
	}

	/**
	 * Replaces the index with the result of scanning the file from offset 0. Prev offsets are
	 * forgotten first so that applyScanResult can follow chains an earlier failed read already
	 * marked.
	 */
	private void rebuildIndex() throws PDFException {
		prevXRefOffsets.clear();
		try {
			ScanResult scan = new XRefScanner().scan(this, new TokenSource(content, 0));
			objectIndex = scan.objectIndex;
			maxObjectNumber = scan.maxObjectNumber;

			xrefOffset = scan.xrefOffset;
			applyScanResult(scan);
		} catch (IOException e) {
			throw new PDFException("Error indexing document: " + e.getMessage());
		}
	}

	/**
	 * Loads every reference stored directly in the trailer through its index entry, so a broken
	 * table shows up here and leads loadCrossReferences to rebuild. In the constructor this runs
	 * before the decrypter is set, and it uses the load form that takes no decrypter.
	 */
	private void loadAllObjects() throws PDFException {
		if (trailer != null) {
			Enumeration elements = trailer.elements();
			while (elements.hasMoreElements()) {
				PdfValue obj = (PdfValue) elements.nextElement();
				if (obj instanceof PdfReference) {
					XRefEntry entry = (XRefEntry) objectIndex.get(obj);
					if (entry == null)
						throw new PDFException("Missing object: " + obj);

					entry.load(this, (PdfReference) obj);
				}
			}

			// All referenced trailer objects are loaded; drop XRefStm from the trailer
			trailer.remove("XRefStm");			
		} else {
			throw new PDFException("Missing PDF Trailer");
		}
	}

	/**
	 * Returns the file offset of the last 'startxref' within the final 2048 bytes, or within the
	 * whole file if that is shorter, or -1 if there is none.
	 */
	private long findStartXRef() throws IOException, PDFException {
		// READ THE END OF THE DOCUMENT
		int BUFFER_SIZE = 2048;
		long pos = 0;
		byte[] keyword = "startxref".getBytes();
		int keywordPos = keyword.length - 1;
		long end = content.length() - BUFFER_SIZE;
		byte[] data;
		if (end < 0) {
			data = new byte[(int) content.length()];
		} else {
			pos = end;
			data = new byte[BUFFER_SIZE];
		}
		content.read(pos, data, 0, data.length);

		// Matches the keyword backwards from its last byte, with keywordPos counting down as bytes
		// match. On a mismatch, a byte equal to 'f' already matches the keyword's last byte, so
		// matching resumes at the byte before it.
		int curPos = data.length - 1;
		byte curByte = data[curPos];
		while (true) {
			if (curByte == keyword[keywordPos]) {
				--keywordPos;
				// When the leading 's' matches, curPos is the keyword's start within data, and
				// adding pos turns it into a file offset.
				if (keywordPos < 0)
					return curPos + pos;
			} else if (curByte == keyword[keyword.length - 1])
				keywordPos = keyword.length - 2;
			else
				keywordPos = keyword.length - 1;

			if (--curPos < 0)
				break;

			curByte = data[curPos];
		}

		return -1;
	}

	/**
	 * Tries the startxref pointer first. An 'xref' keyword there starts a classic table whose
	 * trailer objects are then loaded, and any failure triggers a rebuild. An 'n g obj' header
	 * that starts an xref stream makes that stream the trailer, and anything else falls back to
	 * rebuildIndex.
	 */
	protected void loadCrossReferences() throws IOException, PDFException {
		long xrefPos = findStartXRef();
		if (xrefPos == -1)
			rebuildIndex();
		else {
			// READ THE STARTXREF POINTER
			long startxrefPos = xrefPos + "startxref".length();
			// The offset follows the keyword, so tokenizing starts just past its nine bytes.
			PdfValue obj = ObjectParser.readToken(new TokenSource(content, startxrefPos));
			if (obj instanceof PdfInteger) {
				xrefOffset = obj.intValue();
				TokenSource tokenizer = new TokenSource(content, xrefOffset);
				PdfValue temp = ObjectParser.readToken(tokenizer);
				if (temp.isKeyword("xref")) {
					try {
						readXRefTable(tokenizer);
						loadAllObjects();
					} catch (Throwable t) {
						AppLog.log(t);
						rebuildIndex();
						return;
					}
				} else if (temp instanceof PdfInteger) {
					int objNo = temp.intValue();
					temp = ObjectParser.readToken(tokenizer);
					if (temp instanceof PdfInteger) {
						int genNo = temp.intValue();
						temp = ObjectParser.readToken(tokenizer);
						if (temp.isKeyword("obj")) {
							PdfValue streamObj = ObjectParser.readObject(tokenizer, this);
							if (streamObj != null && streamObj instanceof PdfStream) {
								PdfValue typeObj = ((PdfDictionary) streamObj).getObject("Type");
								if (typeObj != null && typeObj.isName("xref")) {
									// Starts from the stream's own number; readXRefStream only
									// raises it.
									maxObjectNumber = objNo;
									// This is the start of a linked list of XRef streams.
									trailer = (PdfStream) streamObj;

									// Remember the object numbers of the XRef streams.
									xrefStreamRefs = new Vector();
									xrefStreamRefs.add(new PdfReference(this, objNo, genNo));

									readXRefStream((PdfStream) streamObj);
									xrefType = 1;
									return;
								}
							}
						}
					}
				}

				// Reached when the pointer leads to neither a table nor an xref stream.
				if (trailer == null)
					rebuildIndex();

				if (trailer == null)
					throw new PDFException("Unable to find PDF trailer.");
			} else
				throw new PDFException("Invalid XRef position");
		}
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Returns the first string of the trailer's ID array, or null when the ID is missing,
	 * malformed or unreadable.
	 */
	public PdfString getFileId() {
		try {
			PdfValue fileId = trailer.getObject("ID");
			if (fileId != null && fileId instanceof PdfArray) {
				PdfArray idArray = (PdfArray) fileId;
				if (idArray.size() > 0 && idArray.get(0) != null) {
					if (idArray.get(0) instanceof PdfString)
						return (PdfString) idArray.get(0);
				}
			}
		} catch (PDFException e) {
		}

		return null;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public PdfContainer getCatalog() {
		return null;
	}

	public PdfEncryption getDecrypter() {
		return decrypter;
	}

	/**
	 * Imports one foreign value: it gets a new number, the old reference (when given) maps to it,
	 * and its nested foreign references are rewritten through the reference-keyed walk.
	 */
	public PdfReference importReference(PdfReference oldRef, PdfValue wrapped, Hashtable translationTable) throws PDFException {
		if (wrapped instanceof PdfDeferredObject)
			wrapped = ((PdfDeferredObject) wrapped).getWrapped();

		PdfReference newRef = createReference(wrapped);

		if (oldRef != null)
			translationTable.put(oldRef, newRef);

		if (wrapped instanceof PdfContainer)
			importObject(wrapped, translationTable);

		return newRef;
	}

	/**
	 * Registers obj under a new number and rewrites its foreign references, with obj already
	 * mapped to the new reference so that references back to it reuse that number.
	 */
	public PdfReference createImportedReference(PdfValue obj) throws PDFException {
		PdfReference ref = createReference(obj);

		Hashtable translationTable = new Hashtable();
		translationTable.put(obj, ref);

		if (obj instanceof PdfContainer)
			copyReferences(obj, translationTable);

		return ref;
	}

	/**
	 * Returns null for a reference missing from the index; otherwise the entry loads the object,
	 * passing the decrypter when one was set up.
	 */
	public PdfValue resolveObject(PdfReference ref) throws PDFException {
		XRefEntry entry = (XRefEntry) objectIndex.get(ref);
		return entry != null ? entry.load(this, decrypter, ref) : null;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public void onCatalogLoaded(PdfContainer oldCatalog) {
	}

	/**
	 * Replaces any existing entry for ref with the in-memory value and marks the document
	 * modified.
	 */
	public void addObject(PdfReference ref, PdfValue obj) {
		objectChanged(ref);
		objectIndex.put(ref, new ValueEntry(obj));
	}

	/**
	 * The object under ref was added or changed: the document is modified.
	 */
	public void objectChanged(PdfReference ref) {
		modified = true;
		changedObjects.add(ref);
	}

	/**
	 * The objects added or changed since the document was read, which an incremental update writes.
	 */
	public Set<PdfReference> getChangedObjects() {
		// Iterating a synchronized set requires holding its lock, so the copy is made inside the
		// block and callers get a snapshot.
		synchronized (changedObjects) {
			return new HashSet<PdfReference>(changedObjects);
		}
	}

	public void copyReferences(PdfValue obj, Hashtable translationTable) throws PDFException {
		if (obj instanceof PdfDictionary)
			importDictionary((PdfDictionary) obj, translationTable);
		else if (obj instanceof PdfArray)
			importArray((PdfArray) obj, translationTable);
	}

	public void setModified(boolean newValue) {
		modified = newValue;
	}

	/**
	 * Allocates the next object number with generation 0, so with maxObjectNumber 41 the new
	 * reference is 42 0. The reference is recorded as changed and becomes the parent of a
	 * container value.
	 */
	public PdfReference createReference(PdfValue obj) {
		++maxObjectNumber;
		PdfReference ref = new PdfReference(this, maxObjectNumber, 0);
		objectIndex.put(ref, new ValueEntry(obj));
		changedObjects.add(ref);
		if (obj instanceof PdfContainer)
			((PdfContainer) obj).setParent(ref);

		return ref;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
		
	}

	public PDFContent getContent() {
		return content;
	}

	/**
	 * For a cross-reference stream document this is the stream dictionary.
	 */
	public PdfDictionary getTrailer() {
		return trailer;
	}

}
