/*
 * Checks the named font encodings: lookup by name, registering another encoding, encoding strings
 * to bytes, and sample entries of each table. It also checks the glyph-name helpers
 * GlyphNameMapper and GlyphList. registerBeforeAnyLookup empties the static field
 * standardEncodings by reflection, so getDeclaredField throws if that field is renamed.
 */
package com.solvalio.android.pdfViewer.fonts.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class FontEncodingTest {
	@Test
	public void allStandardEncodingsAreRegistered() {
		String[] names = { "StandardEncoding", "WinAnsiEncoding", "MacRomanEncoding", "MacExpertEncoding",
				"SymbolEncoding", "ZapfDingbatsEncoding", "PDFDocEncoding", "ImplicitEncoding" };
		for (String name : names) {
			FontEncoding encoding = FontEncoding.forName(name);
			assertNotNull(name, encoding);
			assertEquals(name, encoding.getName());
			assertEquals(name, 256, encoding.getChars().length);
		}
	}

	@Test
	public void registerBeforeAnyLookup() throws Exception {
		Field table = FontEncoding.class.getDeclaredField("standardEncodings");
		table.setAccessible(true);
		// Once the table is null, registering must still leave the built-in encodings reachable;
		// WinAnsiEncoding is looked up again below.
		table.set(null, null); // as in a process that has looked up no encoding yet
		FontEncoding custom = new FontEncoding(new Vector());
		FontEncoding.register(custom);
		assertEquals(custom, FontEncoding.forName(custom.getName()));
		assertNotNull(FontEncoding.forName("WinAnsiEncoding"));
	}

	@Test
	public void winAnsiEncodesAndDecodes() {
		FontEncoding winAnsi = FontEncoding.forName("WinAnsiEncoding");
		// With true, any unmappable character makes the result null; with false it becomes 32, as
		// the alpha does below.
		assertArrayEquals(new byte[] { 0x41, (byte) 0xE9, (byte) 0x80 }, winAnsi.encode("A\u00E9\u20AC", true));
		assertNull(winAnsi.encode("\u03B1", true));
		assertArrayEquals(new byte[] { 0x41, 32 }, winAnsi.encode("A\u03B1", false));
		// the bullet is 0x95, not one of the unused codes
		assertEquals(0x95, winAnsi.getCode('\u2022'));
		// 0x81 has no character in WinAnsi and reads as U+FFFD.
		assertEquals('\uFFFD', winAnsi.getChar(0x81));
	}

	@Test
	public void latinTables() {
		assertEquals('\u2044', new StandardEncoding().getChar(0xA4));
		assertEquals('\u2019', new StandardEncoding().getChar(0x27));
		assertEquals('\u00C4', MacRomanEncoding.getInstance().getChar(0x80));
		// This table has nothing at 0xAD, while GlyphNameMapper maps the not-equal sign to 0xAD.
		assertEquals('\uFFFD', MacRomanEncoding.getInstance().getChar(0xAD));
		assertEquals('\u2153', new MacExpertEncoding().getChar(0x4E));
		assertEquals('\u02D8', PdfDocEncoding.create().getChar(0x18));
		assertEquals('\u20AC', PdfDocEncoding.create().getChar(0xA0));
		assertEquals('\n', PdfDocEncoding.create().getChar(0x0A));
		assertEquals('\u00E9', new ImplicitEncoding().getChar(0xE9));
	}

	@Test
	public void symbolTables() {
		assertEquals('\u03B1', new SymbolEncoding().getChar(0x61));
		assertEquals('\u2701', ZapfDingbatsEncoding.create().getChar(0x21));
		assertEquals('\u2605', ZapfDingbatsEncoding.create().getChar(0x48));
	}

	@Test
	public void glyphNameMapperIsMacOsRoman() {
		GlyphNameMapper mapper = GlyphNameMapper.getInstance();
		assertEquals(0x80, mapper.map('\u00C4'));
		assertEquals(0xAD, mapper.map('\u2260'));
		assertEquals(0x41, mapper.map('A'));
		assertEquals(-1, mapper.map('\u03B1'));
	}

	@Test
	public void glyphListNames() {
		assertEquals(Integer.valueOf(0xC1), GlyphList.codeFor("Aacute"));
		assertEquals(Integer.valueOf(0x20AC), GlyphList.codeFor("Euro"));
		assertEquals(Integer.valueOf(0x2701), GlyphList.codeFor("a1"));
		assertEquals(Integer.valueOf(0x20AC), GlyphList.codeFor("uni20AC"));
		// The u form also takes five hex digits for code points beyond the BMP.
		assertEquals(Integer.valueOf(0x1F600), GlyphList.codeFor("u1F600"));
		// A suffix after a dot is dropped before the lookup.
		assertEquals(Integer.valueOf(0x41), GlyphList.codeFor("A.sc"));
		// A lone surrogate is rejected.
		assertNull(GlyphList.codeFor("uniD800"));
		assertNull(GlyphList.codeFor("notaglyph"));
		assertNull(GlyphList.codeFor(".notdef"));
	}
}
