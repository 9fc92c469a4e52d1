/*
 * Gives random access to a PDF file's bytes. getContent opens the file read-only once and returns
 * the same FileContent until close. close closes the file and clears the content, so the next
 * getContent opens the file again.
 */
package com.solvalio.android.pdf.source;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A PDF document read from a file; the file is opened on the first getContent() and read on demand.
 */
public class FilePDFSource implements PDFSource {

	private final String path;
	private FileContent content;

	public FilePDFSource(String path) {
		this.path = path;
	}

	@Override
	public synchronized PDFContent getContent() throws IOException {
		if (content == null)
			content = new FileContent(new RandomAccessFile(path, "r"));
		return content;
	}

	@Override
	public String getName() {
		return new File(path).getName();
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public synchronized void close() {
		if (content != null) {
			try {
				content.file.close();
			} catch (IOException e) {
			}
			content = null;
		}
	}

	@Override
	public String toString() {
		return path;
	}

	private static class FileContent implements PDFContent {
		final RandomAccessFile file;
		final long length;

		FileContent(RandomAccessFile file) throws IOException {
			this.file = file;
			this.length = file.length();
		}

		@Override
		public long length() {
			return length;
		}

		@Override
		public int read(long pos, byte[] buf, int off, int len) throws IOException {
			// Reads are clamped to the file length taken at open: with length 100, pos 90 and len
			// 50, only 10 bytes are read.
			if (pos < 0 || pos >= length)
				return -1;
			len = (int) Math.min(len, length - pos);
			// Seek and read share one file pointer, so concurrent readers must not interleave
			// between the two calls.
			synchronized (file) {
				file.seek(pos);
				int done = 0;
				while (done < len) {
					int n = file.read(buf, off + done, len - done);
					if (n < 0)
						break;
					done += n;
				}
				return done;
			}
		}
	}
}
