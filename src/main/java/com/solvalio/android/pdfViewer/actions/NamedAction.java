package com.solvalio.android.pdfViewer.actions;

/**
 * A predefined action of the viewer (/Named): NextPage, PrevPage, FirstPage, LastPage.
 */
public class NamedAction extends Action {
	private String actionName;

	public NamedAction(String actionName) {
		// Kept as given and not checked against the four names listed above.
		this.actionName = actionName;
	}

	@Override
	public String getActionType() {
		return "Named";
	}

	@Override
	public String getActionTypeDesc() {
		return "Execute a Menu Item";
	}

	public String getActionName() {
		return actionName;
	}
}
