/*
 * Callbacks for a listener on the open document: opened, saved to a path, and zoom changed.
 */
package com.solvalio.viewer.listeners;

public interface DocumentListener {
	void documentOpened();

	void documentSaved(String newFilePath);

	void zoomChanged(float zoom);
}
