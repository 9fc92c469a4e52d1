package com.solvalio.android.pdf.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * position()/getPosition() and consumePeek()/discardPeek() are one value and one action, whichever a subclass overrides.
 */
public class ContentStreamBaseTest {

	@Test
	public void synonymsAgreeInBothSubclasses() throws Exception {
		PeekInputStream p = new PeekInputStream(new ByteArrayInputStream("abc".getBytes("ISO-8859-1")));
		p.read();
		p.peek();
		p.consumePeek();
		assertEquals(2, p.position());
		assertEquals('c', p.read());

		Vector<byte[]> chunks = new Vector<byte[]>();
		chunks.add("ab".getBytes("ISO-8859-1"));
		chunks.add("cd".getBytes("ISO-8859-1"));
		ChunkedStream c = new ChunkedStream(chunks, 0, -1);
		c.read();
		c.peek();
		c.discardPeek();
		assertEquals(2, c.getPosition());
		assertEquals('c', c.read());
	}
}
