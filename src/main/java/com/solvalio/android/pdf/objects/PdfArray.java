package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A PDF array. get/getItem resolve references, getRaw does not. Editing marks the owner modified.
 */
public class PdfArray extends PdfContainer {

	/** The items as stored (a Vector: pages are read by render threads while the UI edits). */
	protected final Vector<PdfValue> items = new Vector<PdfValue>();

	public PdfArray() {
	}

	public int size() {
		return items.size();
	}

	/** The item, with a reference resolved. */
	public PdfValue get(int index) throws PDFException {
		// A reference is replaced by the object it points to.
		PdfValue v = items.get(index);
		if (v instanceof PdfReference)
			v = ((PdfReference) v).getObject();
		return v;
	}

	public PdfValue getItem(int index) throws PDFException {
		return get(index);
	}

	/** The item as stored. */
	public PdfValue getRaw(int index) {
		return items.get(index);
	}

	/** See PdfDictionary.put: indirect objects are stored as references, new streams made indirect. */
	private PdfValue adopt(PdfValue value) {
		// Null is stored as PdfNull, so items never hold null, which indexOf's v.equals relies on.
		return PdfDictionary.adopt(this, value != null ? value : new PdfNull());
	}

	public void add(PdfValue value) {
		items.add(adopt(value));
		// Every edit notifies the owner, which marks it modified.
		notifyParent();
	}

	public void set(int index, PdfValue value) {
		items.set(index, adopt(value));
		notifyParent();
	}

	public void insert(PdfValue value, int index) {
		items.add(index, adopt(value));
		notifyParent();
	}

	public PdfValue remove(int index) {
		PdfValue old = items.remove(index);
		notifyParent();
		return old;
	}

	/** Remove the first item equal to value (a reference, or an indirect object by its reference); true when one was removed. */
	public boolean remove(PdfValue value) {
		int i = indexOf(value);
		if (i < 0)
			return false;
		remove(i);
		return true;
	}

	/** Index of the first item equal to value (an indirect object matches its reference), or -1. */
	public int indexOf(PdfValue value) {
		// An indirect object's parent is its reference, and the array stores that reference, so
		// the search looks for the reference.
		if (value instanceof PdfContainer && ((PdfContainer) value).getParent() instanceof PdfReference)
			value = ((PdfContainer) value).getParent();
		for (int i = 0; i < items.size(); i++) {
			PdfValue v = items.get(i);
			// Identity is checked first, then equals.
			if (v == value || v.equals(value))
				return i;
		}
		return -1;
	}

	/** Add the dictionary by reference (its own or a new indirect object) and return the reference. */
	public PdfReference addReference(PdfDictionary dict) {
		PdfReference ref = PdfDictionary.indirect(this, dict);
		// When no reference is made, the dictionary is stored directly and null is returned.
		add(ref != null ? (PdfValue) ref : dict);
		return ref;
	}

	public PdfReference insertReference(PdfDictionary dict, int index) {
		PdfReference ref = PdfDictionary.indirect(this, dict);
		insert(ref != null ? (PdfValue) ref : dict, index);
		return ref;
	}

	/** Mark this array changed (true notifies the owner). */
	public void setModified(boolean modified) {
		// False does nothing; there is no flag to clear.
		if (modified)
			notifyParent();
	}

	// ---- PdfContainer

	@Override
	public ObjectIterator iterator() {
		// The iterator walks a copy made now, so edits during iteration are neither seen nor make
		// it throw.
		final Object[] snapshot = items.toArray();
		return new ObjectIterator() {
			int pos;

			public boolean hasNext() {
				return pos < snapshot.length;
			}

			public PdfValue next() {
				return (PdfValue) snapshot[pos++];
			}
		};
	}

