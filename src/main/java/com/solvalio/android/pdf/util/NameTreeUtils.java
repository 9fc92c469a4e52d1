/*
 * Reads and edits PDF name trees. Leaf nodes hold a sorted Names array of alternating key and
 * value entries, intermediate nodes hold Kids, and an optional Limits array gives each subtree's
 * lowest and highest key. findName and removeName descend by checking Limits and then trying kids
 * in order, while insertName keeps keys sorted and widens Limits on the way down. collectNames
 * merges one tree into another through findName and insertName, and hasJavaScriptNames drops a
 * reserved entry from the catalog's JavaScript tree through removeXfaCheckName.
 */
package com.solvalio.android.pdf.util;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;

import java.util.Hashtable;

public class NameTreeUtils {
	public static final String NAMES_KEY = "Names";
	private static final String LIMITS_KEY = "Limits";
	private static final String KIDS_KEY = "Kids";

	// Copies every name of the node's tree into doc's tree, adding a numeric suffix on collision;
	// returns a map from each original name to the name it was stored under when renamed.
	public static Hashtable collectNames(PdfDictionary doc, PdfDictionary node) throws PDFException {
		Hashtable renames = new Hashtable();
		PdfArray names = (PdfArray)node.lookup(NAMES_KEY);
		if (names != null) {
			// Testing i + 1 < size stops before a trailing key that has no value.
			for (int i = 0; i + 1 < names.size(); i += 2) {
				String xfaNameKey = ((PdfString)names.get(i)).getString();

				PdfValue xfaObj = names.get(i + 1);

				PdfString nameToSearch = new PdfString(xfaNameKey);

				boolean nameCollision = false;
				int nameCollisionPostfix = 0;
				// Suffixes are tried from 0 upwards until a free name is found: if "A" and "A_0"
				// are already taken, the value is stored under "A_1" and the map gets A -> A_1.
				// Names inserted earlier in the same merge count as taken too.
				while (findName(doc, nameToSearch) != null) {
					nameToSearch = new PdfString(xfaNameKey + "_" + nameCollisionPostfix);
					nameCollisionPostfix++;
					nameCollision = true;
				}
				insertName(doc, nameToSearch, xfaObj);
				if (nameCollision) {
					renames.put(xfaNameKey, nameToSearch.stringValue());
				}
			}
		}

		// Kids are merged after this node's own names, depth first, and a later rename of the same
		// original name overwrites the earlier map entry.
		PdfArray kids = (PdfArray)node.lookup(KIDS_KEY);
		if (kids != null) {
			for (int i = 0; i < kids.size(); ++i) {
				renames.putAll(collectNames(doc, (PdfDictionary)kids.get(i)));
			}
		}
		
		return renames;
	}

	/**
	 * Inserts or replaces one entry, assuming the tree's keys are in compareTo order. A node with
	 * Names is treated as a leaf, and a node with neither Names nor Kids becomes a new one-entry
	 * leaf.
	 */
	public static void insertName(PdfDictionary obj, PdfString nameKey, PdfValue nameObj) throws PDFException {
		PdfArray names = (PdfArray)obj.lookup(NAMES_KEY);
		if (names != null) {
			for (int i = 0; i < names.size(); i += 2) {
				PdfString name = (PdfString)names.get(i);
				// An equal key replaces the stored value in place, so the array length and Limits
				// are unchanged.
				if (nameKey.compareTo(name) == 0) {
					names.set(i, nameKey);
					names.set(i + 1, nameObj);
					return;
				} else if (nameKey.compareTo(name) < 0) {
					names.insert(nameKey, i);
					names.insert(nameObj, i + 1);

					// Only a new first key can lower the leaf's range; inserting in the middle
					// leaves Limits valid.
					if (i == 0) {
						PdfArray limits = (PdfArray)obj.lookup(LIMITS_KEY);
						if (limits != null) {
							limits.set(0, nameKey);
						}
					}
					return;
				}
			}

			// Reaching here means the key is greater than every stored key, so it goes last and
			// becomes the upper limit.
			names.add(nameKey);
			names.add(nameObj);

			PdfArray limits = (PdfArray)obj.lookup(LIMITS_KEY);
			if (limits != null) {
				limits.set(1, nameKey);
			}
			return;
		}

		PdfArray kids = (PdfArray)obj.lookup(KIDS_KEY);
		if (kids != null) {
			for (int i = 0; i < kids.size(); ++i) {
				PdfDictionary kid = (PdfDictionary)kids.get(i);
				// The first kid whose upper limit is at least the key takes it, and its lower
				// limit is lowered if the key falls below it. Each kid is expected to carry a
				// two-element Limits array.
				PdfArray limits = (PdfArray)kid.lookup(LIMITS_KEY);
				PdfString limitTo = (PdfString)limits.get(1);
				if (nameKey.compareTo(limitTo) <= 0) {
					if (nameKey.compareTo((PdfString)limits.get(0)) < 0) {
						limits.set(0, nameKey);
					}
					insertName(kid, nameKey, nameObj);
					return;
				}
			}

			// A key above every kid's range goes into the last kid, whose upper limit is raised to
			// the key first.
			PdfDictionary lastKid = (PdfDictionary)kids.get(kids.size() - 1);
			((PdfArray)lastKid.lookup(LIMITS_KEY)).set(1, nameKey);
			insertName(lastKid, nameKey, nameObj);
		} else {
			names = new PdfArray();
			obj.set(NAMES_KEY, names);
			names.add(nameKey);
			names.add(nameObj);

			PdfArray limits = new PdfArray();
			limits.add(nameKey);
			limits.add(nameKey);
			obj.set(LIMITS_KEY, limits);
		}
	}
	
