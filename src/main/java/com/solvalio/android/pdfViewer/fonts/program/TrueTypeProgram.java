package com.solvalio.android.pdfViewer.fonts.program;

import android.graphics.Path;

import com.solvalio.android.pdfViewer.fonts.encoding.GlyphList;
import com.solvalio.android.pdfViewer.fonts.encoding.GlyphNameMapper;
import com.solvalio.android.pdfViewer.fonts.type1.CmapTable;
import com.solvalio.android.pdfViewer.fonts.type1.DataReader;
import com.solvalio.android.pdfViewer.fonts.type1.GlyphNames;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * An embedded TrueType font program (FontFile2): glyph outlines and advances in em units (y up).
 * Reads the tables head, hhea, hmtx, maxp, loca, glyf, post, and cmap through CmapTable.
 */
public class TrueTypeProgram {
	private static final int MAX_DEPTH = 8;

	private final byte[] data;
	private int unitsPerEm = 1000;
	private int numGlyphs;
	private int numHMetrics;
	private int hmtx = -1;
	private int glyf = -1;
	private int[] loca;
	private int cmapOffset;
	private CmapTable cmap;
	/** CmapTable reads a (1,0) subtable (there is no (3,1)): it takes Unicode and looks up its Mac Roman code. */
	private boolean macCmap;
	private HashMap<String, Integer> postNames;
	private int postOffset = -1;

	public TrueTypeProgram(byte[] data) throws IOException {
		this.data = data;
		int head = tableOffset(data, "head");
		int maxp = tableOffset(data, "maxp");
		if (head < 0 || maxp < 0)
			throw new IOException("not a TrueType font");
		// unitsPerEm sits at offset 18 of head. Values outside 16 to 16384 fall back to 1000.
		unitsPerEm = u16(head + 18);
		if (unitsPerEm < 16 || unitsPerEm > 16384)
			unitsPerEm = 1000;
		// indexToLocFormat at offset 50 of head: nonzero means 32-bit loca offsets. Short offsets
		// store half the byte offset.
		int longLoca = s16(head + 50);
		numGlyphs = u16(maxp + 4);
		int hhea = tableOffset(data, "hhea");
		hmtx = tableOffset(data, "hmtx");
		// Without hhea, numHMetrics is 0, and getAdvance then returns 0 for every glyph.
		numHMetrics = hhea < 0 ? 0 : u16(hhea + 34);
		glyf = tableOffset(data, "glyf");
		int locaOff = tableOffset(data, "loca");
		if (locaOff >= 0) {
			loca = new int[numGlyphs + 1];
			for (int i = 0; i <= numGlyphs; i++) {
				if (longLoca != 0)
					loca[i] = locaOff + i * 4 + 4 <= data.length ? (int) u32(locaOff + i * 4) : 0;
				else
					loca[i] = locaOff + i * 2 + 2 <= data.length ? u16(locaOff + i * 2) * 2 : 0;
			}
		}
		// An offset of 0 means no cmap. A real table cannot start there, since the sfnt header
		// occupies it.
		cmapOffset = Math.max(0, tableOffset(data, "cmap"));
		cmap = new CmapTable(cmapOffset, new DataReader(data));
		if (cmapOffset != 0 && cmapOffset + 4 <= data.length) {
			boolean has31 = false, has10 = false;
			// Encoding records are 8 bytes each from offset 4. The loop stops at the first record
			// that runs past the data.
			for (int i = 0, n = u16(cmapOffset + 2); i < n && cmapOffset + 12 + i * 8 <= data.length; i++) {
				int platform = u16(cmapOffset + 4 + i * 8), encoding = u16(cmapOffset + 6 + i * 8);
				has31 |= platform == 3 && encoding == 1;
				has10 |= platform == 1 && encoding == 0;
			}
			// Only a (1,0) subtable without a (3,1) one turns single-byte codes into characters
			// before the lookup.
			macCmap = has10 && !has31;
		}
		postOffset = tableOffset(data, "post");
	}

	public int getUnitsPerEm() {
		return unitsPerEm;
	}

	public int getNumGlyphs() {
		return numGlyphs;
	}

