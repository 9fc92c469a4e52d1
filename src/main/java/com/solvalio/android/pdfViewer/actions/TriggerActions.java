/*
 * Keeps the actions of each trigger in one table keyed by the /AA key. put stores a vector under a
 * key and replaces any earlier one for it, and each getter reads one fixed key, returning null
 * when nothing was put for it.
 */
package com.solvalio.android.pdfViewer.actions;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The actions of an annotation or a form field by trigger: the /AA entries, keyed by the /AA keys.
 */
public class TriggerActions {
	public static final String KEYSTROKE = "K";
	public static final String VALIDATE = "V";
	public static final String CALCULATE = "C";
	public static final String FORMAT = "F";
	public static final String MOUSE_UP = "U";
	public static final String MOUSE_DOWN = "D";
	public static final String MOUSE_ENTERED = "E";
	public static final String MOUSE_EXITED = "X";
	public static final String FOCUS = "Fo";
	public static final String BLUR = "Bl";

	/**
	 * Hashtable takes no null keys or values, so a put with a null key or a null vector throws
	 * NullPointerException.
	 */
	private Hashtable<String, Vector<Action>> actions = new Hashtable<String, Vector<Action>>();

	public TriggerActions() {
	}

	/**
	 * Sets the actions of a trigger.
	 *
	 * @param key  the /AA key of the trigger
	 */
	@SuppressWarnings("unchecked")
	public void put(String key, Vector actions) {
		// The raw vector is stored unchecked, so an element that is not an Action only fails with
		// ClassCastException when a caller reads it as one.
		this.actions.put(key, actions);
	}

	public Vector<Action> getCalculateActions() {
		return actions.get(CALCULATE);
	}

	public Vector<Action> getKeystrokeActions() {
		return actions.get(KEYSTROKE);
	}

	public Vector<Action> getValidateActions() {
		return actions.get(VALIDATE);
	}

	public Vector<Action> getFormatActions() {
		return actions.get(FORMAT);
	}

	public Vector<Action> getMouseUpActions() {
		return actions.get(MOUSE_UP);
	}

	public Vector<Action> getMouseDownActions() {
		return actions.get(MOUSE_DOWN);
	}

	public Vector<Action> getMouseEnteredActions() {
		return actions.get(MOUSE_ENTERED);
	}

	public Vector<Action> getMouseExitedActions() {
		return actions.get(MOUSE_EXITED);
	}

	public Vector<Action> getFocusActions() {
		return actions.get(FOCUS);
	}

	public Vector<Action> getBlurActions() {
		return actions.get(BLUR);
	}
}
