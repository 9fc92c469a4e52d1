package com.solvalio.android.pdfViewer.fonts.type1;

import com.solvalio.android.pdfViewer.fonts.encoding.GlyphList;
import com.solvalio.android.pdfViewer.fonts.encoding.GlyphNameMapper;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cmap table representation.
 */
public class CmapTable {
	private static final int TABLE_EMPTY = 0;
	private static final int ENCODING_NONE = 0;
	private static final int FORMAT_ONE = 1;
	private static final int FORMAT_THREE = 3;
	private static final int VERSION_ONE = 1;

	/**
	 * Map character names to their Unicode code points.
	 */
	private Hashtable nameToCode;
	/**
	 * Whether one of the preferred subtables was found in the file.
	 */
	private boolean subtableFound = true;
	/**
	 * Used for lazy-loading the subtables.
	 */
	private boolean initialized = false;
	/**
	 * Offset for this table from the beginning of the reader data
	 */
	private int offset;
	/**
	 * Reference to the reader used for reading this table
	 */
	private DataReader reader;
	/**
	 * Cmap subtable.
	 */
	private CmapSubtable subtable;

	/**
	 * Creates a table read lazily from the reader at the given offset.
	 * 
	 * @param offset
	 *            offset of the cmap table
	 * @param reader
	 *            reader holding the font data
	 */
	public CmapTable(int offset, DataReader reader) {
		this.offset = offset;
		this.reader = reader;
	}

	/**
	 * Creates a table with the given subtable already selected.
	 * 
	 * @param subtable
	 */
	private CmapTable(CmapSubtable subtable) {
		this.subtable = subtable;
		initialized = true;
	}

	// Reads a 32-bit value from the buffer as a signed int.
	private int readInt(byte[] buf, int index) {
		// Returns the same bits as casting the unsigned value to int, so offsets of 0x80000000 and
		// above come out negative (0x80000000 gives -2147483648), and the callers' > 0 checks skip
		// them.
		long l = BigEndianReader.getUInt32(buf, index);
		l ^= 0xffffffff80000000L;
		l -= -2147483648L;
		return (int) l;
	}

	/**
	 * Creates a cmap table whose subtable maps the glyph names of the post
	 * table found at the given offset.
	 * 
	 * @param r
	 * @param offset
	 * @throws IOException
	 */
	public static CmapTable load(DataReader r, int offset) throws IOException {
		return new CmapTable(new HashCmap(r, offset));
	}

	/**
	 * Creates the subtable of the format found at the given subtable offset.
	 */
	private CmapSubtable createSubtable(int platformID, int encodingID, int offsetToSubtable, DataReader r) {

		CmapSubtable cs = null;
		byte[] subtableHdr = new byte[6 + 8];
		// go to the subtable header
		r.readAt(subtableHdr, offset + offsetToSubtable);

		// Every subtable starts with a 16-bit format and a 16-bit length.
		int formatType = BigEndianReader.getUInt16(subtableHdr, 0);
		int length = BigEndianReader.getUInt16(subtableHdr, 2);

		// Only formats 0, 4 and 6 are read; any other format yields null.
		switch (formatType) {
		case 0:
			cs = new SingleByteCmap(platformID, encodingID, r, offset, offsetToSubtable);
			break;
		case 4:
			cs = new Format4Cmap(platformID, encodingID, r, offset, offsetToSubtable, length);
			break;
		case 6:
			cs = new Format6Cmap(platformID, encodingID, r, offset, offsetToSubtable, length);
			break;
		}

		return cs;
	}