	@Override
	public SlotIterator slots() {
		// Indexes are fixed when slots() is called; each slot re-reads its index, and getReference
		// gives null when that item is no longer a reference.
		final List<Integer> refIndexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) instanceof PdfReference)
				refIndexes.add(i);
		return new SlotIterator() {
			int pos;

			public boolean hasNextSlot() {
				return pos < refIndexes.size();
			}

			public ReferenceSlot nextSlot() {
				final int index = refIndexes.get(pos++);
				return new ReferenceSlot() {
					public PdfReference getReference() {
						PdfValue v = items.get(index);
						return v instanceof PdfReference ? (PdfReference) v : null;
					}

					public void setReference(PdfReference reference) {
						// A replaced reference notifies the owner like any edit.
						items.set(index, reference);
						notifyParent();
					}
				};
			}
		};
	}

	@Override
	public PdfContainer clone() {
		PdfArray copy = new PdfArray();
		for (PdfValue v : items) {
			// Containers are copied and reparented to the copy; other values are shared with this
			// array.
			if (v instanceof PdfContainer)
				v = v.copy();
			if (v instanceof PdfContainer)
				((PdfContainer) v).setParent(copy);
			copy.items.add(v);
		}
		return copy;
	}

	@Override
	public PdfValue getValue() {
		// A copy, so editing the result leaves this array unchanged.
		return clone();
	}

	@Override
	public PdfValue copy() {
		return clone();
	}

	@Override
	public void resolve(Hashtable hshParsedIndirects) throws PDFException {
		for (int i = 0; i < items.size(); i++) {
			PdfValue v = items.get(i);
			// A reference is replaced only when the table holds its parsed object; otherwise it
			// stays. Nested containers are resolved in turn.
			if (v instanceof PdfReference && hshParsedIndirects != null && hshParsedIndirects.get(v) instanceof PdfValue)
				items.set(i, (PdfValue) hshParsedIndirects.get(v));
			else if (v instanceof PdfContainer)
				((PdfContainer) v).resolve(hshParsedIndirects);
		}
	}

	/** Arrays have no keys: the key is an index. */
	@Override
	public void resolveWithKey(Hashtable hshParsedIndirects, String strKey) throws PDFException {
		// The key is the index as text: a non-number or an out-of-range index throws.
		int i = Integer.parseInt(strKey.trim());
		PdfValue v = items.get(i);
		if (v instanceof PdfReference && hshParsedIndirects != null && hshParsedIndirects.get(v) instanceof PdfValue)
			items.set(i, (PdfValue) hshParsedIndirects.get(v));
	}

	// ---- comparison and output

	@Override
	public boolean isEqualTo(PdfValue other) throws PDFException {
		if (other == this)
			return true;
		if (!(other instanceof PdfArray))
			return false;
		PdfArray a = (PdfArray) other;
		// Sizes must match; items are then compared pairwise, so order matters.
		if (a.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isEqualTo(a.items.get(i)))
				return false;
		return true;
	}

	/** Writes "[a b c]". */
	@Override
	public void writeStream(PdfWriter writer, PdfEncryption enc, int objNum, int genNum) throws IOException, PDFException {
		writer.write('[');
		for (int i = 0; i < items.size(); i++) {
			// Single spaces between items, none inside the brackets.
			if (i > 0)
				writer.write(' ');
			items.get(i).writeStream(writer, enc, objNum, genNum);
		}
		writer.write(']');
	}

	@Override
	public void encryptInPlace(PdfEncryption enc, int objNum, int genNum) throws PDFException {
		for (PdfValue v : items)
			v.encryptInPlace(enc, objNum, genNum);
	}

	@Override
	public String toString() {
		return toPdfString();
	}

	/** Append "[a b c] " to a content stream. */
	public static void writeFloatArray(PageContentWriter writer, float[] values) {
		StringBuilder sb = new StringBuilder("["); //$NON-NLS-1$
		// A null array writes "[] ".
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(PdfNumber.format(values[i]));
		}
		// The trailing space separates the array from the operator that follows.
		sb.append("] "); //$NON-NLS-1$
		writer.writeString(sb.toString());
	}
}
