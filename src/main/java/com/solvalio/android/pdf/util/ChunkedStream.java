/*
 * Reads a byte range spread over a vector of byte arrays as one continuous stream. The
 * constructors turn absolute positions into chunk/offset pairs with locate, and seekChunk loads
 * the current array and its limit, chunkEnd. That limit is the chunk's length, except in the last
 * chunk, where it is endOffset. The read, skip and peek methods move offset and step to the next
 * chunk at the limit, while mark and reset save and restore the pair.
 */
package com.solvalio.android.pdf.util;

import com.solvalio.android.pdf.PDFException;

import java.io.IOException;
import java.util.Vector;

public class ChunkedStream extends ContentStreamBase {

	private int offset;
	private int chunkIndex;
	private int chunkEnd;
	private byte[] buffer;
	private boolean peeked = false;
	private Vector chunks;
	private int startChunk;
	private int startOffset;
	private int lastChunk;
	private int endOffset;

	private int markChunk;
	private int markOffset;

	private static class ChunkPosition {
		public int chunk;
		public int offset;
	}

	/**
	 * Only start is located here; endOffset is used as given, as the limit inside the vector's
	 * final array.
	 */
	public ChunkedStream(Vector chunks, long start, int endOffset) throws PDFException {
		this.chunks = chunks;

		ChunkPosition startPos = locate(chunks, start);

		startChunk = startPos.chunk;
		startOffset = startPos.offset;

		lastChunk = chunks.size() - 1;
		this.endOffset = endOffset;

		markChunk = startChunk;
		markOffset = startOffset;

		seekChunk(startChunk, startOffset);
	}

	public ChunkedStream(Vector chunks, long start, long end, int unused) throws PDFException {
		this.chunks = chunks;

		ChunkPosition startPos = locate(chunks, start);
		// Both start and end are absolute positions, so the end chunk becomes lastChunk, not the
		// vector's last element.
		ChunkPosition endPos = locate(chunks, end);

		startChunk = startPos.chunk;
		startOffset = startPos.offset;
		lastChunk = endPos.chunk;
		endOffset = endPos.offset;

		markChunk = startChunk;
		markOffset = startOffset;

		seekChunk(startChunk, startOffset);
	}

	/**
	 * Subtracts chunk lengths until the remainder fits, e.g. lengths 100 and 100 with start 150
	 * give chunk 1, offset 50.
	 */
	private ChunkPosition locate(Vector chunks, long start) throws PDFException {
		ChunkPosition ret = new ChunkPosition();

		byte[] chunk = (byte[]) this.chunks.get(0);

		while (start >= chunk.length) {
			start -= chunk.length;

			ret.chunk++;
			if (ret.chunk >= chunks.size()) {
				throw new PDFException("Start of stream is past available content.");
			}

			chunk = (byte[]) chunks.get(ret.chunk);
		}

		ret.offset = (int) start;
		return ret;
	}

	private void seekChunk(int chunkIndex, int offset) {
		this.chunkIndex = chunkIndex;
		this.offset = offset;

		buffer = (byte[]) chunks.get(this.chunkIndex);

		if (this.chunkIndex == lastChunk) {
			chunkEnd = endOffset;
		} else {
			chunkEnd = buffer.length;
		}
	}

	@Override
	public long position() {
		long ret = 0;

		for (int i = 0; i < chunkIndex; ++i) {
			ret += ((byte[]) chunks.get(i)).length;
		}

		return ret + offset;
	}

	@Override
	public int peek() {
		peeked = true;

		if (offset < chunkEnd) {
			return buffer[offset] & 0xff;
		} else if (chunkIndex < lastChunk) {
			// At a chunk boundary this returns the next chunk's first byte without switching to
			// that chunk.
			return ((byte[]) chunks.get(chunkIndex + 1))[0] & 0xff;
		}

		return -1;
	}

	public void consumePeek() {
		if (peeked) {
			if (offset < chunkEnd) {
				++offset;
			} else if (chunkIndex < lastChunk) {
				// The peeked byte was index 0 of the next chunk, so the offset resumes at 1.
				seekChunk(chunkIndex + 1, 1);
			}

			peeked = false;
		}
	}

	@Override
	public synchronized void mark(int readAheadLimit) {
		markChunk = chunkIndex;
		markOffset = offset;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public int read() throws IOException {
		int ret;

		peeked = false;

		if (offset < chunkEnd) {
			ret = buffer[offset++] & 0xff;
		} else if (chunkIndex < lastChunk) {
			chunkIndex++;

			seekChunk(chunkIndex, 0);

			ret = buffer[offset++] & 0xff;
		} else {
			ret = -1;
		}

		return ret;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		peeked = false;

		// Returns -1 only when nothing at all is left; otherwise it returns a partial count.
		if (chunkIndex >= lastChunk && offset >= chunkEnd) {
			return -1;
		}

		int toRead = len;

		while (true) {
			// Copies what the current chunk holds, e.g. 3 left with len 10 copies 3 and then moves
			// on for the remaining 7.
			int read = Math.min(chunkEnd - offset, toRead);

			System.arraycopy(buffer, offset, b, off, read);

			off += read;
			toRead -= read;

			if (toRead <= 0) {
				offset += read;
				break;
			} else if (chunkIndex >= lastChunk) {
				// Can't get any more, return what we have gotten to this
				// point
				seekChunk(chunkIndex, chunkEnd);
				return len - toRead;
			} else {
				seekChunk(chunkIndex + 1, 0);
			}
		}

		return len;
	}

	@Override
	public synchronized void reset() throws IOException {
		seekChunk(markChunk, markOffset);
	}

	@Override
	public long skip(long n) throws IOException {
		if (chunkIndex >= lastChunk && offset >= chunkEnd) {
			return -1;
		}

		long toSkip = n;

		while (toSkip > 0) {
			if (chunkIndex > lastChunk || offset >= chunkEnd) {
				// Current chunk is used up, move on to the next one if there is one
				if (chunkIndex < lastChunk) {
					seekChunk(chunkIndex + 1, 0);
					continue;
				}
				break;
			}

			// Crosses whole chunk remainders; a skip past the end stops at the limit and returns
			// the count actually skipped.
			if (chunkEnd - offset < toSkip) {
				toSkip -= chunkEnd - offset;

				if (chunkIndex < lastChunk) {
					seekChunk(chunkIndex + 1, 0);
				} else {
					seekChunk(chunkIndex, chunkEnd);
					return n - toSkip;
				}
			} else {
				offset += toSkip;
				return n;
			}
		}

		return n - toSkip;
	}
}
