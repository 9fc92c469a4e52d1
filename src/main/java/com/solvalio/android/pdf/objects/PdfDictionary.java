package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.path.XRefReader;
import com.solvalio.android.pdf.util.PdfWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A PDF dictionary. Entries are stored under their own spelling; a read finds the exact key first, then one that
 * differs only in case (callers ask for "filter" or "decodeparms"), so /CA and /ca stay two entries. The getters (get, getEntry, lookup...) resolve references; getRaw does not.
 * Editing marks the owning document modified (through the parent chain); a dictionary without parent, as the
 * parser builds it, notifies nobody.
 */
public class PdfDictionary extends PdfContainer {

	/** Key to value (raw: references are kept). */
	protected Hashtable<String, PdfValue> entries = new Hashtable<String, PdfValue>();

	/** Key to its spelling for writing. */
	protected Hashtable<String, String> keyNames = new Hashtable<String, String>();

	public PdfDictionary() {
	}

	/** The stored key for key: the same spelling, else one that differs only in case; key itself when absent. */
	private String keyFor(String key) {
		if (!entries.containsKey(key))
			for (String k : entries.keySet())
				if (k.equalsIgnoreCase(key))
					return k;
		return key;
	}

	// ---- reading

	/** The value, with a reference resolved; null when absent. */
	public PdfObject get(String key) throws PDFException {
		PdfValue value = getEntry(key);
		// A value that is some other PdfValue, not a PdfObject, reads as null here; getEntry still
		// returns it.
		return value instanceof PdfObject ? (PdfObject) value : null;
	}

	/** The value, with a reference resolved; null when absent. */
	public PdfValue getEntry(String key) throws PDFException {
		PdfValue value = entries.get(keyFor(key));
		// One reference is followed; the stored entry itself stays a reference.
		if (value instanceof PdfReference)
			value = ((PdfReference) value).getObject();
		return value;
	}

	public PdfValue getObject(String key) throws PDFException {
		return getEntry(key);
	}

	public PdfValue lookup(String key) throws PDFException {
		return getEntry(key);
	}

	public PdfValue getValue(String key) throws PDFException {
		return getEntry(key);
	}

	/** The value as stored: a reference is not resolved. */
	public PdfValue getRaw(String key) {
		return entries.get(keyFor(key));
	}

	/** The text of a string (or name) entry, or null. */
	public String getString(String key) throws PDFException {
		PdfValue value = getEntry(key);
		return value != null ? value.getText() : null;
	}

	public boolean containsKey(String key) {
		return entries.containsKey(keyFor(key));
	}

