package com.solvalio.android.pdf.annotations.actions;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.fields.BaseFormField;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.HideShowAction;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.NamedAction;
import com.solvalio.android.pdfViewer.actions.NullAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SetOCGState;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.android.pdfViewer.content.Destination;
import com.solvalio.android.pdfViewer.content.LayerManager;
import com.solvalio.android.pdfViewer.content.PageTree;

import java.util.List;
import java.util.Vector;

public class ActionDictionaryUtil {

	public static final String FILE_KEY = "F";
	public static final String DEST_KEY = "D";

	/**
	 * Build a dictionary representation of the given Action instance. 
	 */
	public static PdfDictionary createActionDict(Action action, PdfDictionary page) throws PDFException {
		PdfDictionary actionDict = new PdfDictionary();
		actionDict.put("Type", new PdfName("Action"));
		// S takes the action's own type name, so every branch below writes a dictionary whose S
		// matches the Action class.
		actionDict.put("S", new PdfName(action.getActionType()));

		if (action instanceof GotoPageAction) {
			GotoPageAction goToAction = (GotoPageAction)action;
			buildExplicitDest(goToAction, actionDict, page);
		} else if (action instanceof GotoPageRemoteAction) {
			GotoPageRemoteAction gotoremoteAction = (GotoPageRemoteAction)action;
			actionDict.put(FILE_KEY, new PdfString(gotoremoteAction.getFileName()));
			
			PdfArray filespec = new PdfArray();
			
			// The action's page number is 1-based, while the remote destination stores a 0-based
			// index, so page 3 is written as 2.
			filespec.add(new PdfInteger(gotoremoteAction.getPageNumber() - 1));
			filespec.add(new PdfName("Fit"));
			actionDict.put(DEST_KEY, filespec);
		} else if (action instanceof LaunchAction) {
			LaunchAction launchAction = (LaunchAction)action;
			actionDict.put(FILE_KEY, new PdfString(launchAction.getFileName()));
		} else if (action instanceof NullAction) {
			// do nothing
		} else if (action instanceof URLAction) {
			URLAction urlAction = (URLAction)action;
			actionDict.put("URI", new PdfString(urlAction.getURL()));
		} else if (action instanceof HideShowAction) {
			actionDict.put("T", new PdfString(((HideShowAction)action).getFieldName()));
			actionDict.put("H", new PdfBoolean(((HideShowAction)action).isHide()));
		} else if (action instanceof ResetForm) {
			// nothing additional
		} else if (action instanceof NamedAction) {
			actionDict.put("N", new PdfName(((NamedAction)action).getActionName()));
		} else {
			// An unsupported type still returns a dictionary holding only Type and S.
			if (AppLog.isEnabled()) {
				System.out.println("ActionUtil.getActionDict Unsupported Action Type: " + action.getActionType());
			}
		}

		return actionDict;
	}

	/**
	 * If nextDict is a GoTo action to the given page, replace the entry under
	 * nextKey in actionDict with nextDict's own Next value, or remove the
	 * entry when there is none. 
	 */
	public static void putNextAction(PdfDictionary actionDict, String nextKey, PdfDictionary nextDict, PdfDictionary page) throws PDFException {
		PdfValue nextValue = resolveNextValue(nextDict, page);

		// Only a GoTo to the given page changes actionDict. For any other action the entry under
		// nextKey stays, though nextDict's own Next chain has still been pruned.
		PdfArray destArray = findDestArray(nextDict, page);
		if (destArray != null) {
			if (nextValue != null) {
				actionDict.put(nextKey, nextValue);
			} else {
				actionDict.remove(nextKey);
			}
		}
	}

	/**
	 * Return a PdfValue instance that should be added as the "Next" value in
	 * an ActionDictionary. This method will remove "Next" GoTo actions that
	 * point to the given page, and Next PdfArrays will be iterated over. 
	 * 
	 * If there are no "Next" actions, null is returned. 
	 */
	private static PdfValue resolveNextValue(PdfDictionary nextDict, PdfDictionary page) throws PDFException {
		PdfValue nextValue = nextDict.getEntry("Next");
		if (nextValue instanceof PdfDictionary) {
			putNextAction(nextDict, "Next", (PdfDictionary)nextValue, page);
			// The Next entry is read again because putNextAction may have replaced or removed it.
			nextValue = nextDict.getEntry("Next");
		} else if (nextValue instanceof PdfArray) {
			PdfArray a = (PdfArray)nextValue;
			pruneEmptyActions(a, page);
			if (a.size() == 0) {
				nextDict.remove("Next");
				nextValue = null;
			}
		}
		return nextValue;
	}
	
