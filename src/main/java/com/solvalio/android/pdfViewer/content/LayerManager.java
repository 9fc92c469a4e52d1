package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.PdfLayer;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Keeps the set of layers for the document.  Ensures no duplicates are made.  
 * PDF documents contain a master layer collection and then each page copies
 * a subset based on how they reference the layers.  Thus, any reference to a 
 * layer needs to reference the same layer object as another in order for the 
 * toggling of one of them to affect the state of the other.
 *  
 */
public class LayerManager {
	private Hashtable layersByDict;
	private Vector layers;
	private int defaultState;
	private HashSet onSet;
	private HashSet offSet;
	private Vector radioGroups;
		
	public LayerManager () {
		layersByDict = new Hashtable();
		layers = new Vector ();
		defaultState = PdfLayer.STATE_ON;
		onSet = new HashSet();
		offSet = new HashSet();
	}

	/*
	 * Create a layer object for the given layer dictionary and define it's initial
	 * state.
	 */
	private PdfLayer createLayer (PdfDictionary layerDict, boolean addToList) throws PDFException {
		String name = ((PdfString) layerDict.get ("Name")).getString ();
		int layerState = defaultState;
		if (onSet.contains (layerDict)) {
			layerState=PdfLayer.STATE_ON;
		} else if (offSet.contains (layerDict)) {
			layerState=PdfLayer.STATE_OFF;
		}
		PdfLayer layer = new PdfLayer (layerDict.getReference (), name, layerState);
		layersByDict.put (layerDict, layer);
		if (addToList)
			layers.add (layer);
		return layer;
	}

	
	public int getLayerCount () {
		return layers.size();
	}
	
	public Layer getLayer (int i) {
		return (Layer) layers.get(i);
	}

	public PdfLayer getLayerFor (PdfDictionary layerDict) throws PDFException {
		PdfLayer layer = (PdfLayer) layersByDict.get (layerDict);
		if (layer == null) { //The layer is just being used, so it wont be in the order
			layer = createLayer (layerDict, false);			
		} 
		return layer;
	}

	public void addLayer (PdfDictionary layerDict, Layer layer) {
		layersByDict.put (layerDict, layer);
		layers.add (layer);		
	}	
	
	/**
	 * Loop through the OCProperties data in the file catalog, creating all the
	 * layer objects and initializing them with the respective state.
	 */
	public Vector loadLayers (PdfDictionary catalog) throws PDFException {
		PdfDictionary ocProperties = (PdfDictionary) catalog.get ("OCProperties");
		if (ocProperties != null) {
			PdfDictionary d = (PdfDictionary) ocProperties.get ("D");
			if (d != null) {
				PdfName baseState = (PdfName) d.get ("BaseState");
				if (baseState != null && baseState.equalsName ("OFF"))
					defaultState = PdfLayer.STATE_OFF;

				PdfArray arr;
				int i;

				// Replaced with fresh sets, so entries from an earlier call do not carry over.
				onSet = new HashSet();
				arr = (PdfArray) d.get ("ON");
				if (arr != null) {
					for (i = 0; i < arr.size(); i++)
						onSet.add (arr.get (i));					
				}

				offSet = new HashSet();
				arr = (PdfArray) d.get ("OFF");
				if (arr != null) {
					for (i = 0; i < arr.size(); i++)
						offSet.add (arr.get (i));					
				}

				

				//Not handling the Intent property.  Should read up on it at some
				//point to consider supporting it.
				arr = (PdfArray) d.get ("Order");
				// Order is read only one level deep. Arrays nested inside a sub-list are skipped,
				// and so is any entry that is not a dictionary.
				for (i = 0; (arr != null) && (i < arr.size()); i++) {
					PdfValue obj = arr.get (i);
					if (obj instanceof PdfDictionary) {
						createLayer ((PdfDictionary) obj, true);
					} else if (obj instanceof PdfArray) {
						PdfArray subList = (PdfArray) obj;
						for (int j = 0; j < subList.size(); j++) {							
							obj = subList.get (j);
							if (obj instanceof PdfDictionary)
								createLayer ((PdfDictionary) obj, true);
						}
					}
				}
				//Not handling the Locked, ListMode or AS properties
				
				PdfArray rbGroups = (PdfArray) d.lookup ("rbgroups");
				// Every member of a group holds the same Vector, so they share one membership
				// list. radioGroups stays null unless a D dictionary was read.
				radioGroups = new Vector ();
				
				if (rbGroups != null) {
					for (i = 0; i < rbGroups.size(); i++) {
						PdfArray rbGroup = (PdfArray) rbGroups.get (i);
						Vector group = new Vector ();
						for (int j = 0; j < rbGroup.size(); j++) {
							// Members missing from Order are created here as unlisted layers.
							PdfLayer layer = getLayerFor ((PdfDictionary) rbGroup.get (j));
							group.add (layer);
							layer.setRadioGroup (group);
						}
						radioGroups.add (group);
					}
				}
			}
		}
		return layers;
	}
}
