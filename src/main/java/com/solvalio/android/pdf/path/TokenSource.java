/*
 * Reads a PDFContent through a 4096-byte window that is reloaded whenever the absolute position
 * leaves it. Only fill() touches the window; seek, skip and reset just move pos, and the next read
 * or peek refills from there. Mark and reset save and restore that single position.
 */
package com.solvalio.android.pdf.path;

import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.util.ContentStreamBase;

import java.io.IOException;

/**
 * A buffered stream over the random-access content of a PDF file, starting at a given position.
 * Its position is the absolute file offset; it can seek and supports mark/reset.
 */
public class TokenSource extends ContentStreamBase {

	private static final int BUFFER_SIZE = 4096;

	private final PDFContent content;
	private final byte[] buffer = new byte[BUFFER_SIZE];
	private long bufferStart;
	private int bufferLength;
	private long pos;
	private long markPos;

	public TokenSource(PDFContent content, long pos) {
		this.content = content;
		// A negative start is clamped to 0. The mark starts at the start position, so a reset
		// before any mark returns there.
		this.pos = Math.max(0, pos);
		this.markPos = this.pos;
	}

	public PDFContent getContent() {
		return content;
	}

	/**
	 * Make sure pos lies in the buffer; false at the end of the content.
	 */
	private boolean fill() throws IOException {
		// The window is reused while pos lies inside it. For example, with bytes 0..4095 loaded, a
		// seek to 5000 reloads the window starting at 5000.
		if (pos >= bufferStart && pos < bufferStart + bufferLength)
			return true;
		bufferStart = pos;
		// The length is cleared before reading, so a failed or empty read leaves an empty window
		// and the next call tries again.
		bufferLength = 0;
		int n = content.read(pos, buffer, 0, buffer.length);
		if (n <= 0)
			return false;
		bufferLength = n;
		return true;
	}

	@Override
	public int read() throws IOException {
		if (!fill())
			return -1;
		return buffer[(int) (pos++ - bufferStart)] & 0xff;
	}

	@Override
	public int peek() throws IOException {
		if (!fill())
			return -1;
		return buffer[(int) (pos - bufferStart)] & 0xff;
	}

	@Override
	public void consumePeek() throws IOException {
		// This moves past the peeked byte without touching the buffer, and stops at the content
		// length.
		if (pos < content.length())
			++pos;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int done = 0;
		// Each pass copies at most what is left in the current window, so one call may span
		// several refills. The method returns -1 only when nothing was copied.
		while (done < len && fill()) {
			int at = (int) (pos - bufferStart);
			int n = Math.min(len - done, bufferLength - at);
			System.arraycopy(buffer, at, b, off + done, n);
			done += n;
			pos += n;
		}
		return done == 0 ? -1 : done;
	}

	@Override
	public long skip(long n) {
		// Skipping stops at the end of the content, and a negative n skips nothing. seek, unlike
		// this, does not clamp at the end.
		long target = Math.min(content.length(), pos + Math.max(0, n));
		long skipped = target - pos;
		pos = target;
		return skipped;
	}

	@Override
	public int available() {
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, content.length() - pos));
	}

	@Override
	public long position() {
		return pos;
	}

	public void seek(long newPos) {
		pos = Math.max(0, newPos);
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readLimit) {
		// readLimit is ignored, since any saved position can be restored.
		markPos = pos;
	}

	@Override
	public synchronized void reset() {
		pos = markPos;
	}
}
