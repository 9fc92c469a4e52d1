package com.solvalio.android.pdf.util;

import com.solvalio.android.pdf.objects.PdfReference;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Objects made from PDF objects, keyed by the objects' references. Entries go when their reference is no longer
 * used (weak keys) or memory runs low (soft values).
 */
public class ReferenceCache {

	/**
	 * WeakHashMap matches keys with equals, so an equal but distinct reference finds the entry.
	 * The entry goes once the stored key object itself is no longer reachable.
	 */
	private final Map<PdfReference, SoftReference<Object>> map = new WeakHashMap<PdfReference, SoftReference<Object>>();

	public synchronized Object get(PdfReference ref) {
		if (ref == null) {
			return null;
		}
		SoftReference<Object> value = map.get(ref);
		// A cleared soft value gives null, the same as a miss.
		return value != null ? value.get() : null;
	}

	public synchronized void put(PdfReference ref, Object value) {
		if (ref != null) {
			map.put(ref, new SoftReference<Object>(value));
		}
	}

	public synchronized void clear() {
		map.clear();
	}
}
