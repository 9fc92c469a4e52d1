package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.path.CharClass;
import com.solvalio.android.pdf.util.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decodes ASCII85 streams.
 * 
 *
 */
public class Ascii85Decoder extends DecodeStream {

	/**
	 * The table of powers of 85 used for base 85 decoding.
	 */
	private static final int[] POWERS_OF_85 = new int[] {85 * 85 * 85 * 85, 85 * 85 * 85, 85 * 85, 85, 1 };

	/**
	 * Create an ASCII85 decode stream.
	 * @param stream The InputStream of encoded data.
	 */
	public Ascii85Decoder(InputStream stream) {
		super(stream);
	}

	/**
	 * Write a decoded word in to an ByteBuffer.
	 * @param word The word to write.
	 * @param count The number of octets to write.
	 * @param buf The ByteBuffer to write in to.
	 */
	private void writeWord(int word, int count, ByteBuffer buf) {
		// Partial groups keep their high-order octets, so bytes are taken from the top of the word
		// down. A count outside 1 to 4 writes nothing.
		switch (count) {
			case 4:
				buf.append((byte)((word >> 24) & 0xFF));
				buf.append((byte)((word >> 16) & 0xFF));
				buf.append((byte)((word >> 8) & 0xFF));
				buf.append((byte)((word) & 0xFF));
				break;
			case 3:
				buf.append((byte)((word >> 24) & 0xFF));
				buf.append((byte)((word >> 16) & 0xFF));
				buf.append((byte)((word >> 8) & 0xFF));
				break;
			case 2:
				buf.append((byte)((word >> 24) & 0xFF));
				buf.append((byte)((word >> 16) & 0xFF));
				break;
			case 1:
				buf.append((byte)((word >> 24) & 0xFF));
				break;
		}
	}
	
	/**
	 * Write a decoded word to an array.
	 * @param word The word to write.
	 * @param count The number of octets to write.
	 * @param data The array to write to.
	 * @param pos The position in the array to start writing at.
	 */
	private void writeWord(int word, int count, byte [] data, int pos) {
		// This has the same layout as the ByteBuffer version. The caller must leave count free
		// bytes starting at pos.
		switch (count) {
			case 4:
				data[pos++] = (byte)((word >> 24) & 0xFF);
				data[pos++] = (byte)((word >> 16) & 0xFF);
				data[pos++] = (byte)((word >> 8) & 0xFF);
				data[pos++] = (byte)((word) & 0xFF);
				break;
			case 3:
				data[pos++] = (byte)((word >> 24) & 0xFF);
				data[pos++] = (byte)((word >> 16) & 0xFF);
				data[pos++] = (byte)((word >> 8) & 0xFF);
				break;
			case 2:
				data[pos++] = (byte)((word >> 24) & 0xFF);
				data[pos++] = (byte)((word >> 16) & 0xFF);
				break;
			case 1:
				data[pos++] = (byte)((word >> 24) & 0xFF);
				break;
		}
	}

