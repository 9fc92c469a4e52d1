package com.solvalio.notes.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TableRow;

import com.solvalio.viewer.render.ViewerUtils;

/**
 * A widget that displays a color selection button. 
 */
public class ColorButton extends Button {
	/**
	 * Selected color
	 */
	private int color;
	/**
	 * The color drawable to show.
	 */
	PaintDrawable mDrawable = null;
	/**
	 * The drawable to show when there is no color
	 */
	PictureDrawable mNoColorDrawable = null;
	/**
	 * Remember whether there is no color or not.
	 */
	private boolean noColor = false;
	
	public ColorButton(Context context) {
		super(context);
		setupDrawable(context);
	}

	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupDrawable(context);
	}

	public ColorButton(Context context, int initColor) {
		this(context);
		setColor(initColor);
	}
	
	/**
	 * Configure the drawable that contains the selected color.
	 * @param context Context.
	 */
	private void setupDrawable(Context context) {
		// Width comes from maxIconDp and height from minIconDp. setNoColor uses the same sizes, so
		// both backgrounds match.
		int colorWidth = ViewerUtils.dpToPixels(ViewerUtils.maxIconDp, getContext());
		int colorHeight = ViewerUtils.dpToPixels(ViewerUtils.minIconDp, getContext());

		TableRow.LayoutParams params = new TableRow.LayoutParams(colorWidth, colorHeight);
		int colorMargin = ViewerUtils.dpToPixels(3, context);
		params.setMargins(colorMargin, colorMargin, colorMargin, colorMargin);

		setLayoutParams(params);
		
		mDrawable = new PaintDrawable();
		mDrawable.getPaint().setColor(Color.WHITE);
		mDrawable.setCornerRadius(1);
		mDrawable.setBounds(0, 0, colorWidth, colorHeight);
		// A vertical gradient from white at the top to gray at the bottom; the selected color is
		// applied later as a multiply filter over it.
		mDrawable.getPaint().setShader(new LinearGradient(
				colorWidth /2, 0, colorWidth /2, colorHeight,
				Color.WHITE, Color.GRAY, Shader.TileMode.MIRROR));

		setBackgroundDrawable(mDrawable);
	}

	/**
	 * Get the currently select color.
	 * @return Color.
	 */
	public int getColor() {
		return color;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Set the selected color.
	 * @param c Color.
	 */
	public void setColor(int c){
		
		// Puts the color drawable back when leaving the no-color state; otherwise the filter below
		// would go to a drawable that is not shown.
		if (noColor) {
			noColor = false;
			setBackgroundDrawable(mDrawable);
		}
		
		// assign the color; remember it must be ARGB.
		color = c;
		// MULTIPLY over the white-to-gray gradient shows the exact color at the top, shading
		// darker toward the bottom. For example, pure red stays red at the top and becomes a
		// darker red at the bottom.
		mDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		getBackground().invalidateSelf();
		invalidate();
	}
	
	/**
	 * Set no color selection by drawing a red cross drawable.
	 */
	public void setNoColor() {
		// The cross drawable is built once and reused on later calls.
		if (mNoColorDrawable == null) {
			Picture picture = new Picture();
			int colorWidth = ViewerUtils.dpToPixels(ViewerUtils.maxIconDp, getContext());
			int colorHeight = ViewerUtils.dpToPixels(ViewerUtils.minIconDp, getContext());

			Canvas canvas = picture.beginRecording(colorWidth, colorHeight);
			PaintDrawable drawable = new PaintDrawable();
			drawable.getPaint().setColor(Color.WHITE);
			drawable.setCornerRadius(1);
			drawable.setBounds(0, 0, colorWidth, colorHeight);
			drawable.getPaint().setShader(new LinearGradient(
					colorWidth /2, 0, colorWidth /2, colorHeight,
					Color.WHITE, Color.GRAY, Shader.TileMode.MIRROR));
			drawable.draw(canvas);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(ViewerUtils.dpToPixels(3, getContext()));
			// The line ends are inset 2dp from each corner, which keeps the 3dp stroke inside the
			// bounds.
			int buffer = ViewerUtils.dpToPixels(2, getContext());

			paint.setColor(Color.RED);
			canvas.drawLine(buffer, buffer, colorWidth - buffer, colorHeight - buffer, paint);
			canvas.drawLine(colorWidth - buffer, buffer, buffer, colorHeight - buffer, paint);

			picture.endRecording();
			
			mNoColorDrawable = new PictureDrawable(picture);
		}
		
		// getColor still returns the last set color while no color is shown.
		noColor = true;
		setBackgroundDrawable(mNoColorDrawable);
	}

}