	public int size() {
		return entries.size();
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/** The keys, in their original spelling. */
	public Enumeration keys() {
		final Enumeration<String> e = entries.keys();
		return new Enumeration<String>() {
			public boolean hasMoreElements() {
				return e.hasMoreElements();
			}

			public String nextElement() {
				String k = e.nextElement();
				String name = keyNames.get(k);
				// Falls back to the stored key when no spelling was recorded.
				return name != null ? name : k;
			}
		};
	}

	/** The values as stored (references not resolved). */
	public Enumeration elements() {
		return entries.elements();
	}

	public Enumeration values() {
		return entries.elements();
	}

	// ---- writing

	/**
	 * Set an entry (null removes it). An indirect object (a container whose parent is its reference) is stored
	 * as its reference; a new stream is made indirect when the document is known; another container becomes a
	 * child of this dictionary.
	 */
	public void put(String key, PdfValue value) {
		if (value == null) {
			remove(key);
			return;
		}
		// The key is stored exactly as given, not through keyFor. So put("filter") next to an
		// existing "Filter" adds a second entry rather than replacing it.
		entries.put(key, adopt(this, value));
		keyNames.put(key, key);
		// The owner is notified after the entry is stored, so it sees the new state.
		notifyParent();
	}

	/** The value to store in owner: see put. */
	static PdfValue adopt(PdfContainer owner, PdfValue value) {
		// Order matters. An indirect container is replaced by its reference before anything else,
		// so it keeps the reference as its parent and is never re-parented here.
		if (value instanceof PdfContainer) {
			PdfContainer c = (PdfContainer) value;
			if (c.getParent() instanceof PdfReference)
				return (PdfReference) c.getParent();
			// A stream with no known document stays direct and becomes a child, like any other
			// container.
			if (value instanceof PdfStream) {
				XRefReader doc = owner.getDocument();
				if (doc != null)
					return doc.createReference(value);
			}
			// From now on, edits of c are reported to owner.
			c.setParent(owner);
		}
		return value;
	}

	public void set(String key, PdfValue value) {
		put(key, value);
	}

	public void setEntry(String key, PdfValue value) {
		put(key, value);
	}

	/** Store the stream as a new indirect object (or under its existing reference). */
	public PdfReference putStream(String key, PdfStream stream) {
		return putReference(key, stream);
	}

	/**
	 * Store the dictionary by reference: its own reference when it is already an indirect object, else a new
	 * indirect object of this document. Without a document the dictionary is stored directly (returns null).
	 */
	public PdfReference putReference(String key, PdfDictionary dict) {
		// A null ref means neither side has a document, and the dictionary is then stored
		// directly.
		PdfReference ref = indirect(this, dict);
		if (ref != null)
			put(key, ref);
		else
			put(key, dict);
		return ref;
	}

	/** The reference of an indirect dictionary, or a new one in the document of owner or dict. */
	static PdfReference indirect(PdfContainer owner, PdfDictionary dict) {
		if (dict.getParent() instanceof PdfReference)
			return (PdfReference) dict.getParent();
		// The owner's document takes precedence; dict's own document is used only when the owner
		// has none.
		XRefReader doc = owner.getDocument();
		if (doc == null)
			doc = dict.getDocument();
		return doc != null ? doc.createReference(dict) : null;
	}

	public PdfValue remove(String key) {
		// Goes through keyFor, so remove("filter") removes a stored "Filter". The owner is
		// notified only when something was actually removed.
		String k = keyFor(key);
		keyNames.remove(k);
		PdfValue old = entries.remove(k);
		if (old != null)
			notifyParent();
		return old;
	}

	public PdfValue removeEntry(String key) {
		return remove(key);
	}

	/** Mark this dictionary changed (true notifies the owner). */
	public void setModified(boolean modified) {
		// False does nothing: there is no flag to clear.
		if (modified)
			notifyParent();
	}

	// ---- copying and merging

	/** A copy: direct containers are copied, references are shared. */
	@Override
	public PdfContainer clone() {
		PdfDictionary copy = new PdfDictionary();
		copyEntriesInto(copy);
		return copy;
	}

	protected void copyEntriesInto(PdfDictionary copy) {
		for (Map.Entry<String, PdfValue> e : entries.entrySet()) {
			PdfValue v = e.getValue();
			// References are shared, so the copy points at the same indirect objects; direct
			// containers are copied through copy().
			if (v instanceof PdfContainer && !(v instanceof PdfReference))
				v = v.copy();
			if (v instanceof PdfContainer)
				((PdfContainer) v).setParent(copy);
			copy.entries.put(e.getKey(), v);
		}
		// Spellings carry over, so the copy writes its keys the same way.
		copy.keyNames.putAll(keyNames);
	}

	@Override
	public PdfValue getValue() {
		return clone();
	}

	@Override
	public PdfValue copy() {
		return getValue();
	}

	/**
	 * Add the entries of another document's dictionary that this one lacks (sub-dictionaries such as /Font are
	 * merged key by key). References of the other document are imported through importMap (old ref to new ref).
	 */
	public void mergeFrom(PdfDictionary other, Hashtable importMap) throws PDFException {
		// Existing entries always win and only missing keys are added. Sub-dictionaries (not
		// streams) present on both sides are merged recursively.
		XRefReader doc = getDocument();
		for (Enumeration e = other.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// getEntry follows references, so a sub-dictionary held by reference is merged in
			// place, and every other holder of that reference sees the change.
			PdfValue mine = getEntry(key);
			PdfValue theirs = other.getEntry(key);
			if (mine instanceof PdfDictionary && theirs instanceof PdfDictionary && !(mine instanceof PdfStream)) {
				((PdfDictionary) mine).mergeFrom((PdfDictionary) theirs, importMap);
			} else if (mine == null) {
				// getRaw keeps the reference, so importValue can map it instead of copying its
				// target.
				put(key, importValue(doc, other.getRaw(key), importMap));
			}
		}
	}

	private static PdfValue importValue(XRefReader doc, PdfValue value, Hashtable importMap) throws PDFException {
		// With no document, containers are copied and references are kept as they are.
		if (doc == null || value == null)
			return value instanceof PdfContainer ? value.copy() : value;
		if (value instanceof PdfReference) {
			PdfReference ref = (PdfReference) value;
			// A reference into this same document is already valid here.
			if (ref.getDocument() == doc)
				return ref;
			// The map lets repeated imports of one object share a single new reference.
			PdfValue mapped = importMap != null ? (PdfValue) importMap.get(ref) : null;
			if (mapped != null)
				return mapped;
			PdfValue target = ref.getTarget();
			// A reference with no target becomes PdfNull, which writeDictionary leaves out.
			// Without a map, a fresh table is used, so nothing is remembered across calls.
			return target != null ? doc.importReference(ref, target, importMap != null ? importMap : new Hashtable()) : new PdfNull();
		}
		if (value instanceof PdfContainer) {
			PdfValue copy = value.copy();
			doc.copyReferences(copy, importMap != null ? importMap : new Hashtable());
			return copy;
		}
		return value;
	}

	/**
	 * Add to into the entries of from that it lacks; dictionaries present in both are merged recursively.
	 */
	public static void merge(PdfDictionary into, PdfDictionary from) throws PDFException {
		// A null on either side makes this a no-op.
		if (into == null || from == null)
			return;
		for (Enumeration e = from.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			PdfValue mine = into.getEntry(key);
			if (mine == null) {
				PdfValue v = from.getRaw(key);
				// Containers are copied so into never shares a direct container with from.
				// References are kept as is, with no import, unlike mergeFrom.
				into.put(key, v instanceof PdfContainer ? v.copy() : v);
			} else if (mine instanceof PdfDictionary && !(mine instanceof PdfStream)) {
				PdfValue theirs = from.getEntry(key);
				if (theirs instanceof PdfDictionary && !(theirs instanceof PdfStream))
					merge((PdfDictionary) mine, (PdfDictionary) theirs);
			}
		}
	}

	// ---- PdfContainer

	@Override
	public ObjectIterator iterator() {
		// Iterates over a snapshot of the raw values, so edits made during the walk are neither
		// seen nor disturb it.
		final Iterator<PdfValue> it = new ArrayList<PdfValue>(entries.values()).iterator();
		return new ObjectIterator() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public PdfValue next() {
				return it.next();
			}
		};
	}