	/**
	 * Encoding records are 8 bytes each: platform ID, encoding ID, 32-bit offset. The first record
	 * matching both IDs with a positive offset decides the result, even when its format is
	 * unsupported and null comes back.
	 */
	private CmapSubtable findSubtable(int platformID, int encodingID, int tableCount, byte[] table, DataReader r) {
		CmapSubtable cs = null;
		for (int i = 0; i < tableCount; i++) {
			if ((platformID == BigEndianReader.getUInt16(table, i * 8))) {
				if (encodingID == BigEndianReader.getUInt16(table, i * 8 + 2)) {
					int offsetToSubtable = readInt(table, i * 8 + 4);
					if (offsetToSubtable > 0) {
						cs = createSubtable(platformID, encodingID, offsetToSubtable, r);
						break;
					}
				}
			}
		}
		return cs;
	}

	/**
	 * Reads a Pascal string: one length byte, then that many bytes decoded with the platform
	 * default charset. A length of zero or less gives the empty string and reads nothing more.
	 */
	private static String readName(DataReader in) throws IOException {
		String v;
		int l = in.readByte();
		if (l <= 0)
			v = ""; //$NON-NLS-1$
		else {
			byte[] b = new byte[l];
			in.readFully(b);
			v = new String(b);
		}
		return v;
	}

	public static CmapTable createIdentity() {
		return new CmapTable(new IdentityCmap());
	}

	/**
	 * Only a post table of version 2.0 fills nameToCode. For offset 0, version 1.0, 2.5, 3.0 or
	 * any other version it stays null, so getCharCode parses again on every call.
	 */
	private void parseCmap(int offset) throws IOException {
		if (offset != 0) {
			// Lazy-initialization is performed on the first usage of this
			// cmap.
			if (!initialized)
				selectSubtable(reader);

			final int version = 0;
			final int post_version = 2;
			final int fontMajorVersion = version + 1;
			final int fontMinorVersion = version + 2;
			final int postNamesOffset = version + 28;
			byte[] headerData = new byte[4];
			// The version is 16.16 fixed point: byte 1 is the low byte of the major part and byte
			// 2 the high byte of the minor part, so 1.0 reads as 1/0 and 2.5 (0x00025000) as
			// 2/0x50.
			reader.readAt(headerData, offset);
			// The 4 version bytes plus these 28 make 32, the post header size, after which version
			// 2.0 stores its glyph count; this assumes the position is just past the version
			// bytes.
			reader.seek(reader.getPosition() + postNamesOffset);
			// version 1 means we use the fixed "Macintosh standard" names
			// that are already coded into GlyphNames.
			if (headerData[fontMajorVersion] == VERSION_ONE && headerData[fontMinorVersion] == TABLE_EMPTY) {
				// Nothing to map
			}
			// version 2 lets us map names to our own glyph numbers
			else if (headerData[fontMajorVersion] == post_version && headerData[fontMinorVersion] == TABLE_EMPTY) {

				final int tableEntry_size = 2;

				nameToCode = new Hashtable();
				// Unsigned 16-bit count, 0 to 65535; each glyph then has a 2-byte name index.
				int numberOfGlyphs = 0xffff & reader.readShort();
				byte tmp[] = new byte[numberOfGlyphs * tableEntry_size];
				reader.readFully(tmp);

				// Indexed by glyph ID; indices 0 to 257 pick standard names, larger ones take the
				// next string in file order.
				Vector customNs = new Vector(numberOfGlyphs);
				for (int i = 0; i < numberOfGlyphs; i++) {
					int ngi = BigEndianReader.getUInt16(tmp, i * tableEntry_size);
					String customName;
					if (ngi <= 257) {
						// a "Macintosh standard" name
						customName = GlyphNames.STANDARD_NAMES[ngi];
					} else {
						// a Pascal-style string with leading length byte.
						customName = readName(reader);

					}
					customNs.add(customName);
				}
				// selectSubtable always leaves subtable non-null, so fillMap can run here.
				subtable.fillMap(nameToCode, customNs);
			} else if (headerData[1] == 2 && headerData[2] == 80 /* 0x0050 */) {
			} else if (headerData[1] == 3) {
			}
		}
	}

