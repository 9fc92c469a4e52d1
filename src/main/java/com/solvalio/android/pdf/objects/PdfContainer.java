package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.path.XRefReader;

import java.util.Hashtable;
import java.util.Set;

/**
 * All PDF objects that contain other objects inherit this class. 
 *
 */
public abstract class PdfContainer extends PdfObject {

	/**
	 * The object that owns this object.
	 */
	protected PdfObject parent;
	
	/**
	 * Interface used to enumerate possible child objects in this container.
	 */
	public interface ObjectIterator {
		/**
		 * Should return true if there is a next child object.
		 * @return Whether or not there is a next child object.
		 */
		public boolean hasNext();
		
		/**
		 * Should return the next child object.
		 * @return The next child object.
		 */
		public PdfValue next();
	}
	
	/**
	 * Returns an ObjectIterator that can be used to iterate over the child objects of this container.
	 * @return An ObjectItrator for this container's children.
	 */
	public abstract ObjectIterator iterator();
	

	/**
	 * Container object classes must implement this method to return a copy of themselves.
	 * @return A copy of this object.
	 */
	public abstract PdfContainer clone();
	
	/**
	 * Return this container's value.
	 * @return It is safest to return a copy of this objects contents, preventing changes in the returning object from effecting this object.
	 */
	public abstract PdfValue getValue();
	
	/**
	 * Each object that implements PdfContainer will have to be resolved using this method.
	 * @param hshParsedIndirects A Hashtable of already parsed indirects.
	 * @throws PDFException If there is a problem decoding the object.
	 */
	public abstract void resolve (Hashtable hshParsedIndirects) throws PDFException;

	/**
	 * Resolve a reference with the given key.
	 * @param hshParsedIndirects A Hashtable of already parsed indirects.
	 * @param strKey The key to resolve.
	 * @throws PDFException If there is a problem decoding the object.
	 */
	public abstract void resolveWithKey(Hashtable hshParsedIndirects, String strKey) throws PDFException;

	/**
	 * Notify this object's parent that the object has changed.
	 */
	protected void notifyParent ()
	{
		// Changes travel up one level at a time. A container with no parent ends the chain.
		if (parent != null)
			parent.onChildChanged(this);
	}
	
	/**
	 * Set the parent for this object.
	 * @param parent The parent for this object.
	 */
	public void setParent (PdfObject parent)
	{
		// This only records the parent. The old parent is not told, and no change is signalled.
		this.parent = parent;
	}

	/**
	 * Collect all of the child objects of this container that are indirect objects.
	 */
	@Override
	protected void collectObjects(Set setObjects) throws PDFException {
		// Only references are recorded in the set. Each one is added before its target is visited,
		// so a cycle of references stops at the contains check. Direct child containers are walked
		// but never added.
		ObjectIterator iObjects = iterator();
		while (iObjects.hasNext()) {
			PdfValue object = iObjects.next();
			if (object instanceof PdfReference) {
				if (setObjects.contains(object)) {
					continue;
				}
				setObjects.add(object);
				PdfReference ref = (PdfReference)object;
				object = ref.getObject();
			}
			if (object instanceof PdfContainer) {
				((PdfContainer)object).collectObjects(setObjects);
			}
		}
	}
	
	/**
	 * When a child changes we just notify our parent.
	 */
	@Override
	public void onChildChanged(PdfValue obj) {
		notifyParent();
	}

	/**
	 * Return the reference that represents this object.
	 * @return The reference that represents this object.
	 */
	@Override
	public PdfReference getReference() {
		// A direct container has no reference of its own and reports the one of the nearest
		// enclosing object. It returns null when there is no parent.
		return parent != null ? parent.getReference() : null;
	}
	
	/**
	 * Return the object containing this object.
	 * @return The object containing this object.
	 */
	@Override
	public PdfObject getParent() {
		return parent;
	}

	/**
	 * Return the document containing this object.
	 * @return The document containing this object.
	 */
	@Override
	public XRefReader getDocument() {
		// The document is found through the parent chain, so this is null for a container with no
		// parent.
		return parent != null ? parent.getDocument() : null;
	}

	/**
	 * Interface used to iterate over the references contained in this container.
	 */
	public interface SlotIterator {
		/**
		 * Should return true if there is a next reference.
		 * @return Whether there is another reference.
		 */
		public boolean hasNextSlot();
		
		/**
		 * Should return the next reference.
		 * @return The next reference.
		 */
		public ReferenceSlot nextSlot();
	}
	
	/**
	 * Interface used to get or set a reference contained in this container.
	 */
	public interface ReferenceSlot {
		/**
		 * Should return the reference contained in this slot.
		 * @return The reference contained in this slot.
		 */
		public PdfReference getReference();
		
		/**
		 * Should set the reference for this slot.
		 * @param reference The reference to set for this slot.
		 */
		public void setReference(PdfReference reference);
	}

	/**
	 * Should return a slot iterator that will be used to iterate over the references contained in this container.
	 * @return A slot iterator for this container's references.
	 */
	public abstract SlotIterator slots();
}
