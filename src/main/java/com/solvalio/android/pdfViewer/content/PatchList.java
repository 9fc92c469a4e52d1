/*
 * Collects byte-range replacements and applies them, in start order, in one pass over a byte
 * array. For each patch, the bytes from the previous end through start inclusive are kept, then
 * the patch data is added, and copying resumes at end. For 10 bytes and a patch (3, 6, d), the
 * result is bytes 0..3, then d, then bytes 6..9.
 */
package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.util.ByteBuffer;

import java.util.Collections;
import java.util.Vector;

/*
 * Encapsulates an operation to edit a byte stream by replacing portions of it with new content.
 */
public class PatchList {
	private Vector patches;
	
	public void addPatch (int start, int end, byte data[]) {
		if (patches == null)
			patches = new Vector ();
		patches.add (new Patch (start, end, data));
	}
	
	/**
	 * True once any patch has been added.
	 */
	public boolean hasPatches () {
		return patches != null;
	}

	public byte[] applyPatches (byte contents[]) {
		if (patches == null || patches.size() == 0) 
			return contents;
		Collections.sort(patches);
		ByteBuffer bb = new ByteBuffer ();
		int lastPos = 0;
		for (int i = 0; i < patches.size(); i++) {
			Patch p = (Patch) patches.get(i);
			bb.append (contents, lastPos, p.start - lastPos + 1);
			bb.append (p.data);
			lastPos = p.end;
		}
		if (lastPos < contents.length) {
			bb.append (contents, lastPos, contents.length - lastPos);
		}
		
		return bb.toByteArray ();
	}
	private static class Patch implements Comparable {
		int start, end;
		byte data[];
		public Patch (int start, int end, byte data[]) {
			this.start = start;
			this.end = end;
			this.data = data;
		}
		// Orders patches by start position
		public int compareTo(Object obj) {
			Patch p = (Patch) obj;
			return (start > p.start) ? 1 : (start < p.start) ? -1 : 0;
		}
	}
}
