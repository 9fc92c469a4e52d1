/*
 * Holds a PDF value that is either given at once or made by a Loader on first access, so building
 * an object can wait until it is needed. Each container operation goes through getWrapped, which
 * loads at most once and hands the current parent to a loaded container. When the value is absent
 * or not a container, operations fall back to empty iterators, no-ops or a written "null".
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.crypto.PdfEncryption;
import com.solvalio.android.pdf.util.PdfWriter;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A placeholder for an object that is loaded later; getWrapped() gives the object. The container methods
 * pass through to it.
 */
public class PdfDeferredObject extends PdfContainer {

	/** Loads the object on first use. */
	public interface Loader {
		public PdfValue load() throws PDFException;
	}

	private PdfValue wrapped;
	private Loader loader;

	public PdfDeferredObject(PdfValue wrapped) {
		this.wrapped = wrapped;
	}

	public PdfDeferredObject(Loader loader) {
		this.loader = loader;
	}

	/**
	 * Synchronized so that concurrent first calls run the loader once. The loader is dropped after
	 * use, so a load that returns null is not retried; if load throws, the loader stays and the
	 * next call tries again.
	 */
	public synchronized PdfValue getWrapped() throws PDFException {
		if (wrapped == null && loader != null) {
			wrapped = loader.load();
			loader = null;
			// A parent set before loading is passed on here, because setParent could only forward
			// it to a value already loaded.
			if (wrapped instanceof PdfContainer && parent != null)
				((PdfContainer) wrapped).setParent(parent);
		}
		return wrapped;
	}

	private PdfContainer container() {
		PdfValue w = getWrapped();
		return w instanceof PdfContainer ? (PdfContainer) w : null;
	}

	@Override
	public void setParent(PdfObject parent) {
		super.setParent(parent);
		if (wrapped instanceof PdfContainer)
			((PdfContainer) wrapped).setParent(parent);
	}

	@Override
	public PdfValue resolve() throws PDFException {
		return getWrapped();
	}

	@Override
	public ObjectIterator iterator() {
		PdfContainer c = container();
		if (c != null)
			return c.iterator();
		return new ObjectIterator() {
			public boolean hasNext() {
				return false;
			}

			public PdfValue next() {
				return null;
			}
		};
	}

	@Override
	public SlotIterator slots() {
		PdfContainer c = container();
		if (c != null)
			return c.slots();
		return new SlotIterator() {
			public boolean hasNextSlot() {
				return false;
			}

			public ReferenceSlot nextSlot() {
				return null;
			}
		};
	}

	/**
	 * Forces a load, and the copy holds a copy of the loaded value rather than the loader.
	 */
	@Override
	public PdfContainer clone() {
		PdfValue w = getWrapped();
		return new PdfDeferredObject(w != null ? w.copy() : null);
	}

	@Override
	public PdfValue getValue() {
		PdfValue w = getWrapped();
		return w != null ? w.copy() : null;
	}

	@Override
	public PdfValue copy() {
		return getValue();
	}

	@Override
	public void resolve(Hashtable hshParsedIndirects) throws PDFException {
		PdfContainer c = container();
		if (c != null)
			c.resolve(hshParsedIndirects);
	}

	@Override
	public void resolveWithKey(Hashtable hshParsedIndirects, String strKey) throws PDFException {
		PdfContainer c = container();
		if (c != null)
			c.resolveWithKey(hshParsedIndirects, strKey);
	}

	/**
	 * Compares the loaded values; an absent value equals nothing, not even another absent one.
	 */
	@Override
	public boolean isEqualTo(PdfValue other) throws PDFException {
		PdfValue w = getWrapped();
		if (other instanceof PdfDeferredObject)
			other = ((PdfDeferredObject) other).getWrapped();
		return w != null && w.isEqualTo(other);
	}

	@Override
	public void writeStream(PdfWriter writer, PdfEncryption enc, int objNum, int genNum) throws IOException, PDFException {
		PdfValue w = getWrapped();
		if (w != null)
			w.writeStream(writer, enc, objNum, genNum);
		else
			writer.write("null"); //$NON-NLS-1$
	}

	@Override
	public void encryptInPlace(PdfEncryption enc, int objNum, int genNum) throws PDFException {
		PdfValue w = getWrapped();
		if (w != null)
			w.encryptInPlace(enc, objNum, genNum);
	}

	@Override
	public String toString() {
		PdfValue w = getWrapped();
		return String.valueOf(w);
	}
}
