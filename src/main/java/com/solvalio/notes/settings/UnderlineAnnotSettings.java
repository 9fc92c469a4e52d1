package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * The defaults of new underlines: the props dialog writes them, the drawing tool reads them.
 */
public class UnderlineAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int COLOR = Color.BLUE;
	/**
	 * Alpha is on Android's 0–255 scale, so 255 draws underlines opaque.
	 */
	public static int ALPHA = 255;
}
