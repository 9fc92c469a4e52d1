package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * The defaults of new lines: the props dialog writes them, the drawing tool reads them.
 */
public class LineAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static float BORDER_WIDTH = 1;
	public static int BORDER_COLOR = Color.RED;
	public static boolean HAS_FILL_COLOR = false;
	public static int FILL_COLOR = Color.WHITE;
	/**
	 * ALPHA runs 0 to 255, with 255 opaque. Both line endings start at 0.
	 */
	public static int ALPHA = 255;
	public static int LINEENDING_START = 0;
	public static int LINEENDING_END = 0;
}