	/**
	 * Iterate recursively over the given PdfArray and remove the GoTo
	 * actions that point to the given page, replacing them by their own
	 * Next actions where present.
	 */
	public static void pruneEmptyActions(PdfArray nextArray, PdfDictionary page) throws PDFException {
		// This walks from the end so that removing or replacing entry i leaves the indices still
		// to visit unchanged.
		for (int i = nextArray.size() - 1; i >=  0; i--) {
			PdfValue actionObj = nextArray.get(i);
			if (actionObj instanceof PdfArray) {
				PdfArray a = (PdfArray)actionObj;
				pruneEmptyActions(a, page);
				if (a.size() == 0) {
					nextArray.remove(i);
				}
			} else if (actionObj instanceof PdfDictionary) {
				PdfDictionary actionDict = (PdfDictionary)actionObj;

				// The nested Next chain is pruned before this entry is judged, so a removed GoTo
				// is replaced by an already pruned value.
				PdfValue nextValue = resolveNextValue(actionDict, page);
				
				PdfArray destArray = findDestArray(actionDict, page);
				if (destArray != null) {
					if (nextValue != null) {
						nextArray.set(i, nextValue);
					} else {
						nextArray.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Find the Dest Array (D) for the given ActionDictionary and return it,
	 * making sure it references the given page. Null is returned if either of
	 * these tests fail. 
	 */
	private static PdfArray findDestArray(PdfDictionary actionDict, PdfDictionary page) throws PDFException {
		// If S is not a name, this cast throws a ClassCastException.
		PdfName actionType = (PdfName)actionDict.getEntry("S");
		if (actionType == null) return null;
		if (!actionType.matches("GoTo")) {
			return null;
		}

		PdfValue destination = actionDict.getObject("D");
		if (destination != null && destination instanceof PdfArray) {
			PdfArray destArray = (PdfArray)destination;
			// The page dictionary must be the same object as the destination's first entry, not an
			// equal copy. Actions of any type other than GoTo are never matched.
			if (destArray.get(0) == page) return destArray;
		}

		return null;
	}

	/**
	 * Create an Action instance based on the values in the given actionDict.
	 * The resulting Action is returned. 
	 */
	private static Action createAction(PdfDictionary actionDict, Destinations destinations, LayerManager layerManager) throws PDFException {
		Action action = null;

		PdfName actionType = (PdfName)actionDict.getEntry("S");
		if (actionType == null) {
			action = new NullAction();
		} else if (actionType.matches("GoTo")) {
			PdfValue destObj = actionDict.getEntry("D");
			Destination dest = destinations.resolveDest(destObj);

			if (dest != null) {
				action = new GotoPageAction(dest.getPage());
				applyDestToAction((GotoPageAction)action, dest);
			} else {
				action = new NullAction();
			}
		} else if (actionType.matches("GoToR")) {
			PdfValue destObj = actionDict.getEntry("D");
			if (destObj instanceof PdfArray) {
				PdfArray destArray = (PdfArray)destObj;
				int page = PdfUtil.toInt(destArray.get(0));
				
				PdfValue fileSpec = actionDict.getEntry(FILE_KEY);
				String strFile = readFileName(fileSpec);
				
				// This reverses the 0-based index: a stored 2 becomes page 3.
				action = new GotoPageRemoteAction(strFile, page + 1);
			} else {
				action = new NullAction();
			}
		} else if (actionType.matches("URI")) {
			String strUri = null;
			// A URLAction is always created, with a null URL when URI is missing or is not a
			// string.
			PdfValue refObj = actionDict.getEntry("URI");
			if (refObj instanceof PdfString) {
				strUri = ((PdfString)refObj).getText();
				action = new URLAction(strUri);
			} else {
				action = new URLAction(strUri);
			}
		} else if (actionType.matches("Launch")) {
			String fileName = readFileName(actionDict.getObject("F"));
			action = new LaunchAction(fileName);
		} else if (actionType.matches("Hide")) {
			String formName = null;
			if (actionDict.getObject("T") instanceof PdfString) {
				formName = ((PdfString)actionDict.getObject("T")).getText();
			}
			
			boolean hide = true;
			if (actionDict.getObject("H") != null && actionDict.getObject("H") instanceof PdfBoolean) {
				hide = ((PdfBoolean) actionDict.getObject("H")).booleanValue();
			}
			action = new HideShowAction(formName, hide);
		} else if (actionType.matches("ResetForm")) {
			action = new ResetForm(PdfUtil.toInt(actionDict.getObject("Flags")), (PdfArray) actionDict.getObject("Fields"));
		} else if (actionType.matches("SetOCGState")) {
			PdfArray state = (PdfArray)actionDict.getObject("State");
			Vector<SetOCGState.Sequence> sequences = new Vector<SetOCGState.Sequence>();
			int i = 0;
			// Each name in State (ON, OFF or Toggle) starts a sequence that takes the dictionaries
			// after it, up to the next name. For example, [/OFF a b /ON c] gives two sequences.
			// Unknown names count as ON, and entries that are neither names nor dictionaries are
			// skipped.
			while (i < state.size()) {
				// The cast fails with a ClassCastException when a sequence does not start with a
				// name.
				PdfName name = (PdfName)state.get(i);
				int mode = SetOCGState.OCG_ACTION_ON;
				if (name.matches("Toggle")) {
					mode = SetOCGState.OCG_ACTION_TOGGLE;
				} else if (name.matches("OFF")) {
					mode = SetOCGState.OCG_ACTION_OFF;
				} else {
					mode = SetOCGState.OCG_ACTION_ON;
				}
				
				i++;
				Vector layers = new Vector();
				while (i < state.size()) {
					PdfValue obj = state.get(i);
					if (obj instanceof PdfName) break;
					
					if (obj instanceof PdfDictionary) {
						layers.add(layerManager.getLayerFor((PdfDictionary)obj));
					}
					
					i++;
				}
				
				sequences.add(new SetOCGState.Sequence(mode, layers));
			}
			action = new SetOCGState(sequences);
		} else if (actionType.matches("Named")) {
			PdfValue actionNameObj = actionDict.getObject("N");
			if (actionNameObj instanceof PdfName) {
				action = new NamedAction(((PdfName)actionNameObj).getName());
			} else if (actionNameObj instanceof PdfString) {
				action = new NamedAction(((PdfString)actionNameObj).getText());
			} else {
				action = new NamedAction(null);
			}
		} else if (actionType.matches("JavaScript")) {
			PdfValue scriptObj = actionDict.getObject("JS");
			if (scriptObj != null) {
				// The script may be given as a stream or as a string.
				if (scriptObj instanceof PdfStream) {
					action = new JSAction(((PdfStream)scriptObj).getContentText());
				} else {
					action = new JSAction(scriptObj.getStringValue());
				}
			} else {
				action = new NullAction();
			}
		} else if (actionType.matches("SubmitForm")) {
			PdfValue urlObj = actionDict.getObject("F");
			
			String strUrl = null;
			// F is either a file specification dictionary, whose own F is used, or a plain string.
			if (urlObj != null && urlObj instanceof PdfDictionary) {
				PdfValue refObj = ((PdfDictionary)urlObj).getObject("F");

				if (refObj != null) {
					strUrl = refObj.getStringValue();
				}
			} else if (urlObj != null && urlObj instanceof PdfString) {
				strUrl = urlObj.getStringValue();
			}
			
			if (strUrl != null) {
				SubmitFormAction sfa = new SubmitFormAction(strUrl, PdfUtil.toInt(actionDict.getObject("Flags")));
				
				PdfValue fields = actionDict.getObject("Fields");
				if (fields != null) {
					sfa.setFields((PdfArray)fields);
				}
				
				action = sfa;
			} else {
				if (AppLog.isEnabled()) {
					throw new PDFException("Invalid Submit Form Action");
				}
				action = new NullAction();
			}
		} else {
			if (AppLog.isEnabled()) {
				System.out.println("Unusupported Action in pdfViewer.annots.ActionUtil.createAction: " + actionType);
			}
			action = new NullAction();
		}

		return action;
	}
	
	/**
	 * Read the destination file given for the GotoRemote or Launch action. 
	 */
	private static String readFileName(PdfValue obj) throws PDFException {
		String strFile = null;
		if (obj instanceof PdfString) {
			strFile = ((PdfString)obj).getText();
		} else if (obj instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary)obj;
			// For a file specification dictionary, the name comes from its F entry, which must be
			// a string.
			PdfString str = (PdfString)dict.getEntry("F");
			strFile = str.getText();
		}
		return strFile;
	}

	/**
	 * Add the given value to the given destArray, or a null object when the
	 * value is negative. 
	 */
	private static void addXCoordinate(PdfArray destArray, int x) {
		// A negative x is written as null, which in a PDF destination leaves that coordinate
		// unchanged.
		if (x >= 0) {
			destArray.add(new PdfInteger(x));
		} else {
			destArray.add(new PdfNull());
		}
	}	

	/**
	 * Add the appropriate Y coordinate to the given destArray, which must 
	 * already have a reference to a PDF page, a dest mode value, and possibly
	 * an X coordinate. 
	 */
	private static void addYCoordinate(PdfArray destArray, GotoPageAction gotoActionProps) {
		int rotate = gotoActionProps.getPage().getPageRotation();

		double referenceY = gotoActionProps.getPage().getCropBox().bottom;
		
		// Negative rotations are brought into range first, so -90 is handled as 270.
		while (rotate < 0) {
			rotate += 360;
		}

		// Multiples of 360 are tested first and 270 before 90, because 360 is also divisible by
		// 180 and 90, and 270 by 90. For example, rotation 90 with a crop box left of 20 and a y
		// of 100 gives 120.
		if (rotate % 360 == 0) {
			referenceY = gotoActionProps.getPage().getCropBox().bottom - gotoActionProps.getY();
		} else if (rotate % 270 == 0) {
			referenceY = gotoActionProps.getPage().getCropBox().right - gotoActionProps.getY();
		} else if (rotate % 180 == 0) {
			referenceY = gotoActionProps.getY() + gotoActionProps.getPage().getCropBox().top;
		} else if (rotate % 90 == 0) {
			referenceY = gotoActionProps.getY() + gotoActionProps.getPage().getCropBox().left;
		}
		
		// The cast truncates toward zero, so 120.7 is written as 120.
		destArray.add(new PdfInteger((int)referenceY));
	}
	
	/**
	 * Build the appropriate GoTo mode on the given GotoPage action. The
	 * Dest entry gets added to the dict. 
	 */
	private static void buildExplicitDest(GotoPageAction gotoActionProps, PdfDictionary dict, PdfDictionary page) throws PDFException {
		PdfArray destArray = new PdfArray();

		// Without a page dictionary, the destination holds the page index as an integer. Otherwise
		// it holds the page object taken from the page tree.
		if (page == null) {
			destArray.add(new PdfInteger(gotoActionProps.getPage().getPageIndex()));
		} else {
			destArray.add(PageTree.getPage(page, gotoActionProps.getPage().getPageIndex()));
		}
		
		// Zoom modes: 1 is Fit, 2 is FitH with Y, 3 is FitV with X, and 4 is XYZ with X, Y and
		// scale. Any other value is XYZ with X and Y and a null zoom.
		switch (gotoActionProps.getZoomMode()) {
		case 1:
			destArray.add(new PdfName("Fit"));
			break;
		case 2:
			destArray.add(new PdfName("FitH"));
			addYCoordinate(destArray, gotoActionProps);
			break;
		case 3:
			destArray.add(new PdfName("FitV"));
			addXCoordinate(destArray, gotoActionProps.getX());
			break;
		case 4:
			destArray.add(new PdfName("XYZ"));
			addXCoordinate(destArray, gotoActionProps.getX());
			addYCoordinate(destArray, gotoActionProps);
			// A scale of zero or less is written as null, which in a PDF XYZ destination leaves
			// the zoom unchanged.
			if (gotoActionProps.getScale() <= 0) {
				destArray.add(new PdfNull());
			} else {
				destArray.add(new PdfNumber(gotoActionProps.getScale()));
			}
			break;
		default:
			destArray.add(new PdfName("XYZ"));
			addXCoordinate(destArray, gotoActionProps.getX());
			addYCoordinate(destArray, gotoActionProps);
			destArray.add(new PdfNull());
			break;
		}
		
		dict.put("D", destArray);
	}

	/**
	 * Apply the given destination's properties to a GotoPage action. 
	 */
	public static void applyDestToAction(GotoPageAction action, Destination dest) {
		// Fit types 0 to 3 map to zoom modes 4, 1, 2 and 3. Any other fit type leaves the action's
		// zoom mode and coordinates as they were.
		if (dest.getFitType() == 0) {
			action.setZoomMode(4);
			action.setX(dest.getX());
			action.setY(dest.getY());
			action.setScale(dest.getScale());
		} else if (dest.getFitType() == 1) {
			action.setZoomMode(1);
		} else if (dest.getFitType() == 2) {
			action.setZoomMode(2);
			action.setY(dest.getY());
		} else if (dest.getFitType() == 3) {
			action.setZoomMode(3);
			action.setY(dest.getY());
		}

	}

	/**
	 * Filter the given form fields by the names in exportList. When export is
	 * true, the listed fields are left out; otherwise only the listed fields
	 * are kept. This method does nothing if exportList is null. 
	 */
	@SuppressWarnings("unchecked")
	public static List filterFields(boolean export, PdfArray exportList, List fields) throws PDFException {
		// Do nothing unless there is an export list
		if (exportList == null) return fields;
		
		// The size here is only an initial capacity; the result may hold more or fewer fields.
		List filteredFields = new Vector(exportList.size());
		List fieldNames = ActionDictionaryUtil.readFieldNames(exportList);

		for (int i = 0; i < fields.size(); i++) {
			// Fields are compared by full field name. String entries in exportList match only when
			// given fully qualified, while dictionary entries are expanded to their full names.
			if (export && !fieldNames.contains(((FormField)fields.get(i)).getFullFieldName())) {
				filteredFields.add(fields.get(i));
			} else if (!export && fieldNames.contains(((FormField)fields.get(i)).getFullFieldName())) {
				filteredFields.add(fields.get(i));
			}
		}

		return filteredFields;
	}

	/**
	 * Read the list of field names from the given PdfArray: the string
	 * entries, and for field dictionaries their fully qualified names. 
	 */
	private static List readFieldNames(PdfArray exportList) throws PDFException {
		List arrayFieldNames = new Vector();
		for (int i = 0; i < exportList.size(); i++) {
			PdfValue fieldObject = exportList.get(i);
			if (fieldObject instanceof PdfString) {
				arrayFieldNames.add(((PdfString)fieldObject).getText());
			} else if (fieldObject instanceof PdfDictionary) {
				arrayFieldNames.add(BaseFormField.buildFullName((PdfDictionary)fieldObject));
			}
		}
		return arrayFieldNames;
	}

	/**
	 * Walk the given action dictionary and its Next actions and add all
	 * actions found to the given vector. Returns true if any of them is a
	 * JavaScript action. 
	 */
    public static boolean collectActions(PdfDictionary actionDict, Vector actions, Destinations destinations, LayerManager layerManager) throws PDFException {
        // The result is true if any action in the whole Next chain is JavaScript.
        boolean isScript = false;
        Action action = createAction(actionDict, destinations, layerManager);
        if (action instanceof JSAction) {
            isScript = true;
        }
        actions.add(action);

        // Next may be a single dictionary or an array. Each entry is visited depth first and in
        // order, so the list keeps the chain's execution order.
        PdfValue value = actionDict.getEntry("Next");
        if (value != null) {
			if (value instanceof PdfDictionary) {
	            boolean nextIsScript = collectActions((PdfDictionary) value, actions, destinations, layerManager);
	            isScript = isScript || nextIsScript;
			} else if (value instanceof PdfArray) {
				PdfArray nextArray = (PdfArray)value;

				for (int i = 0; i < nextArray.size(); i++) {
					// Array entries that are not dictionaries throw a ClassCastException here.
					PdfDictionary nextDict = (PdfDictionary)nextArray.get(i);
					boolean nextIsScript = collectActions(nextDict, actions, destinations, layerManager);
					isScript = isScript || nextIsScript;
				}
			}
        }
        return isScript;
    }	
}
