package com.solvalio.viewer.views.icons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageButton;

import com.solvalio.viewer.render.ViewerUtils;

public class IconButton extends ImageButton {
	private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

	public IconButton(Context context, String name) {
		super(context);
		setImageBitmap(ViewerUtils.loadDensityImage(name, context, IconButton.class));
		setContentDescription(name);
		// the name is shown under the icon
		label.setTextSize(ViewerUtils.dpToPixels(10, context));
		label.setTextAlign(Paint.Align.CENTER);
		// Extra bottom padding of one line height reserves the strip where onDraw draws the name.
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) label.getFontSpacing());
		// Keeps the button wide enough for the whole name.
		setMinimumWidth((int) label.measureText(name) + getPaddingLeft() + getPaddingRight());
	}

	/**
	 * Draws the icon, then the name under it: white on blue while the button is selected, grey while it is disabled.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float top = getHeight() - getPaddingBottom();
		if (isSelected()) {
			label.setColor(Color.rgb(0, 99, 177));
			canvas.drawRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), top + label.getFontSpacing(), label);
		}
		// One Paint draws both the blue fill and the text, so the colour is reset here.
		label.setColor(isSelected() ? Color.WHITE : isEnabled() ? Color.BLACK : Color.GRAY);
		// ascent() is negative, so this baseline puts the top of the text at the top of the strip.
		canvas.drawText(getContentDescription().toString(), getWidth() / 2f, top - label.ascent(), label);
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
