/*
 * Edits a square annotation with the shared shape-dialog editing; only updateAnnotDefaults is its
 * own.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.graphics.Color;

import com.solvalio.android.pdf.annotations.markup.SquareAnnotation;
import com.solvalio.notes.settings.SquareAnnotSettings;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class SquarePropsDialog extends ShapePropsDialog {

	public SquarePropsDialog(Activity aActivity, AnnotComponent aAnnotComp, boolean aJustAdded) {
		super(aActivity, aAnnotComp, aJustAdded);
	}
	
	@Override
	protected void updateAnnotDefaults() {
		// When save-as-default is on, the annotation's border width, colour, fill flag, fill
		// colour and alpha become the SquareAnnotSettings defaults; BORDER_COLOR and ALPHA both
		// come from getColor.
		if (SquareAnnotSettings.IS_SAVEAS_DEFAULT) {
			SquareAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();
			SquareAnnotSettings.BORDER_COLOR = m_Annot.getColor();
			SquareAnnotSettings.HAS_FILL_COLOR = ((SquareAnnotation) m_Annot).hasInternalColor();
			SquareAnnotSettings.FILL_COLOR = ((SquareAnnotation) m_Annot).getInternalColor();
			SquareAnnotSettings.ALPHA = Color.alpha(((SquareAnnotation) m_Annot).getColor());
		}
	}

}
