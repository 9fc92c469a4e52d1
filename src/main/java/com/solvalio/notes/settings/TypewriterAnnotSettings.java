package com.solvalio.notes.settings;

import android.graphics.Color;

/**
 * The defaults of new typewriter text: the props dialog writes them, the drawing tool reads them.
 */
public class TypewriterAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static String FONT = "Courier";
	public static int TEXT_COLOR = Color.BLACK;
	/**
	 * This is a float, but the drawing tool casts it to int, so 12.5 becomes 12.
	 */
	public static float FONT_SIZE = 12;
}