	/**
	 * The glyph of a simple font's character code (PDF 9.6.6.4): a non-symbolic font looks the Unicode of the
	 * code's glyph name up in the (3,1) subtable (or its Mac Roman code in (1,0)), then the name in the post table;
	 * a symbolic font looks the code itself up in (3,0) (in the range 0xF000-0xF0FF when the subtable uses it)
	 * or (1,0), then its name as a non-symbolic font does.
	 *
	 * @param code      the single-byte code
	 * @param glyphName the code's name in the font's /Encoding or /Differences, or null
	 * @param symbolic  the font descriptor's Symbolic flag
	 * @return the glyph id, 0 when none
	 */
	public int getGlyphId(int code, String glyphName, boolean symbolic) {
		int gid = 0;
		if (!symbolic && glyphName != null)
			gid = byName(glyphName);
		if (gid == 0)
			gid = lookup(macCmap && code < 0x100 ? GlyphNameMapper.getInstance().getChar(code) : code);
		if (gid == 0 && code < 0x100) {
			// symbol fonts whose cmap keeps the codes in the private use area
			for (int high = 0xF000; gid == 0 && high <= 0xF200; high += 0x100)
				gid = lookup(high | code);
		}
		if (gid == 0 && symbolic && glyphName != null)
			gid = byName(glyphName);
		if (gid == 0 && cmapOffset == 0 && names().isEmpty())
			gid = code; // no cmap and no glyph names: the codes are glyph ids
		// Ids outside the font become 0, including codes taken as ids directly.
		return gid < numGlyphs ? gid : 0;
	}

	private int byName(String glyphName) {
		int gid = 0;
		Integer unicode = GlyphList.codeFor(glyphName);
		if (unicode != null && cmapOffset != 0)
			gid = lookup(unicode);
		if (gid == 0)
			gid = getGlyphIdByName(glyphName);
		return gid;
	}

