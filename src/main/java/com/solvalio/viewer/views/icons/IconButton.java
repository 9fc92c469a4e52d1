package com.solvalio.viewer.views.icons;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageButton;

import com.solvalio.viewer.render.ViewerUtils;

public class IconButton extends ImageButton {

	public IconButton(Context context, String name) {
		super(context);
		setImageBitmap(ViewerUtils.loadDensityImage(name, context, IconButton.class));
		setContentDescription(name);
	}
	
	/**
	 * Overridden draw method to make draw atomic on legacy devices.
	 */
	@Override
	public void draw(Canvas canvas) {
		if (ViewerUtils.isLegacyDevice()) {
			synchronized (ViewerUtils.drawLock) {
				super.draw(canvas);
			}
		} else {
			super.draw(canvas);
		}
	}
}
