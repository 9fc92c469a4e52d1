package com.solvalio.android.pdfViewer.actions;

/**
 * Hide or show the annotations of a name (/Hide): a field's /T or an annotation's /NM.
 */
public class HideShowAction extends Action {
	private String fieldName;
	private boolean hide;

	public HideShowAction(String fieldName, boolean hide) {
		this.fieldName = fieldName;
		// hide set to false means show.
		this.hide = hide;
	}

	@Override
	public String getActionType() {
		return "Hide";
	}

	@Override
	public String getActionTypeDesc() {
		return "Show/Hide a Field";
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isHide() {
		return hide;
	}
}
