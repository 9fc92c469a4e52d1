/*
 * Manages one category of a resources dictionary: the subdictionary stored under parentKey. It
 * hands out names for referenced objects within that subdictionary. allocateName reuses the name
 * already given to a reference. Otherwise it builds prefix plus a counter, skipping names already
 * present, and records the name in both the subdictionary and namesByObject. dictionary can stay
 * null until a name is allocated or copyFrom fills it.
 */
package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Represents a section of a page object resources dictionary. The section is
 * based on the parent key, which I think is limited to the categories of
 * resource provided by PDF.
 */
public class ResourceNames {
	/**
	 * The numeric suffix only grows, so each new name tried is one this instance has not produced
	 * before.
	 */
	private int counter = 1;
	private String parentKey;
	private String prefix;
	PdfDictionary dictionary;
	/**
	 * Maps each reference to its allocated name, so repeated requests for the same object return
	 * the same name.
	 */
	private Hashtable namesByObject = new Hashtable();
	
	public ResourceNames (PdfDictionary rsrcs, String parentKey, String prefix) {
		this.dictionary = rsrcs;
		this.parentKey = parentKey;
		this.prefix = prefix;
	}

    /**
     * Tries get first and falls back to lookup when that returns null. A null dictionary gives
     * null.
     */
    public PdfValue getResource(String name) throws PDFException {
        PdfValue obj = null;
        if (dictionary != null) {
            obj = dictionary.get(name);
            if (obj == null)
                obj = dictionary.lookup(name);
        }

        return obj;
    }

	public String getName (PdfReference ref, PdfDictionary createDict) throws PDFException {
        return allocateName(ref, createDict, prefix);
	}	

    public String allocateName(PdfReference ref, PdfDictionary createDict, String prefix) throws PDFException {
        String name = (String) namesByObject.get(ref);
		if (name == null) {
            PdfDictionary parentDict = (PdfDictionary) createDict.lookup(parentKey);
            // When createDict has no such subdictionary, a new one is created and becomes this
            // instance's dictionary.
            if (parentDict == null) {
                parentDict = new PdfDictionary();
                createDict.put(parentKey, parentDict);
                dictionary = parentDict;
            }
            if (dictionary == null)
                dictionary = parentDict;

            synchronized (this) {
                // For prefix Im, with counter at 1 and Im1 already taken, the loop settles on Im2
                // and leaves counter at 3.
                name = prefix + counter++;
                while (parentDict.lookup(name) != null)
                    name = prefix + counter++;
            }
            parentDict.put(name, ref);
            namesByObject.put(ref, name);
        }

        return name;
	}

	public Enumeration getKeys() {
		if (dictionary != null)
			return dictionary.keys();
		else
			return null;
	}

	/**
	 * A null source clears this section and removes its entry from parentPageDict. Otherwise
	 * entries are copied with getRaw into a fresh dictionary, so references stay references and
	 * the two sections no longer share one dictionary.
	 */
	public void copyFrom (ResourceNames rn, PdfDictionary parentPageDict) throws PDFException {		
		if (rn == null || rn.dictionary == null) {
			dictionary = null;
			if (parentPageDict.lookup (parentKey) != null)
				parentPageDict.remove (parentKey);
			return;
		}
		dictionary = new PdfDictionary ();			
		Enumeration e = rn.dictionary.keys ();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement ();
			dictionary.put (key, rn.dictionary.getRaw (key));
		}
		parentPageDict.put (parentKey, dictionary);
	}

	/**
	 * Lookup the font dictionary that matches the name.  First check the dictionary keys.  If it's not actually
	 * a font dictionary, search for one with a basefont that matches the name.
	 */
	public PdfDictionary findFontDict (String fontName) throws PDFException {
		if (dictionary != null) {
			PdfDictionary font = (PdfDictionary) dictionary.get (fontName);
			if (font == null) {
				font = (PdfDictionary) dictionary.lookup (fontName);
			}
			if (font == null) {
				Enumeration opt = dictionary.values();
				while (opt.hasMoreElements()) {
					PdfValue fontObj = ((PdfValue) opt.nextElement ()).resolve ();
					if (fontObj instanceof PdfDictionary) {
						PdfName baseFont = (PdfName) ((PdfDictionary) fontObj).lookup ("BaseFont");
						// Compares the string form of the BaseFont name with fontName; the first
						// match in enumeration order wins.
						if (baseFont != null && baseFont.toString().equals (fontName)) {
							font = (PdfDictionary) fontObj;
							break;
						}
					}
				}
			}
			return font;
		} else
			return null;
	}

	
	/**
	 * Collects only values stored as references and skips inline values. Returns null when there
	 * is no dictionary.
	 */
	public Vector getNameEntries () {
		if (dictionary != null) {
			Vector refObjs = new Vector ();
			Enumeration keys = dictionary.values();
			while (keys.hasMoreElements()) {
				PdfValue obj = (PdfValue) keys.nextElement();
				if (obj instanceof PdfReference) {
					refObjs.add (obj);
				}
			}
			return refObjs;
		}
		return null;
	}
}
