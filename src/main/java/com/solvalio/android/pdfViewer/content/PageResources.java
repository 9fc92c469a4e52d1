package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.path.CharClass;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Page resources and resource naming.
 */
public class PageResources {

	/**
	 * The immediate parent of this set of resources, or null.
	 */
	private PageResources parent;

	/**
	 * Managers for the resources of each type.
	 */
	private ResourceNames fonts, colorSpaces, patterns, xObjects, properties, extGStates, shadings;

	/**
	 * The page's actual Resources object and its procSet array.
	 */
	private PdfDictionary resources;
	private PdfValue procSet;

	/**
	 * The set of default procedure sets.
	 */
	private static PdfArray defaultProcSet;

	/**
	 * Construct a set of resources for a page or form and its parent.
	 */
	public PageResources(PageResources parent, PdfDictionary r) throws PDFException {
		this.parent = parent;
		resources = r;
		initCategories(r);
	}

	/**
	 * Rewrite the content by changing the names of all references to font,
	 * XObject and ExtGState resources.
	 * 
	 * @param rename Hashtable with new names.
	 * @param stream The stream containing the content.
	 */

	public static byte[] rewriteContent(Hashtable rename, PdfStream stream) throws PDFException {
		// When rename is null or empty, or no operand name matches, the decoded bytes are returned
		// unchanged, so the result is always decoded content.
		byte[] content = stream.getDecodedBytes();
		PatchList pl = new PatchList();

		// Check if there are new names to apply.

		if (rename != null && rename.size() != 0) {
			Hashtable fr = (Hashtable) rename.get("Font");
			if (fr != null) {
				byte[] to = "Tf".getBytes();
				int tfPos = indexOfSequence(content, 0, to);
				while (tfPos != -1) {
					// Tf takes two operands, a font name and a size, so the name is two tokens
					// back. In "/F1 12 Tf" this call returns the start of "12" and the next one
					// returns the start of "/F1".
					int p = findPreviousToken(content, tfPos, null);
					if (p != -1) {
						StringBuffer t = new StringBuffer();
						int namePos = findPreviousToken(content, p, t);
						// t holds at least one byte whenever the position is not -1, so charAt(0)
						// cannot throw. Only a name operand starts with '/'.
						if (namePos != -1 && t.charAt(0) == '/') {
							// Rename keys are names without the leading slash, as produced by
							// mergeDictionaries.
							String newName = (String) fr.get(t.substring(1));
							if (newName != null) {
								// The patch runs from the name's start to the size operand's
								// start, covering the name and the whitespace after it, and puts
								// the new name plus one space there.
								pl.addPatch(namePos, p, (newName + ' ').getBytes());
							}
						}
					}
					// Resume right after the operator. That byte is a delimiter or the end of the
					// data, so the next search can start a match there.
					tfPos = indexOfSequence(content, tfPos + to.length, to);
				}
			}

			// Handle other objects for renaming.

			Hashtable xr = (Hashtable) rename.get("XObject");
			if (xr != null) {
				renameOperands(content, "Do".getBytes(), xr, pl);
			}

			// Apply the extended graphics state (ExtGState) dictionaries names.

			Hashtable egr = (Hashtable) rename.get("ExtGState");
			if (egr != null) {
				renameOperands(content, "gs".getBytes(), egr, pl);
			}

			// Apply the changes if there are any.

			content = pl.hasPatches() ? pl.applyPatches(content) : content;
		}
		return content;
	}

	/**
	 * Rename the names of operands preceding the specified operator.
	 * 
	 * @param content Original contents of the stream.
	 * @param op      Text string with the operator.
	 * @param names   Hashtable with old names and the corresponding new names.
	 * @param pl      Output patch list to append the changes to.
	 */
	private static void renameOperands(byte[] content, byte[] op, Hashtable names, PatchList pl) {
		String newName;
		int svPos = indexOfSequence(content, 0, op);
		while (svPos != -1) {
			StringBuffer t = new StringBuffer();
			// Do and gs take a single name operand, so it is the token directly before the
			// operator.
			int p = findPreviousToken(content, svPos, t);
			if (p != -1 && t.charAt(0) == '/') {
				if ((newName = (String) names.get(t.substring(1))) != null) {
					// Here the patch runs from the name's start to the operator's start.
					pl.addPatch(p, svPos, (newName + ' ').getBytes());
				}
			}
			svPos = indexOfSequence(content, svPos + op.length, op);
		}
	}