	@Override
	public SlotIterator slots() {
		// Keys are collected up front, so setReference during the walk cannot disturb it.
		final List<String> refKeys = new ArrayList<String>();
		for (Map.Entry<String, PdfValue> e : entries.entrySet())
			if (e.getValue() instanceof PdfReference)
				refKeys.add(e.getKey());
		final Iterator<String> it = refKeys.iterator();
		return new SlotIterator() {
			public boolean hasNextSlot() {
				return it.hasNext();
			}

			public ReferenceSlot nextSlot() {
				final String k = it.next();
				return new ReferenceSlot() {
					public PdfReference getReference() {
						// Reads the current value, so the slot reflects any replacement made after
						// it was handed out.
						PdfValue v = entries.get(k);
						return v instanceof PdfReference ? (PdfReference) v : null;
					}

					public void setReference(PdfReference reference) {
						// Hashtable rejects null, so a null reference throws NullPointerException.
						entries.put(k, reference);
						notifyParent();
					}
				};
			}
		};
	}

	/** Replace references found in the table (reference to object) by their objects, throughout. */
	@Override
	public void resolve(Hashtable hshParsedIndirects) throws PDFException {
		// Iterates over a copy of the keys because resolveKey replaces values during the loop.
		for (String k : new ArrayList<String>(entries.keySet()))
			resolveKey(hshParsedIndirects, k);
	}

	@Override
	public void resolveWithKey(Hashtable hshParsedIndirects, String strKey) throws PDFException {
		// Goes through keyFor, so the key may differ from the stored one in case.
		resolveKey(hshParsedIndirects, keyFor(strKey));
	}

