/*
 * Holds a whole PDF in memory. The stream is read completely on the first getContent and then
 * closed, and the bytes are kept as MemoryContent, which later reads address by position. The
 * byte[] constructor wraps an existing array as a single chunk.
 */
package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A PDF document read whole from a stream into memory (in chunks, so no single large array is needed).
 */
public class InputStreamPDFSource implements PDFSource {

	private static final int CHUNK_SIZE = 64 * 1024;

	private InputStream input;
	private MemoryContent content;
	private String name;

	public InputStreamPDFSource(InputStream input) {
		this.input = input;
	}

	public InputStreamPDFSource(InputStream input, String name) {
		this.input = input;
		this.name = name;
	}

	/**
	 * A source over bytes already in memory.
	 */
	public InputStreamPDFSource(byte[] data) {
		content = new MemoryContent(data);
	}

	@Override
	public synchronized PDFContent getContent() throws IOException {
		if (content == null) {
			Vector<byte[]> chunks = new Vector<byte[]>();
			long length = 0;
			try {
				for (;;) {
					byte[] chunk = new byte[CHUNK_SIZE];
					int n = 0;
					// Fill the chunk completely before moving on, since read may return fewer
					// bytes than asked.
					while (n < chunk.length) {
						int r = input.read(chunk, n, chunk.length - n);
						if (r < 0)
							break;
						n += r;
					}
					// A stream whose length is a multiple of CHUNK_SIZE ends here, on a pass that
					// yields no bytes.
					if (n == 0)
						break;
					if (n < chunk.length) {
						byte[] last = new byte[n];
						System.arraycopy(chunk, 0, last, 0, n);
						chunk = last;
					}
					chunks.add(chunk);
					length += n;
					// A short chunk means the stream ended, so every earlier chunk is exactly
					// CHUNK_SIZE, which MemoryContent.read relies on.
					if (n < CHUNK_SIZE)
						break;
				}
			} finally {
				// The stream is closed even when reading fails, and content then stays null.
				input.close();
				input = null;
			}
			content = new MemoryContent(chunks, length);
		}
		return content;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public synchronized void close() {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
			input = null;
		}
		content = null;
	}

	/**
	 * Bytes in memory, kept as a list of chunks; every chunk but the last has the same size.
	 */
	public static class MemoryContent implements PDFContent {
		private final Vector<byte[]> chunks;
		private final long length;
		private final int chunkSize;

		public MemoryContent(byte[] data) {
			this(single(data), data.length);
		}

		MemoryContent(Vector<byte[]> chunks, long length) {
			this.chunks = chunks;
			this.length = length;
			// Math.max(1, ...) keeps the divisor nonzero when there are no chunks or the array is
			// empty; length is then 0 and read returns -1 before dividing.
			this.chunkSize = chunks.isEmpty() ? 1 : Math.max(1, chunks.get(0).length);
		}

		private static Vector<byte[]> single(byte[] data) {
			Vector<byte[]> v = new Vector<byte[]>();
			v.add(data);
			return v;
		}

		@Override
		public long length() {
			return length;
		}

		@Override
		public int read(long pos, byte[] buf, int off, int len) {
			if (pos < 0 || pos >= length)
				return -1;
			len = (int) Math.min(len, length - pos);
			int done = 0;
			while (done < len) {
				// With a chunk size of 65536, pos 70000 falls in chunk 1 at offset 4464. A read
				// that crosses a boundary takes the rest of one chunk and continues in the next.
				byte[] chunk = chunks.get((int) (pos / chunkSize));
				int at = (int) (pos % chunkSize);
				int n = Math.min(len - done, chunk.length - at);
				System.arraycopy(chunk, at, buf, off + done, n);
				done += n;
				pos += n;
			}
			return done;
		}
	}
}