	private void selectSubtable(DataReader r) throws IOException {
		// Set first so selection runs at most once per table.
		initialized = true;
		if (offset == 0) {
			subtable = new IdentityCmap();
			subtableFound = false;
		} else {
			byte[] header = new byte[10];

			r.readAt(header, offset);

			// Bytes 0-1 hold the cmap version and bytes 2-3 the record count; the records start at
			// byte 4.
			short tableCount = BigEndianReader.getInt16(header, 2);

			// Read all subtable headers (record data)

			byte[] table = new byte[tableCount * 8];
			r.readAt(table, offset + 4);

			// We prefer the Microsoft table as having Unicode
			subtable = findSubtable(3, 1, tableCount, table, r);

			// If not, fall back to the (1,0) and then the (3,0) subtable
			if (subtable == null) {
				subtable = findSubtable(1, 0, tableCount, table, r);
				if (subtable == null) {
					subtable = findSubtable(3, 0, tableCount, table, r);
					// subtableFound stays true only when one of the three preferred pairs matched;
					// the first-record and identity fallbacks below leave it false.
					subtableFound = (subtable != null);
				}
			}
			// If all other tables failed, we will take the first
			if (subtable == null) {
				int platformID = BigEndianReader.getUInt16(table, 0);
				int encodingID = BigEndianReader.getUInt16(table, 2);
				int offsetToSubtable = readInt(table, 4);

				if (offsetToSubtable > 0) {
					subtable = createSubtable(platformID, encodingID, offsetToSubtable, r);
				}
			}

			// With no usable subtable, codes pass through unchanged.
			if (subtable == null) {
				subtable = new IdentityCmap();
				subtableFound = false;
			}
		}
	}

	/**
	 * Maps a code in the font program to a glyph.
	 * 
	 * @param code
	 *            Unicode character code
	 * @return glyph index
	 */
	public int getGlyph(int code) throws IOException {

		// Lazy-initialization is performed on the first usage of this
		// cmap.
		if (!initialized)
			selectSubtable(reader);

		int glyph = subtable.lookup(code);
		// Falls back from U+03BC GREEK SMALL LETTER MU to U+00B5 MICRO SIGN when the font has no
		// glyph for the former.
		if (glyph == 0 && code == 0x03bc) {
			glyph = subtable.lookup(0xb5);
		}
		return glyph;
	}

	/**
	 * Reverses the cmap to find the Unicode code that maps to this character
	 * name. This is used when the font itself maps encoding slots to character
	 * names.
	 * 
	 * @param name
	 * @param offset
	 * @return int character code or -1 if none found
	 */
	public int getCharCode(String name, int offset) throws IOException {
		// offset is the post table's offset here, not this cmap's.
		if (nameToCode == null) {
			parseCmap(offset);
		}
		if (nameToCode == null) {
			// parseCmap may leave the map unset
			return -1;
		}

		Character c = (Character) nameToCode.get(name);
		return (c != null) ? c.charValue() : -1;
	}
	
	public boolean hasSubtable() throws IOException {
		if (!initialized)
			selectSubtable(reader);
		
		return subtableFound;
	}

	/**
	 * Maps every code to itself and contributes no names, so getCharCode finds nothing through it.
	 */
	private static class IdentityCmap extends CmapSubtable {

		public IdentityCmap() {
			super(-1, -1);
		}

		@Override
		public int lookup(int unicode) {
			return unicode;
		}

		@Override
		public void fillMap(Hashtable nameToCode, Vector customNs) {
		}
	}

	/**
	 * Per specification, glyph ID corresponds to position in the data.
	 *
	 */
	private static class SingleByteCmap extends CmapSubtable {
		/**
		 * Format 0: 256 one-byte glyph IDs right after the 6-byte format, length and language
		 * header.
		 */
		private byte[] table = new byte[256];

		public SingleByteCmap(int platform, int encoding, DataReader r, int offset, int subtableOffset) {
			super(platform, encoding);
			r.readAt(table, offset + subtableOffset + 6);
		}