	private void resolveKey(Hashtable table, String k) {
		PdfValue v = entries.get(k);
		// Only a reference whose table value is a PdfValue is replaced; others stay references. A
		// replaced object is not descended into, while a direct container is resolved recursively.
		if (v instanceof PdfReference && table != null && table.get(v) instanceof PdfValue) {
			entries.put(k, (PdfValue) table.get(v));
		} else if (v instanceof PdfContainer) {
			((PdfContainer) v).resolve(table);
		}
	}

	// ---- comparison and output

	/** Same keys and equal values (references compare as references). */
	@Override
	public boolean isEqualTo(PdfValue other) throws PDFException {
		if (other == this)
			return true;
		// A stream and a plain dictionary are never equal, even with the same entries.
		if (!(other instanceof PdfDictionary) || (other instanceof PdfStream) != (this instanceof PdfStream))
			return false;
		PdfDictionary d = (PdfDictionary) other;
		if (d.entries.size() != entries.size())
			return false;
		for (Map.Entry<String, PdfValue> e : entries.entrySet()) {
			// Keys must match exactly, case included, unlike reads. Values are raw, so references
			// are not followed.
			PdfValue o = d.entries.get(e.getKey());
			// Hashtable holds no null values, so null here means the key is missing.
			if (o == null || !e.getValue().isEqualTo(o))
				return false;
		}
		return true;
	}

	/** The original keys, /Type and /Subtype first, then alphabetical: the output does not depend on hashing. */
	protected List<String> sortedKeys() {
		List<String> keys = new ArrayList<String>(entries.keySet());
		Collections.sort(keys, new Comparator<String>() {
			public int compare(String a, String b) {
				int ra = rank(a), rb = rank(b);
				// Example: Subtype, A, Type sort as Type, Subtype, A. Other keys compare by char
				// code, so "B" comes before "a".
				return ra != rb ? ra - rb : a.compareTo(b);
			}

			private int rank(String k) {
				// Case is ignored for the rank, so /type and /subtype also come first.
				return k.equalsIgnoreCase("type") ? 0 : k.equalsIgnoreCase("subtype") ? 1 : 2; //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		return keys;
	}

	/** Writes "<</Key value /Key2 value>>"; null values are left out. */
	@Override
	public void writeStream(PdfWriter writer, PdfEncryption enc, int objNum, int genNum) throws IOException, PDFException {
		writeDictionary(writer, enc, objNum, genNum);
	}

	/** The dictionary part only (a stream's body is not written). */
	protected final void writeDictionary(PdfWriter writer, PdfEncryption enc, int objNum, int genNum) throws IOException, PDFException {
		writer.write("<<"); //$NON-NLS-1$
		boolean first = true;
		for (String k : sortedKeys()) {
			PdfValue v = entries.get(k);
			// In PDF a null entry means the same as an absent key, so it is not written.
			if (v == null || v instanceof PdfNull)
				continue;
			if (!first)
				writer.write(' ');
			first = false;
			String name = keyNames.get(k);
			PdfName.write(writer, name != null ? name : k);
			writer.write(' ');
			// objNum/genNum belong to the enclosing indirect object; nested strings are encrypted
			// with those numbers.
			v.writeStream(writer, enc, objNum, genNum);
		}
		writer.write(">>"); //$NON-NLS-1$
	}

	/** Encrypt the strings of the direct values in place. */
	@Override
	public void encryptInPlace(PdfEncryption enc, int objNum, int genNum) throws PDFException {
		for (PdfValue v : entries.values())
			v.encryptInPlace(enc, objNum, genNum);
	}

	/** The dictionary in PDF syntax (for a stream, without the body). */
	@Override
	public String toString() {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		try {
			// No encryption and object numbers 0: the plain syntax.
			writeDictionary(new PdfWriter(bos), null, 0, 0);
		} catch (IOException e) {
			return super.toString();
		}
		// ISO-8859-1 maps each byte to one char, so any bytes survive the conversion.
		return new String(bos.toByteArray(), java.nio.charset.Charset.forName("ISO-8859-1")); //$NON-NLS-1$
	}
}
