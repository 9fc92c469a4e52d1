package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * The defaults of new highlights: the props dialog writes them, the drawing tool reads them.
 */
public class HighlightAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int COLOR = Color.YELLOW;
	/**
	 * 128 is about half opaque, and the props dialog shows it as transparency 49.
	 */
	public static int ALPHA = 128;
}