	/**
	 * Find the start of the token before the specified offset, appending the
	 * token to the buffer if one is given.
	 * 
	 * @return start of the token, -1 if there is none.
	 */
	private static int findPreviousToken(byte[] text, int offset, StringBuffer s) {
		int p = offset;
		// Tokens are split on whitespace only, so delimiters such as '/' stay inside a token.
		// Index 0 is never tested in this skip.
		while (--p > 0 && CharClass.isWhitespace(text[p])) {
			;
		}

		if (p > 0) {
			int end = p;
			do {
				p--;
			} while (p > 0 && !CharClass.isWhitespace(text[p]));
			// The loop can stop on a whitespace byte, or at index 0 without testing it. Step
			// forward only in the first case. For "/F1 12 Tf" with offset 7, end is 5, the loop
			// stops on the space at 3, and p becomes 4, giving "12".
			if (CharClass.isWhitespace(text[p])) {
				p++;
			}

			if (s != null) {
				// end is inclusive, so the token is end - p + 1 bytes long.
				s.append(new String(text, p, end - p + 1));
			}
		} else {
			p = -1;
		}
		return p;
	}

	/**
	 * Looks for the position of the first occurrence of specified sequence in the
	 * array of data starting in the specified offset.
	 * 
	 * @param data     Array of data where to search.
	 * @param offset   Initial offset.
	 * @param sequence Sequence of bytes to find.
	 * @return index of the bytes sequence, -1 if the sequence was not found in the
	 *         data.
	 */
	private static int indexOfSequence(byte[] data, int offset, byte[] sequence) {
		int ret = -1;
		// seqIndex is -1 while no match can be in progress and becomes 0 after each delimiter. A
		// mismatch inside a token drops the rest of that token, so "xTf" is not matched.
		int seqIndex = -1;
		// A match only counts when it starts after a delimiter and is followed
		// by a delimiter or the end of the data.
		int lastIdx = data.length;
		while (offset < lastIdx) {
			if (CharClass.isDelimiter(data[offset])) {
				seqIndex = 0;
			} else if (seqIndex != -1 && data[offset] == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex >= sequence.length) {
					// The end-of-data test comes first, so data[offset + 1] is never read past the
					// array.
					if (offset == data.length - 1 || (offset < data.length - 1 && CharClass.isDelimiter(data[offset + 1]))) {
						// Convert the index of the last matched byte to the first. In " Tf" the
						// match ends at 2, so ret = 2 - 2 + 1 = 1.
						ret = offset - sequence.length + 1;
						break;
					}
					// The bytes matched but a non-delimiter follows, as in "Tfx". Wait for the
					// next delimiter before matching again.
					seqIndex = -1;
				}
			} else {
				seqIndex = -1;
			}
			offset++;
		}
		return ret;
	}

	/**
	 * Merge resources from one Resources dictionary into another.
	 * 
	 * @param page Dictionary to merge resources into.
	 * @param form Dictionary to merge resources from.
	 * @return Hashtable with names in the form that need remapping.
	 */
	public static Hashtable mergeResources(PdfDictionary page, PdfDictionary form) throws PDFException {
		// Keys are category names and values map old names to new ones. Only categories that
		// needed renaming get an entry.
		Hashtable remapNames = new Hashtable();

		// Merge all categories of resources.

		mergeCategory(page, form, "Pattern", remapNames);
		mergeCategory(page, form, "ExtGState", remapNames);
		mergeCategory(page, form, "Properties", remapNames);
		mergeCategory(page, form, "Font", remapNames);
		mergeCategory(page, form, "Shading", remapNames);
		mergeCategory(page, form, "ColorSpace", remapNames);
		mergeCategory(page, form, "XObject", remapNames);

		return remapNames;
	}

	/**
	 * Simply copy the specified category of resources. This is used when the
	 * target does not have that category yet.
	 */
	private static void copyCategory(PdfDictionary target, PdfDictionary source, String cat) throws PDFException {
		// A category already present in the target is kept whole. Source entries are not merged
		// into it.
		if (source != null && target.get(cat) == null) {
			PdfDictionary rd = new PdfDictionary();
			for (Enumeration names = source.keys(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				rd.put(name, source.getObject(name));
			}
			target.put(cat, rd);
		}
	}

	/**
	 * Merge the specified category of resources type from source to target.
	 */
	private static void mergeCategory(PdfDictionary target, PdfDictionary source, String cat, Hashtable ht)
			throws PDFException {
		PdfDictionary src = (PdfDictionary) source.getValue(cat);
		if (src != null) {
			PdfDictionary dst = (PdfDictionary) target.getValue(cat);
			if (dst == null) {
				// The target has no such category, so nothing can clash and no renaming is
				// recorded.
				target.set(cat, src);
			} else {
				Hashtable remap = mergeDictionaries(dst, src);
				// null means every source name was added unchanged or was already present.
				if (remap != null) {
					ht.put(cat, remap);
				}
			}
		}
	}

	/**
	 * Copy all name-value pairs from the source into the target. If a name exists
	 * the name from the source is changed to a name not in the target. This method
	 * returns a hashtable of the names that needed remapping or null if nothing was
	 * remapped.
	 */
	private static Hashtable mergeDictionaries(PdfDictionary target, PdfDictionary source) throws PDFException {
		Hashtable remapNames = new Hashtable();

		// Merge entries from the source dictionary.
		for (Enumeration namesEnum = source.keys(); namesEnum.hasMoreElements();) {
			String sourceName = (String) namesEnum.nextElement();
			PdfValue sourceObject = source.getValue(sourceName);
			if (target.get(sourceName) == null) {
				target.set(sourceName, sourceObject);
			} else {
				// If the name exists but holds a different resource, add the
				// resource under a new name.
				boolean isAlreadyContained = false;
				PdfValue so = source.getObject(sourceName);
				PdfValue td = target.getObject(sourceName);
				if (td.equals(so)) {
					// A name counts as the same resource only when the values are equal and belong
					// to the same document. Otherwise the source value is added under a new name.
					if (td.getDocument() == so.getDocument()) {
						isAlreadyContained = true;
					}
				}
				if (!isAlreadyContained) {
					// Find a name not yet used in the target.
					int suffix = 1;
					String newName = sourceName + "_" + suffix;
					while (target.getObject(newName) != null) {
						newName = sourceName + "_" + ++suffix;
					}
					remapNames.put(sourceName, newName);
					target.set(newName, sourceObject);
				}
			}
		}

		// Returns null rather than an empty table, so callers can test for "nothing remapped".
		return remapNames.size() == 0 ? null : remapNames;
	}

	/**
	 * Create the default procSet.
	 */
	private static PdfArray createDefaultProcSet() {
		// A single lazily built array is shared by every caller that asks for the default.
		if (defaultProcSet == null) {
			defaultProcSet = new PdfArray();
			defaultProcSet.add(new PdfName("PDF"));
			defaultProcSet.add(new PdfName("Text"));
			defaultProcSet.add(new PdfName("ImageB"));
			defaultProcSet.add(new PdfName("ImageC"));
			defaultProcSet.add(new PdfName("ImageI"));
		}
		return defaultProcSet;
	}

	/**
	 * Copy the resources of all ancestors into the page's own Resources
	 * dictionary, creating it if an ancestor has resources.
	 */
	public static void inheritParentResources(PdfDictionary page) throws PDFException {

		// Get the child's resources, or null.

		PdfDictionary resources = (PdfDictionary) page.get("Resources");
		// Ancestors are walked from the nearest upward. Since copyCategory never replaces a
		// category, the nearest ancestor that has a category supplies all of it.
		PdfDictionary parentPage = (PdfDictionary) page.get("Parent");
		while (parentPage != null) {
			PdfDictionary parentResources = (PdfDictionary) parentPage.get("Resources");

			if (parentResources != null) {
				// If the page does not have a Resources dictionary, create it.

				if (resources == null) {
					// A Resources dictionary is created only when some ancestor has resources. The
					// default ProcSet is added only in that case.
					resources = new PdfDictionary();
					resources.put("ProcSet", createDefaultProcSet());
					page.put("Resources", resources);
				}

				// Now copy parent's resources if our copy does not contain them.

				copyCategory(resources, (PdfDictionary) parentResources.get("XObject"), "XObject");
				copyCategory(resources, (PdfDictionary) parentResources.get("Shading"), "Shading");
				copyCategory(resources, (PdfDictionary) parentResources.get("Font"), "Font");
				copyCategory(resources, (PdfDictionary) parentResources.get("ColorSpace"), "ColorSpace");
				copyCategory(resources, (PdfDictionary) parentResources.get("Pattern"), "Pattern");
				copyCategory(resources, (PdfDictionary) parentResources.get("ExtGState"), "ExtGState");
				copyCategory(resources, (PdfDictionary) parentResources.get("Properties"), "Properties");
			}
			// Go to the parent.
			parentPage = (PdfDictionary) parentPage.get("Parent");
		}
	}

	/**
	 * Find the closest parent with a Resources dictionary.
	 */
	private PageResources findParentWithResources() throws PDFException {
		PageResources pr = parent;
		while (pr != null) {
			if (pr.resources != null) {
				return pr;
			}
			pr = pr.parent;
		}
		return null;
	}

	/**
	 * Get (create if necessary) the Resources.
	 * 
	 * @param pageDict The page dictionary.
	 * @param force    Force the creation of a new resources dictionary if
	 *                 necessary.
	 * @return the Resources dictionary; a newly created one gets the resources
	 *         and procset of the closest parent that has resources. Null if no
	 *         Resources dictionary exists and force is false.
	 */
	public PdfDictionary getOrCreateResources(PdfDictionary pageDict, boolean force) throws PDFException {
		// If the force (creation) argument is not true, we skip this step.

		if (resources == null && force) {
			resources = new PdfDictionary();
			// Register the new dictionary on the page before filling it, so it is attached even
			// when no parent has resources.
			pageDict.put("Resources", resources);

			// First concatenate resources from the closest parent.

			PageResources parentResources = findParentWithResources();
			if (parentResources != null) {
				xObjects.copyFrom(parentResources.xObjects, resources);
				extGStates.copyFrom(parentResources.extGStates, resources);
				colorSpaces.copyFrom(parentResources.colorSpaces, resources);
				patterns.copyFrom(parentResources.patterns, resources);
				fonts.copyFrom(parentResources.fonts, resources);
				shadings.copyFrom(parentResources.shadings, resources);
				properties.copyFrom(parentResources.properties, resources);

				// Copy the parent's procset array if it has one.
				PdfValue procreference = parentResources.procSet;
				if (procreference != null) {
					PdfValue parentObject = procreference.resolve();
					if (parentObject != null) {
						if (parentObject instanceof PdfArray) {
							procSet = ((PdfArray) parentObject).copy();
						}
					}
				}
				if (procSet == null)
					procSet = createDefaultProcSet();

				resources.put("ProcSet", procSet);
			}
		}
		return resources;
	}

	/**
	 * Find a font dictionary given it's name.
	 */
	public PdfDictionary findFontDict(String s) throws PDFException {
		PdfDictionary ret = fonts.findFontDict(s);
		// Lookup walks up the parent chain, so the nearest definition of a name wins. The other
		// find methods follow the same rule.
		if (ret == null && parent != null) {
			ret = parent.findFontDict(s);
		}
		return ret;
	}

	/**
	 * Get the font resources.
	 */
	public ResourceNames getFonts() {
		return fonts;
	}

	/**
	 * Find (and add if necessary) a name for an image.
	 */
	public String addImageName(PdfDictionary pageDict, PdfReference r) throws PDFException {
		return xObjects.allocateName(r, getOrCreateResources(pageDict, true), "Img");
	}

	/**
	 * Initialize all categories from a Resources dictionary.
	 */
	private void initCategories(PdfDictionary r) throws PDFException {
		if (r != null) {
			patterns = new ResourceNames((PdfDictionary) r.get("Pattern"), "Pattern", "P");
			extGStates = new ResourceNames((PdfDictionary) r.get("ExtGState"), "ExtGState", "GS");
			properties = new ResourceNames((PdfDictionary) r.get("Properties"), "Properties", "PR");
			fonts = new ResourceNames((PdfDictionary) r.get("Font"), "Font", "F");
			shadings = new ResourceNames((PdfDictionary) r.get("Shading"), "Shading", "sh");
			colorSpaces = new ResourceNames((PdfDictionary) r.get("ColorSpace"), "ColorSpace", "cs");
			xObjects = new ResourceNames((PdfDictionary) r.get("XObject"), "XObject", "xo");
			procSet = r.get("ProcSet");
		} else {
			// If a Resources dictionary does not exist, create empty resource managers.
			patterns = new ResourceNames(null, "Pattern", "P");
			extGStates = new ResourceNames(null, "ExtGState", "GS");
			properties = new ResourceNames(null, "Properties", "PR");
			fonts = new ResourceNames(null, "Font", "F");
			colorSpaces = new ResourceNames(null, "ColorSpace", "cs");
			shadings = new ResourceNames(null, "Shading", "sh");
			xObjects = new ResourceNames(null, "XObject", "xo");

			// Default procSet elements.
			procSet = createDefaultProcSet();
		}
	}

	/**
	 * Collect the fonts of this set of resources, keyed by their base font name.
	 */
	public void collectFonts(Hashtable fonts) throws PDFException {
		// Start with fonts listed on this page
		if (this.fonts != null) {
			Vector v = this.fonts.getNameEntries();
			if (v != null && v.size() != 0) {
				for (int i = 0; i < v.size(); i++) {
					// Entries are cast to PdfReference, so any other entry type throws
					// ClassCastException.
					PdfReference fontRef = (PdfReference) v.get(i);
					PdfValue fontObj = fontRef.resolve();
					if (fontObj instanceof PdfDictionary) {
						PdfDictionary fontDict = (PdfDictionary) fontObj;
						PdfValue bf = fontDict.get("BaseFont");
						if (bf != null && bf instanceof PdfName) {
							String baseFont = bf.getStringValue();
							Object o = fonts.get(baseFont);
							// A base font maps to one PdfReference, or to a HashSet once a
							// different reference shares the name. An equal reference is not added
							// twice.
							if (o == null) {
								fonts.put(baseFont, fontRef);
							} else if (o instanceof HashSet) {
								((HashSet) o).add(fontRef);
							} else if (o instanceof PdfReference && !fontRef.equals(o)) {
								// Change into HashSet
								Set s = new HashSet();
								s.add(o);
								s.add(fontRef);
								fonts.put(baseFont, s);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Find any font references on this or parent pages that can be consolidated.
	 * the key for mappings will be the old reference and the mapping will be to the
	 * new reference
	 */
	public void mapFontReferences(Hashtable possibleFonts, Hashtable mappings) throws PDFException {
		if (this.fonts != null) {
			if (possibleFonts != null && possibleFonts.size() != 0) {
				// go up to our parent
				if (parent != null) {
					// Parents are mapped first. The mappings check below then skips references a
					// parent has already mapped.
					parent.mapFontReferences(possibleFonts, mappings);
				}

				Vector v = fonts.getNameEntries();
				if (v != null && v.size() != 0) {
					for (int i = 0; i < v.size(); i++) {
						PdfReference fontRef = (PdfReference) v.get(i);
						if (mappings.get(fontRef) == null) {
							PdfValue fontObj = fontRef.resolve();
							if (fontObj instanceof PdfDictionary) {
								PdfDictionary fontDict = (PdfDictionary) fontObj;
								PdfValue bf = fontDict.get("BaseFont");
								if (bf != null && bf instanceof PdfName) {
									String baseFont = bf.getStringValue();

									Object o = possibleFonts.get(baseFont);

									// if we found multiple possibilities, determine which is identical
									if (o instanceof Set) {
										Iterator fi = ((Set) o).iterator();
										while (fi.hasNext()) {
											PdfReference ref = (PdfReference) fi.next();
											if (fontObj.contentEquals(ref.resolve())) {
												mappings.put(fontRef, ref);
												break;
											}
										}
									} else if (o instanceof PdfReference) {
										PdfReference ref = (PdfReference) o;
										if (fontObj.contentEquals(ref.resolve())) {
											mappings.put(fontRef, ref);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Find a color space given its name.
	 */
	public PdfValue findColorSpace(String s) throws PDFException {
		PdfValue ret = colorSpaces.getResource(s);
		if (ret == null && parent != null) {
			ret = parent.findColorSpace(s);
		}
		return ret;
	}

	/**
	 * Find (and add if not found) the name for a pattern.
	 */
	public String addPatternName(PdfDictionary pageDict, PdfReference r) throws PDFException {
		return patterns.getName(r, getOrCreateResources(pageDict, true));
	}

	/**
	 * Collect all xObjects in the PageResources and group them by their length.
	 * This is useful for identifying duplicate xObjects.
	 * 
	 * @param xObjs Hashtable that receives the xObject references keyed by length.
	 */
	public void collectXObjects(Hashtable xObjs) throws PDFException {
		// Start with xObjects listed on this page
		if (xObjects != null) {
			Vector v = xObjects.getNameEntries();
			if (v != null && v.size() != 0) {
				for (int i = 0; i < v.size(); i++) {
					PdfReference xObjRef = (PdfReference) v.get(i);
					PdfValue xObjObj = xObjRef.resolve();
					if (xObjObj instanceof PdfStream) {
						PdfStream xObjStream = (PdfStream) xObjObj;
						// Stream length only narrows the candidates. mapXObjectReferences decides
						// duplicates with contentEquals.
						Object o = xObjs.get(new Integer(xObjStream.getLength()));
						if (o == null) {
							xObjs.put(new Integer(xObjStream.getLength()), xObjRef);
						} else if (o instanceof HashSet) {
							((HashSet) o).add(xObjRef);
						} else if (o instanceof PdfReference && !xObjRef.equals(o)) {
							// Change into HashSet
							Set s = new HashSet();
							s.add(o);
							s.add(xObjRef);
							xObjs.put(new Integer(xObjStream.getLength()), s);
						}
					}
				}
			}
		}
	}

	/**
	 * Find any xObjects references on this or parent pages that can be
	 * consolidated. the key for mappings will be the old reference and the mapping
	 * will be to the new reference.
	 * 
	 * @param possibleXObjs How to filter the xObjects
	 * @param mappings      Any references that can be consolidated.
	 */
	public void mapXObjectReferences(Hashtable possibleXObjs, Hashtable mappings) throws PDFException {
		if (xObjects != null) {
			if (possibleXObjs != null && possibleXObjs.size() != 0) {
				// go up to our parent
				if (parent != null) {
					parent.mapXObjectReferences(possibleXObjs, mappings);
				}

				Vector v = xObjects.getNameEntries();
				if (v != null && v.size() != 0) {
					for (int i = 0; i < v.size(); i++) {
						PdfReference xObjRef = (PdfReference) v.get(i);
						if (mappings.get(xObjRef) == null) {
							PdfValue xObjObj = xObjRef.resolve();
							if (xObjObj instanceof PdfStream) {
								PdfStream xObjStream = (PdfStream) xObjObj;

								Object o = possibleXObjs.get(new Integer(xObjStream.getLength()));

								// if we found multiple possibilities, determine which is identical
								if (o instanceof Set) {
									Iterator fi = ((Set) o).iterator();
									while (fi.hasNext()) {
										PdfReference ref = (PdfReference) fi.next();
										if (xObjObj.contentEquals(ref.resolve())) {
											mappings.put(xObjRef, ref);
											break;
										}
									}
								} else if (o instanceof PdfReference) {
									PdfReference ref = (PdfReference) o;
									if (xObjObj.contentEquals(ref.resolve())) {
										mappings.put(xObjRef, ref);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Find a shading dictionary from it's name.
	 */
	public PdfDictionary findShadingDict(String s) throws PDFException {
		PdfDictionary ret = shadings.findFontDict(s);
		if (ret == null && parent != null) {
			ret = parent.findShadingDict(s);
		}
		return ret;
	}

	/**
	 * Find (and add if necessary) the name for a shading.
	 */
	public String addShadingName(PdfDictionary pageDict, PdfReference r) throws PDFException {
		return shadings.getName(r, getOrCreateResources(pageDict, true));
	}

	/**
	 * Find a pattern dictionary from it's name.
	 */
	public PdfDictionary findPatternDict(String s) throws PDFException {
		PdfDictionary ret = patterns.findFontDict(s);
		if (ret == null && parent != null) {
			ret = parent.findPatternDict(s);
		}
		return ret;
	}

	/**
	 * Find (and add if add necessary) the name for a graphics state.
	 */
	public String addExtGStateName(PdfDictionary pageDict, PdfReference r) throws PDFException {
		return extGStates.getName(r, getOrCreateResources(pageDict, true));
	}

	/**
	 * Find an XObject dictionary from it's name.
	 */
	public PdfDictionary findXObjectDict(String s) throws PDFException {
		PdfDictionary ret = xObjects.findFontDict(s);
		if (ret == null && parent != null) {
			ret = parent.findXObjectDict(s);
		}
		return ret;
	}

	/**
	 * Find (and add if add necessary) the name for a form.
	 */
	public String addFormName(PdfDictionary pageDict, PdfReference r) throws PDFException {
		return xObjects.allocateName(r, getOrCreateResources(pageDict, true), "Frm");
	}

	/**
	 * Find an ExtGState dictiaonary from it's name.
	 */
	public PdfDictionary findExtGStateDict(String s) throws PDFException {
		PdfDictionary ret = extGStates.findFontDict(s);
		if (ret == null && parent != null) {
			ret = parent.findExtGStateDict(s);
		}
		return ret;
	}

	/**
	 * Find a properties dictionary from it's name.
	 */
	public PdfDictionary findPropertiesDict(String s) throws PDFException {
		PdfDictionary ret = properties.findFontDict(s);
		if (ret == null && parent != null) {
			ret = parent.findPropertiesDict(s);
		}
		return ret;
	}
}
