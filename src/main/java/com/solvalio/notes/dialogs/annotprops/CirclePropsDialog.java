/*
 * Extends the shape properties dialog for circle annotations. After editing, it copies the
 * circle's border width, border color, fill state, fill color and border alpha into the shared
 * static circle settings, but only while the save-as-default flag is set.
 */
package com.solvalio.notes.dialogs.annotprops;

import android.app.Activity;
import android.graphics.Color;

import com.solvalio.android.pdf.annotations.markup.CircleAnnotation;
import com.solvalio.notes.settings.CircleAnnotSettings;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class CirclePropsDialog extends ShapePropsDialog {

	public CirclePropsDialog(Activity context, AnnotComponent annotComp, boolean deleteOnCancel) {
		super(context, annotComp, deleteOnCancel);
	}

	@Override
	protected void updateAnnotDefaults() {
		if (CircleAnnotSettings.IS_SAVEAS_DEFAULT) {
			CircleAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();
			CircleAnnotSettings.BORDER_COLOR = m_Annot.getColor();
			CircleAnnotSettings.HAS_FILL_COLOR = ((CircleAnnotation)m_Annot).hasInternalColor();
			CircleAnnotSettings.FILL_COLOR = ((CircleAnnotation)m_Annot).getInternalColor();
			// Alpha comes from the border color, not the fill color, so a translucent fill does
			// not change the saved alpha.
			CircleAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
		}
	}
}