		@Override
		public int lookup(int unicode) throws IOException {
			// The (1,0) subtable first translates the code through GlyphNameMapper; -1 means keep
			// the code.
			if (getPlatformId() == 1 && getEncodingId() == 0) {
				char lookup = (char)unicode;
				int newLookup = GlyphNameMapper.getInstance().map(lookup);
				if(newLookup != -1) { // There was a translation
					unicode = newLookup;
				}
			}
			
			// Codes 256 and above have no entry and map to glyph 0.
			if (unicode < table.length)
				return table[unicode] & 0xff;
			else
				return 0;
		}

		@Override
		public void fillMap(Hashtable nameToCode, Vector customNs) {
			// When two codes share a glyph name, the later code overwrites the earlier one.
			for (int i = 0; i < table.length; i++) {
				if ((table[i] & 0xff) < customNs.size())
					nameToCode.put(customNs.get(table[i] & 0xff), new Character((char) i));
			}
		}
	}

	/**
	 * Segment mapping to delta values (format 4).
	 */
	private static class Format4Cmap extends CmapSubtable {
		private boolean highBytePrefix = false;
		private byte[] subtableData;
		private int segments;
		private int endCountOffset;
		private int startCountOffset;
		private int idDeltaOffset;
		private int idRangeOffset;

		public Format4Cmap(int platform, int encoding, DataReader r, int offset, int subtableOffset, int length) {
			super(platform, encoding);
			// go to the subtable header
			subtableData = new byte[length];
			r.readAt(subtableData, offset + subtableOffset);
			// Byte 6 holds segCountX2, twice the segment count. For segCountX2 = 8, endCount
			// starts at 14, startCount at 24 (after the 2-byte pad), idDelta at 32 and
			// idRangeOffset at 40.
			int segments_pre2 = BigEndianReader.getUInt16(subtableData, 6);
			segments = segments_pre2 >> 1;
			endCountOffset = 6 + 8;
			// the start counts follow the end counts and a 2-byte pad
			startCountOffset = endCountOffset + segments_pre2 + 2;
			idDeltaOffset = startCountOffset + segments_pre2;
			idRangeOffset = idDeltaOffset + segments_pre2;
			// Check high-byte min for three table
			/*
			 * It is important to note that a semantically correct "30" table would specify 0xf000 for the high-byte value that
			 * is mapped. That is why I check to see if the startCode of the array is larger than 0xf000 and if so enforce all
			 * keys to move to 0xf000 range for access.
			 */
			if (encoding == ENCODING_NONE) {
				int startCode = BigEndianReader.getUInt16(subtableData, startCountOffset);
				if (startCode >= 0xf000) {
					// Codes are then ORed with 0xF000 before lookup, so 0x41 becomes 0xF041.
					highBytePrefix = true;
				}
			}
		}

		@Override
		public int lookup(int unicode) throws IOException {
			// use HighByte as base first
			if (highBytePrefix)
				unicode = 0xf000 | unicode;
			// Segments are scanned in file order and the first one containing the code wins; if
			// none does, the result is glyph 0.
			for (int segOff = 0; segOff < segments * 2; segOff += 2) {
				if (BigEndianReader.getUInt16(subtableData, startCountOffset + segOff) <= unicode
						&& BigEndianReader.getUInt16(subtableData, endCountOffset + segOff) >= unicode) {
					if (BigEndianReader.getUInt16(subtableData, idRangeOffset + segOff) == 0) {
						// Addition binds before the mask, so the delta works modulo 65536: idDelta
						// 0xFFE3 acts as -29, and code 0x41 gives glyph 36.
						return BigEndianReader.getUInt16(subtableData, idDeltaOffset + segOff) + unicode & 0x0000ffff;
					} else {
						// The glyph ID sits at this segment's idRangeOffset entry, plus that
						// entry's value, plus twice the code's distance from startCode, all as
						// byte positions in subtableData.
						int doff = (unicode & 0x0000ffff) - BigEndianReader.getUInt16(subtableData, startCountOffset + segOff) & 0x0000ffff;
						int goff = (idRangeOffset + segOff) + BigEndianReader.getUInt16(subtableData, idRangeOffset + segOff) & 0x0000ffff;

						int gi = BigEndianReader.getUInt16(subtableData, goff + (doff << 1));
						// A 0 from the glyph array means a missing glyph and skips the delta;
						// otherwise the char cast applies the delta modulo 65536.
						if (gi != 0)
							return (char) (gi + BigEndianReader.getUInt16(subtableData, segOff + idDeltaOffset));
						return 0;
					}
				}
			}
			return 0;
		}

