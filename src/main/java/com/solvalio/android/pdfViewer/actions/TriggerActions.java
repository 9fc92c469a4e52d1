package com.solvalio.android.pdfViewer.actions;

import java.util.List;

/**
 * The actions of an annotation by trigger; so far what the viewer calls.
 */
public abstract class TriggerActions {

	public abstract List<Action> getMouseUpActions();
}
