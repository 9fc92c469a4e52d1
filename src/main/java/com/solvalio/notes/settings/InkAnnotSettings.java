package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * The defaults of new ink: the props dialog writes them, the drawing tool reads them.
 */
public class InkAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static float BORDER_WIDTH = 2;
	public static int BORDER_COLOR = Color.BLUE;
	/**
	 * ALPHA 255 is fully opaque and shows in the props dialog as transparency 0.
	 */
	public static int ALPHA = 255;
}