		@Override
		public void fillMap(Hashtable nameToCode, Vector customNs) {
			// The last segment is skipped; format 4 requires it to be the closing segment ending
			// at 0xFFFF.
			for (int segOff = 0; segOff < (segments - 1) * 2; segOff += 2) {
				int startCount = BigEndianReader.getUInt16(subtableData, startCountOffset + segOff);
				int endCount = BigEndianReader.getUInt16(subtableData, endCountOffset + segOff);
				for (int unicode = startCount; unicode <= endCount; ++unicode) {
					int glyphIndex = 0;
					if (BigEndianReader.getUInt16(subtableData, idRangeOffset + segOff) == 0) {
						glyphIndex = BigEndianReader.getUInt16(subtableData, idDeltaOffset + segOff) + unicode & 0x0000ffff;
					} else {
						int doff = (unicode & 0x0000ffff) - BigEndianReader.getUInt16(subtableData, startCountOffset + segOff) & 0x0000ffff;
						int goff = (idRangeOffset + segOff) + BigEndianReader.getUInt16(subtableData, idRangeOffset + segOff) & 0x0000ffff;

						int gi = BigEndianReader.getUInt16(subtableData, goff + (doff << 1));
						if (gi != 0)
							glyphIndex = (gi + BigEndianReader.getUInt16(subtableData, idDeltaOffset + segOff));
					}
					// Glyphs beyond the name list or without a name are left out, and later codes
					// overwrite earlier ones for the same name.
					if (glyphIndex < customNs.size()) {
						if (customNs.get(glyphIndex) != null) {
							nameToCode.put(customNs.get(glyphIndex), new Character((char) unicode));
						}
					}
				}
			}
		}
	}

	private static class Format6Cmap extends CmapSubtable {
		private int highMask = 0;
		private boolean highBytePrefix = false;
		private byte[] glyphData;
		private int firstCode;
		private int count;

		public Format6Cmap(int platform, int encoding, DataReader r, int offset, int subtableOffset, int length) {
			super(platform, encoding);
			// go to the subtable header
			glyphData = new byte[length];
			r.readAt(glyphData, offset + subtableOffset);
			// firstCode is at byte 6, entryCount at byte 8, and two-byte glyph IDs follow from
			// byte 10.
			firstCode = BigEndianReader.getUInt16(glyphData, 6);
			count = BigEndianReader.getUInt16(glyphData, 8);
			if (firstCode >= 0xF000) {
				highBytePrefix = true;
				// The high byte of firstCode is ORed into every code: firstCode 0xF020 gives mask
				// 0xF000, so 0x41 is looked up as 0xF041.
				highMask = firstCode & 0x0000FF00;
			}
		}

		@Override
		public int lookup(int unicode) throws IOException {
			if (getPlatformId() == 1 && getEncodingId() == 0) {
				char lookup = (char)unicode;
				int newLookup = GlyphNameMapper.getInstance().map(lookup);
				if(newLookup != -1) { // There was a translation
					unicode = newLookup;
				}
			}
			
			if (highBytePrefix) {
				unicode = highMask | unicode;
			}

			// Only codes in [firstCode, firstCode + count) have entries; all others give glyph 0.
			if (unicode >= firstCode && unicode < firstCode + count) {
				int offset = (unicode - firstCode) << 1;
				return BigEndianReader.getUInt16(glyphData, 10 + offset);
			}
			return 0;
		}

