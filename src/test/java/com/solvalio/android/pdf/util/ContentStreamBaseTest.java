/*
 * Checks that PeekInputStream and ChunkedStream count a peeked byte in position() only once
 * consumePeek() is called, and that skip() counts a pending peek, then exercises NameTreeUtils and
 * PdfUtil. The streams are built over in-memory bytes and the name tree is parsed from text with
 * ObjectParser.
 */
package com.solvalio.android.pdf.util;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.path.ObjectParser;
import com.solvalio.android.pdf.path.TokenSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * position() and consumePeek() agree in both subclasses;
 * and the helpers of this package: name trees, rectangles as text, XML escapes.
 */
public class ContentStreamBaseTest {

	@Test
	public void peekAndPositionAgreeInBothSubclasses() throws Exception {
		// Reading 'a', peeking 'b' and consuming the peek must leave position 2, with 'c' next.
		PeekInputStream p = new PeekInputStream(new ByteArrayInputStream("abc".getBytes("ISO-8859-1")));
		p.read();
		p.peek();
		p.consumePeek();
		assertEquals(2, p.position());
		assertEquals('c', p.read());

		Vector<byte[]> chunks = new Vector<byte[]>();
		chunks.add("ab".getBytes("ISO-8859-1"));
		chunks.add("cd".getBytes("ISO-8859-1"));
		// Two chunks, so position 2 is the start of the second chunk and the next read crosses the
		// boundary.
		ChunkedStream c = new ChunkedStream(chunks, 0, -1);
		c.read();
		c.peek();
		c.consumePeek();
		assertEquals(2, c.position());
		assertEquals('c', c.read());
	}

	@Test
	public void skipAdvancesThePosition() throws Exception {
		PeekInputStream p = new PeekInputStream(new ByteArrayInputStream("abcdef".getBytes("ISO-8859-1")));
		// The pending peeked byte counts as one of the three skipped, so 'd' comes next.
		p.peek();
		assertEquals(3, p.skip(3));
		assertEquals(3, p.position());
		assertEquals('d', p.read());
	}

	@Test
	public void nameInsertedBeyondTheLimitsOfAnInnerNodeIsFound() throws Exception {
		// The root has one inner node with limits b to m above two leaves with limits b to f and g
		// to m.
		String tree = "<< /Kids [<< /Limits [(b) (m)] /Kids [<< /Limits [(b) (f)] /Names [(b) 1 (f) 2] >>"
				+ " << /Limits [(g) (m)] /Names [(g) 3 (m) 4] >>] >>] >>";
		PdfDictionary root = (PdfDictionary) ObjectParser.readObject(new TokenSource(new InputStreamPDFSource.MemoryContent(tree.getBytes("ISO-8859-1")), 0), null);
		// "z" sorts after m and "a" before b, both outside every /Limits, yet findName must still
		// locate them.
		NameTreeUtils.insertName(root, new PdfString("z"), new PdfInteger(5));
		NameTreeUtils.insertName(root, new PdfString("a"), new PdfInteger(6));
		assertEquals(5, NameTreeUtils.findName(root, new PdfString("z")).intValue());
		assertEquals(6, NameTreeUtils.findName(root, new PdfString("a")).intValue());
	}

	@Test
	public void rectAndXmlTextRoundTrip() {
		RectF rect = new RectF(10, 20, 40, 60);
		// RectF takes left, top, right, bottom; format then parse must give an equal rectangle.
		assertEquals(rect, PdfUtil.parseRect(PdfUtil.formatRect(rect)));
		// <, >, & and the apostrophe are replaced by entities.
		assertEquals("a &lt;b&gt; &amp; &apos;c&apos;", PdfUtil.escapeXml("a <b> & 'c'", null));
	}
}
