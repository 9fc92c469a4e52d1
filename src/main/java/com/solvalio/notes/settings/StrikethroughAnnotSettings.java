package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * The defaults of new strike-outs: the props dialog writes them, the drawing tool reads them.
 */
public class StrikethroughAnnotSettings {
	/**
	 * Alpha is on Android's 0–255 scale, so 255 draws strike-outs opaque.
	 */
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int COLOR = Color.RED;
	public static int ALPHA = 255;
}
