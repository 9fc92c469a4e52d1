package com.solvalio.android.pdf.annotations;

/**
 * A Text annotation: a note shown as an icon.
 */
public interface Text extends Annotation {

	/** Returns the name of the icon (Note, Comment, Key...). */
	String getIconName();

	/** Sets the name of the icon, or removes it with null. */
	void setIconName(String iconName);

	/** Returns the state (e.g. Accepted), or null. */
	String getState();

	/** Sets the state, or removes it with null. */
	void setState(String state);

	/** Returns the state model (Marked or Review), or null. */
	String getStateModel();

	/** Sets the state model, or removes it with null. */
	void setStateModel(String stateModel);

	/** Returns true when the note's popup opens at first. */
	boolean isInitialOpen();

	/** Sets whether the note's popup opens at first. */
	void setInitialOpen(boolean initialOpen);
}