	/**
	 * Deletes the first entry whose key, lowercased, starts with "!adbe" and ends with "xfacheck",
	 * and returns true once one is removed. Kids are searched only when the node has no Names
	 * array.
	 */
	public static boolean removeXfaCheckName(PdfDictionary obj) throws PDFException {
		boolean success = false;
		PdfArray names = (PdfArray)obj.lookup(NAMES_KEY);
		if (names != null) {
			for (int i = 0; i < names.size(); i += 2) {
				PdfValue key = names.get(i);
				if (key != null) {
					String keyStr = key.stringValue().toLowerCase();
					if (keyStr.startsWith("!adbe") && keyStr.endsWith("xfacheck")) {
						// Removing twice at the same index drops the key and then the value that
						// shifted into its slot.
						names.remove(i);
						names.remove(i);
						return true;
					}
				}
			}
		} else {
			PdfArray kids = (PdfArray)obj.lookup(KIDS_KEY);
			if (kids != null) {
				for (int i = 0; i < kids.size(); ++i) {
					PdfDictionary kid = (PdfDictionary)kids.get(i);
					boolean removed = removeXfaCheckName(kid);
					if (removed) {
						return true;
					}
				}				
			}
		}
		
		return success;
	}

	/**
	 * Removes the first entry whose key matches and returns true on success. A node whose Limits
	 * exclude the key is skipped without looking at its entries or kids.
	 */
	public static boolean removeName(PdfDictionary obj, PdfString nameKey) throws PDFException {
		boolean success = false;
		PdfArray limits = (PdfArray)obj.lookup(LIMITS_KEY);
		if (limits != null) {
			PdfString leftSide = (PdfString)limits.get(0);
			PdfString rightSide = (PdfString)limits.get(1);
			if (nameKey.compareTo(leftSide) < 0 || nameKey.compareTo(rightSide) > 0) {
				return false;
			}
		}

		PdfArray names = (PdfArray)obj.lookup(NAMES_KEY);
		if (names != null) {
			for (int i = 0; i < names.size(); i += 2) {
				PdfString name = (PdfString)names.get(i);
				if (nameKey.matches((PdfValue)name)) {
					names.remove(i);
					names.remove(i);
					return true;
				}
			}
		} else {
			PdfArray kids = (PdfArray)obj.lookup(KIDS_KEY);
			if (kids != null) {
				for (int i = 0; i < kids.size(); ++i) {
					PdfDictionary kid = (PdfDictionary)kids.get(i);
					
					boolean removed = removeName(kid, nameKey);
					if (removed) {
						return true;
					}
				}
			}
		}

		return success;
	}

	/**
	 * Uses the same descent as removeName but returns the value paired with the first matching
	 * key. It returns null when nothing matches or when the Limits rule the subtree out.
	 */
	public static PdfValue findName(PdfDictionary obj, PdfString nameKey) throws PDFException {
		PdfArray limits = (PdfArray)obj.lookup(LIMITS_KEY);
		if (limits != null) {
			PdfString leftSide = (PdfString)limits.get(0);
			PdfString rightSide = (PdfString)limits.get(1);
			if (nameKey.compareTo(leftSide) < 0 || nameKey.compareTo(rightSide) > 0) {
				return null;
			}
		}

		PdfArray names = (PdfArray)obj.lookup(NAMES_KEY);
		if (names != null) {
			for (int i = 0; i < names.size(); i += 2) {
				PdfString name = (PdfString)names.get(i);
				if (nameKey.matches((PdfValue)name)) {
					return names.get(i + 1);
				}
			}
		} else {
			PdfArray kids = (PdfArray)obj.lookup(KIDS_KEY);
			if (kids != null) {
				for (int i = 0; i < kids.size(); ++i) {
					PdfDictionary kid = (PdfDictionary)kids.get(i);

					PdfValue foundObj = findName(kid, nameKey);
					if (foundObj != null) {
						return foundObj;
					}					
				}
			}
		}

		return null;
	}

	/**
	 * Looks up catalog Names and then JavaScript and, if both are dictionaries, removes the
	 * reserved entry via removeXfaCheckName. The result is true only when such an entry was
	 * removed, and other JavaScript names are not inspected.
	 */
	public static boolean hasJavaScriptNames(PdfDictionary catalog) throws PDFException {
		PdfValue namesObj = catalog.get(NAMES_KEY);
		if (namesObj != null && namesObj instanceof PdfDictionary) {
			PdfDictionary nameDict = (PdfDictionary)namesObj;
			namesObj = nameDict.get("JavaScript");
			if (namesObj != null && namesObj instanceof PdfDictionary) {
				nameDict = (PdfDictionary)namesObj;
				return removeXfaCheckName(nameDict);
			}
		}
		return false;
	}
}