	/**
	 * Decode into a block of data and return the number of valid characters in that block.
	 * @param data The array to decode into.
	 * @return The number of valid octets in data.
	 * @throws IOException If there is a problem reading the decoded data.
	 */
	@Override
	protected int decode(byte[] data) throws IOException {
		int i = readNonWhitespace();
		int count = 0;
		int word = 0;
		int pos = 0;
		while (i != -1) {
			if (i >= '!' && i <= 'u') {
				// Five digits form one 32-bit group, and the first digit is weighted by 85^4. The
				// sum can pass Integer.MAX_VALUE (a leading 'u' alone adds 84 * 52200625). The
				// wrap keeps the low 32 bits, which are all the shifts below read.
				word += (i - '!') * POWERS_OF_85[count++];
				if (count == 5) {
					writeWord(word, 4, data, pos);
					pos += 4;
					count = 0;
					word = 0;
				}
			} else if (i == 'z') {
				// A 'z' stands for four zero octets and is only allowed between groups.
				if (count != 0) {
					throw new IOException("Invalid ASCII85 stream."); //$NON-NLS-1$
				}
				data[pos++] = 0;
				data[pos++] = 0;
				data[pos++] = 0;
				data[pos++] = 0;
			} else if (i == '~') {
				if (readNonWhitespace() != '>') {
					throw new IOException("Invalid ASCII85 stream."); //$NON-NLS-1$
				}
				// A final group of n digits carries n - 1 octets. Adding one unit of the last
				// digit read rounds the truncated value up without reaching the next octet, so the
				// kept octets come out as encoded. For example, "!<" sums to 16581375 (top octet
				// 0x00); adding 614125 gives 17195500 (top octet 0x01).
				if (count > 0) {
					count--;
					word += POWERS_OF_85[count];
					writeWord(word, count, data, pos);
					pos += count;
				}
				return pos;
			}

			// Stop if we have decoded to the end of the buffer
			if (pos >= data.length - 4) {
				return pos;
			}

			i = readNonWhitespace();
		}

		if (count > 1) {
			writeWord(word, count - 1, data, pos);
		}

		// When nothing was decoded, end of input is reported as -1 rather than 0.
		if (pos == 0) {
			pos = -1;
		}

		return pos;
	}

	/**
	 * Read the next non whitespace character.
	 * @return The next non whitespace character.
	 * @throws IOException If the underlying stream throws an IOException.
	 */
	public int readNonWhitespace() throws IOException {
		int b;
		while ((b = this.input.read()) != -1 && CharClass.isWhitespace((char)b))
			;
		return b;
	}
	
	/**
	 * Used to iterate through an array of <code>byte</code>s, skipping whitespace.
	 */
	private class ByteCursor
	{
		private byte [] data;
		private int pos;
		
		public ByteCursor( byte [] data )
		{
			this.data = data;
			this.pos = 0;
		}
		
		public int next()
		{
			while( pos < data.length ) 
			{
				// Masking keeps bytes 0x80 to 0xFF positive, so they cannot be mistaken for the -1
				// end marker.
				int b = data[pos++] & 0xFF;
				if( !CharClass.isWhitespace( (char) b) ) return b;
			}
			
			return -1;
		}
	}
	
	/**
	 * Decodes an ASCII85 encoded array of data.
	 * 
	 * @param encodedData The encoded data.
	 * @return The decoded data.
	 * @throws PDFException If there is an error decoding the data.
	 */
	public byte [] decodeAll( byte [] encodedData ) throws PDFException
	{
		// This reads only encodedData, never this.input, so it works on a decoder built with a
		// null stream. tmp stays four zero octets and is appended once for each 'z'.
		byte [] tmp = new byte[4];
		ByteBuffer buffer = new ByteBuffer( 128 );
		ByteCursor cursor = new ByteCursor( encodedData );
		
		int POWERS_OF_85[] = new int[] {85 * 85 * 85 * 85, 85 * 85 * 85, 85 * 85, 85, 1 };
		
		int i = cursor.next();
		int count = 0;
		int word = 0;
		while (i != -1) {
			if (i >= '!' && i <= 'u') {
				word += (i - '!') * POWERS_OF_85[count++];
				if (count == 5) {
					writeWord(word, 4, buffer);
					count = 0;
					word = 0;
				}
			} else if (i == 'z') {
				if (count != 0) {
					throw new PDFException("Invalid ASCII85 stream."); //$NON-NLS-1$
				}
				buffer.append( tmp );
			} else if (i == '~') {
				if (cursor.next() != '>') {
					throw new PDFException("Invalid ASCII85 stream."); //$NON-NLS-1$
				}
				if (count > 0) {
					count--;
					word += POWERS_OF_85[count];
					writeWord(word, count, buffer);
				}
				// Anything after "~>" is ignored.
				return buffer.toByteArray();
			}

			i = cursor.next();;
		}

		if (count > 1) {
			writeWord(word, count - 1, buffer );
		}

		return buffer.toByteArray();
	}
}