	private int lookup(int code) {
		if (cmapOffset == 0)
			return 0;
		try {
			return cmap.getGlyph(code);
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	/** The glyph named so in the post table, 0 when none. */
	public int getGlyphIdByName(String name) {
		Integer gid = names().get(name);
		return gid != null ? gid : 0;
	}

	private HashMap<String, Integer> names() {
		if (postNames == null)
			postNames = readPostNames();
		return postNames;
	}

	private HashMap<String, Integer> readPostNames() {
		HashMap<String, Integer> names = new HashMap<String, Integer>();
		int record = tableRecord(data, "post");
		if (postOffset < 0 || postOffset + 34 > data.length)
			return names;
		// The post table length from its record bounds the name strings.
		int end = (int) Math.min(data.length, postOffset + readU32(data, record + 12));
		try {
			long version = u32(postOffset);
			if (version == 0x10000) {
				for (int i = Math.min(numGlyphs, 258) - 1; i >= 0; i--)
					names.put(GlyphNames.STANDARD_NAMES[i], i);
			} else if (version == 0x20000) {
				// Version 2: numGlyphs at offset 32, then a 2-byte name index per glyph, then
				// Pascal strings for indices from 258 on.
				int n = u16(postOffset + 32);
				int pos = postOffset + 34 + n * 2;
				// the Pascal strings of the indices from 258 on, in order
				ArrayList<String> custom = new ArrayList<String>();
				// Stops at a string whose length byte runs past the table.
				while (pos < end && pos + 1 + (data[pos] & 0xff) <= end) {
					int len = data[pos] & 0xff;
					custom.add(new String(data, pos + 1, len, StandardCharsets.ISO_8859_1));
					pos += 1 + len;
				}
				// the lowest glyph id of a name wins
				for (int gid = n - 1; gid >= 0; gid--) {
					int index = u16(postOffset + 34 + gid * 2);
					String name = index < 258 ? GlyphNames.STANDARD_NAMES[index]
							: index - 258 < custom.size() ? custom.get(index - 258) : null;
					if (name != null)
						names.put(name, gid);
				}
			}
		} catch (RuntimeException e) {
			// a damaged table: the names read so far
		}
		return names;
	}

	/** The glyph's outline in em units (y up): an empty path for a glyph without contours, null for no glyph. */
	public Path getGlyphPath(int gid) {
		if (gid < 0 || gid >= numGlyphs || loca == null || glyf < 0)
			return null;
		Outline outline = new Outline();
		try {
			readGlyph(gid, outline, 0);
		} catch (RuntimeException e) {
			// a damaged glyph: keep the contours read so far
		}
		// Scales font units to em. With 2048 units per em, x = 1024 becomes 0.5.
		return outline.toPath(1f / unitsPerEm);
	}

	/** The glyph's advance width in em units. */
	public float getAdvance(int gid) {
		if (hmtx < 0 || numHMetrics == 0 || gid < 0)
			return 0;
		// Glyphs past the last long metric share its advance. With numHMetrics 3, glyph 10 reads
		// entry 2 (4 bytes each, advance first).
		int i = Math.min(gid, numHMetrics - 1);
		if (hmtx + i * 4 + 2 > data.length)
			return 0;
		return u16(hmtx + i * 4) / (float) unitsPerEm;
	}

	/** The table with this tag of an sfnt font (TrueType or OpenType), or null. */
	public static byte[] getTable(byte[] font, String tag) {
		int offset = tableOffset(font, tag);
		if (offset < 0)
			return null;
		int length = (int) readU32(font, tableRecord(font, tag) + 12);
		// A length running past the font is cut to the bytes present.
		length = Math.min(length, font.length - offset);
		byte[] table = new byte[length];
		System.arraycopy(font, offset, table, 0, length);
		return table;
	}

	// --- glyf

	/** Contours as points in font units, before scaling. */
	private static class Outline {
		float[] x = new float[64], y = new float[64];
		boolean[] on = new boolean[64];
		/**
		 * Each entry is the index of a contour's last point.
		 */
		int[] ends = new int[8];
		int points, contours;

		void add(float px, float py, boolean onCurve) {
			if (points == x.length) {
				x = Arrays.copyOf(x, points * 2);
				y = Arrays.copyOf(y, points * 2);
				on = Arrays.copyOf(on, points * 2);
			}
			x[points] = px;
			y[points] = py;
			on[points++] = onCurve;
		}

		void endContour() {
			if (contours == ends.length)
				ends = Arrays.copyOf(ends, contours * 2);
			ends[contours++] = points - 1;
		}

		Path toPath(float scale) {
			Path path = new Path();
			int start = 0;
			for (int c = 0; c < contours; c++) {
				int end = ends[c];
				int n = end - start + 1;
				// A contour whose end point is not past the previous one has no points and is
				// skipped.
				if (n > 0)
					addContour(path, start, n, scale);
				start = end + 1;
			}
			return path;
		}

		private void addContour(Path path, int start, int n, float s) {
			// start on an on-curve point, or between the first two points when all are off-curve
			int first = -1;
			for (int i = 0; i < n && first < 0; i++)
				if (on[start + i])
					first = i;
			boolean startsOn = first >= 0;
			float sx, sy;
			if (startsOn) {
				sx = x[start + first];
				sy = y[start + first];
			} else {
				first = 0;
				// For a one-point contour, 1 % n is 0, so the start is that point itself.
				sx = (x[start] + x[start + 1 % n]) / 2;
				sy = (y[start] + y[start + 1 % n]) / 2;
			}
			path.moveTo(sx * s, sy * s);
			// the points after the start, then back to it (past the first point too when the start is between)
			int count = startsOn ? n : n + 1;
			float cx = 0, cy = 0;
			boolean pending = false;
			for (int k = 1; k <= count; k++) {
				float px = sx, py = sy;
				if (k < count) {
					int i = start + (first + k) % n;
					px = x[i];
					py = y[i];
					if (!on[i]) {
						// Two off-curve points in a row imply an on-curve point midway between
						// them.
						if (pending)
							path.quadTo(cx * s, cy * s, (cx + px) / 2 * s, (cy + py) / 2 * s);
						cx = px;
						cy = py;
						pending = true;
						continue;
					}
				}
				if (pending)
					path.quadTo(cx * s, cy * s, px * s, py * s);
				else
					path.lineTo(px * s, py * s);
				pending = false;
			}
			path.close();
		}
	}

	/**
	 * Reads the x (flag bits 2 and 16) or y (4 and 32) coordinates of a simple glyph's points from p:
	 * a byte with its sign in the second bit when the first is set, else none (the same as before)
	 * when the second is set, else a short delta. Returns the position after them.
	 */
	private int readCoordinates(int[] flags, int shortBit, int sameBit, int p, int[] out) {
		int v = 0;
		for (int i = 0; i < out.length; i++) {
			int f = flags[i];
			if ((f & shortBit) != 0) {
				int d = data[p++] & 0xff;
				v += (f & sameBit) != 0 ? d : -d;
			} else if ((f & sameBit) == 0) {
				v += s16(p);
				p += 2;
			}
			// Coordinates are cumulative: deltas 10 and -3 give 10 and 7.
			out[i] = v;
		}
		return p;
	}

	private void readGlyph(int gid, Outline out, int depth) {
		// The depth limit bounds composites that refer to themselves or to each other.
		if (gid < 0 || gid >= numGlyphs || depth > MAX_DEPTH)
			return;
		int start = glyf + loca[gid];
		int end = glyf + loca[gid + 1];
		// Equal loca offsets mean a glyph without an outline, such as a space.
		if (end <= start || end > data.length)
			return;
		int contours = s16(start);
		// Skips the 10-byte header: the contour count and the bounding box.
		int p = start + 10;
		if (contours >= 0) {
			int[] endPts = new int[contours];
			for (int i = 0; i < contours; i++, p += 2)
				endPts[i] = u16(p);
			int n = contours == 0 ? 0 : endPts[contours - 1] + 1;
			// The instruction length, then the instructions themselves.
			p += 2 + u16(p); // instructions
			int[] flags = new int[n];
			for (int i = 0; i < n;) {
				int f = data[p++] & 0xff;
				flags[i++] = f;
				// Flag bit 8: the next byte repeats this flag that many more times, capped at the
				// point count.
				if ((f & 8) != 0) {
					int repeat = data[p++] & 0xff;
					for (int r = 0; r < repeat && i < n; r++)
						flags[i++] = f;
				}
			}
			int[] xs = new int[n], ys = new int[n];
			p = readCoordinates(flags, 2, 16, p, xs);
			p = readCoordinates(flags, 4, 32, p, ys);
			int c = 0;
			for (int i = 0; i < n; i++) {
				out.add(xs[i], ys[i], (flags[i] & 1) != 0);
				if (c < contours && i == endPts[c]) {
					out.endContour();
					c++;
				}
			}
			return;
		}
		// composite glyph: components with their transforms
		int flags;
		do {
			flags = u16(p);
			int component = u16(p + 2);
			p += 4;
			int arg1, arg2;
			// Flag bit 1: 16-bit arguments. Byte arguments are signed only as offsets (bit 2);
			// point indices are unsigned.
			if ((flags & 1) != 0) {
				arg1 = s16(p);
				arg2 = s16(p + 2);
				p += 4;
			} else {
				arg1 = data[p];
				arg2 = data[p + 1];
				if ((flags & 2) == 0) {
					arg1 &= 0xff;
					arg2 &= 0xff;
				}
				p += 2;
			}
			float a = 1, b = 0, c = 0, d = 1;
			// Bit 8 gives one scale, bit 0x40 separate x and y scales, bit 0x80 a 2×2 matrix.
			if ((flags & 8) != 0) {
				a = d = f2dot14(p);
				p += 2;
			} else if ((flags & 0x40) != 0) {
				a = f2dot14(p);
				d = f2dot14(p + 2);
				p += 4;
			} else if ((flags & 0x80) != 0) {
				a = f2dot14(p);
				b = f2dot14(p + 2);
				c = f2dot14(p + 4);
				d = f2dot14(p + 6);
				p += 8;
			}
			// The component's points are appended after this index, and only they are transformed
			// and moved.
			int firstPoint = out.points;
			readGlyph(component, out, depth + 1);
			for (int i = firstPoint; i < out.points; i++) {
				float px = out.x[i], py = out.y[i];
				out.x[i] = a * px + c * py;
				out.y[i] = b * px + d * py;
			}
			float dx, dy;
			if ((flags & 2) != 0) {
				dx = arg1;
				dy = arg2;
				if ((flags & 0x800) != 0) {
					// SCALED_COMPONENT_OFFSET: the offset is in the component's scaled space
					float sx = dx, sy = dy;
					dx = a * sx + c * sy;
					dy = b * sx + d * sy;
				}
			} else {
				// point matching: the component's point arg2 lands on the parent's point arg1
				int parent = arg1, child = firstPoint + arg2;
				// The parent point must come from earlier components; otherwise the component
				// stays unmoved.
				if (parent < firstPoint && child < out.points) {
					dx = out.x[parent] - out.x[child];
					dy = out.y[parent] - out.y[child];
				} else {
					dx = dy = 0;
				}
			}
			for (int i = firstPoint; i < out.points; i++) {
				out.x[i] += dx;
				out.y[i] += dy;
			}
		} while ((flags & 0x20) != 0);
	}

	// --- reading

	private static int tableRecord(byte[] font, String tag) {
		if (font.length < 12)
			return -1;
		// numTables sits at offset 4. Table records start at 12 and are 16 bytes each: tag,
		// checksum, offset, length.
		int n = ((font[4] & 0xff) << 8) | (font[5] & 0xff);
		for (int i = 0; i < n; i++) {
			int r = 12 + i * 16;
			if (r + 16 > font.length)
				break;
			if (font[r] == tag.charAt(0) && font[r + 1] == tag.charAt(1) && font[r + 2] == tag.charAt(2)
					&& font[r + 3] == tag.charAt(3))
				return r;
		}
		return -1;
	}

	private static int tableOffset(byte[] font, String tag) {
		int r = tableRecord(font, tag);
		if (r < 0)
			return -1;
		long offset = readU32(font, r + 8);
		// Only the start of the table is checked against the font size.
		return offset < font.length ? (int) offset : -1;
	}

	/**
	 * A long keeps values of 2^31 and above positive.
	 */
	private static long readU32(byte[] b, int p) {
		return ((long) (b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
	}

	private long u32(int p) {
		return readU32(data, p);
	}

	private int u16(int p) {
		return ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
	}

	private int s16(int p) {
		// The cast sign-extends: 0xFFFF becomes -1.
		return (short) u16(p);
	}

	private float f2dot14(int p) {
		// 2.14 fixed point: 0x4000 is 1.0, 0xC000 is -1.0.
		return s16(p) / 16384f;
	}
}
