package com.solvalio.android.pdf.annotations;

/**
 * A Popup annotation: the window that shows another annotation's text.
 */
public interface Popup extends Annotation {

	/** Returns true when the popup is open. */
	boolean isOpen();

	/** Opens or closes the popup. */
	void setOpen(boolean open);
}