		@Override
		public void fillMap(Hashtable nameToCode, Vector customNs) {
			for (int unicodeIdx = firstCode; unicodeIdx < firstCode + count; unicodeIdx++) {
				int offset = (unicodeIdx - firstCode) << 1;
				char mappedGlyph = (char) (BigEndianReader.getUInt16(glyphData, 10 + offset) & 0x0000ffff);
				if (mappedGlyph < customNs.size())
					nameToCode.put(customNs.get(mappedGlyph), new Character((char) unicodeIdx));
			}
		}
	}

	/**
	 * Maps character codes to glyph IDs through a post table's glyph names. Only version 2.0
	 * yields entries; any other version leaves the map empty, so lookup returns 0.
	 */
	private static class HashCmap extends CmapSubtable {
		private Hashtable charToCode = new Hashtable();

		public HashCmap(DataReader r, int offset) throws IOException {
			super(-1, 1);

			final int version = 0;
			final int post_version = 2;
			final int fontMajorVersion = version + 1;
			final int fontMinorVersion = version + 2;
			final int postNamesOffset = version + 28;
			
			byte[] headerData = new byte[4];
			r.readAt(headerData, offset);
			r.seek(r.getPosition() + postNamesOffset);
			// version 1 means we use the fixed "Macintosh standard" names
			// that are already coded into GlyphNames.
			if (headerData[fontMajorVersion] == VERSION_ONE && headerData[fontMinorVersion] == TABLE_EMPTY) {
			}
			// version 2 lets us map names to our own glyph numbers
			else if (headerData[fontMajorVersion] == post_version && headerData[fontMinorVersion] == TABLE_EMPTY) {

				final int tableEntry_size = 2;
				
				int numberOfGlyphs = 0xffff & r.readShort();
				byte tmp[] = new byte[numberOfGlyphs * tableEntry_size];
				r.readFully(tmp);

				// the names past the 258 standard ones follow as Pascal strings
				Vector customNames = new Vector();
				for (int i = 0; i < numberOfGlyphs; i++) {
					int ngi = BigEndianReader.getUInt16(tmp, i * tableEntry_size);
					String gm = null;
					if (ngi <= 257) {
						gm = GlyphNames.STANDARD_NAMES[ngi];
					} else {
						// Names past the standard 258 are read lazily until index ngi - 258
						// exists, so several glyphs can share one string. A failed read stores
						// null, and glyphs with that name get no entry.
						while (customNames.size() <= ngi - 258) {
							try {
								customNames.add(readName(r));
							} catch (IOException ex) {
								customNames.add(null);
							}
						}
						gm = (String) customNames.get(ngi - 258);
					}
					// keyed by the character the glyph name stands for, as lookup asks
					Integer unicode = gm != null ? GlyphList.codeFor(gm) : null;
					// Codes above 0xFFFF do not fit a char key and are dropped; the first glyph
					// seen for a character keeps it.
					if (unicode != null && unicode.intValue() <= 0xFFFF) {
						Character key = new Character((char) unicode.intValue());
						if (!charToCode.containsKey(key))
							charToCode.put(key, new Integer(i));
					}
				}
			} else if (headerData[1] == 2 && headerData[2] == 80 /* 0x0050 */) {
			} else if (headerData[1] == 3) {
			}
		}

		@Override
		public int lookup(int pdfFontCode) throws IOException {
			// The code is truncated to 16 bits; an unmapped character gives glyph 0.
			Integer n = (Integer) charToCode.get(new Character((char) pdfFontCode));
			return (n != null) ? n.intValue() : 0;
		}

		@Override
		public void fillMap(Hashtable nameToCode, Vector customNs) {
		}
	}
}
