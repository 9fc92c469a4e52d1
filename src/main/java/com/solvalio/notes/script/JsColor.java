/*
 * Converts between script color arrays and Android packed color ints. A script color array holds a
 * color-space name ("T", "G", "RGB" or "CMYK") followed by components in 0..1. The static arrays
 * are exposed as Color.black, Color.red and so on. equal compares two colors by converting both to
 * Android ints, so ["G", 1] and ["RGB", 1, 1, 1] count as equal.
 */
package com.solvalio.notes.script;

import android.graphics.Color;

import com.solvalio.android.pdfViewer.color.CmykColorSpace;
import com.solvalio.notes.javascript.format.ValueConverter;

import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
public class JsColor extends ScriptableObject {
	
	/**
	 * The getters below return these arrays themselves, not copies.
	 */
	public static Object[] transparent = new Object[] {"T"};  
	public static Object[] black = new Object[] {"G", 0f};  
	public static Object[] white = new Object[] {"G", 1f};  
	public static Object[] red = new Object[] {"RGB", 1f, 0f, 0f}; 
	public static Object[] green = new Object[] {"RGB", 0f, 1f, 0f}; 
	public static Object[] blue = new Object[] {"RGB", 0f, 0f, 1f}; 
	public static Object[] cyan = new Object[] {"CMYK", 1f, 0f, 0f, 0f}; 
	public static Object[] magenta = new Object[] {"CMYK", 0f, 1f, 0f, 0f}; 
	public static Object[] yellow = new Object[] {"CMYK", 0f, 0f, 1f, 0f}; 
	public static Object[] dkGray = new Object[] {"G", 0.25f}; 
	public static Object[] gray = new Object[] {"G", 0.5f}; 
	public static Object[] ltGray = new Object[] {"G", 0.75f}; 

	public static int getColor(float[] c) {
		// Each component is scaled by 255 and truncated, so 0.5 gives 127 rather than 128.
		return Color.rgb((int)(c[0] * 255), (int)(c[1] * 255), (int)(c[2] * 255));
	}
	
	public static float[] getColorComponents(int color) {
		return new float[] {
				Color.red (color) / 255f,
				Color.green (color) / 255f,
				Color.blue (color) / 255f};
	}
	
	/**
	 * Any color int of 0 comes back as transparent. Other colors come back as "RGB" with their
	 * alpha dropped, because getColorComponents yields three entries.
	 */
	public static Object[] getJSColorArray (int color) {
		if (color == 0)
			return new Object[] {"T"};
		else {
			float[] components = getColorComponents (color);
			if (components.length == 1)
				return new Object[] {"G", components[0]};
			else {
				Object[] arr = new Object[4];
				arr[0] = "RGB";
				for (int i = 0; i < 3; i++)
					arr[i + 1] = components[i];
				return arr;
			}
		}
	}
	
	/**
	 * A null or empty array, or an unknown space name, yields black. Components go through
	 * toString, so both numbers and numeric strings are accepted.
	 */
	public static int getJavaColor (Object[] values) {
		if (values == null || values.length < 1)
			return Color.BLACK;
		if (values[0].equals("T"))
			return Color.TRANSPARENT;
		else if (values[0].equals("G")) {
			// A gray level g becomes (g, g, g); for example 0.25 gives rgb(63, 63, 63).
			float gray = Float.parseFloat(values[1].toString());
			return getColor(new float[] {gray, gray, gray});
		}
		else if (values[0].equals("RGB"))
			return getColor(new float[] {Float.parseFloat(values[1].toString()),
					Float.parseFloat(values[2].toString()),
					Float.parseFloat(values[3].toString())});
		else if (values[0].equals("CMYK")) {
			CmykColorSpace.getInstance();
			float[] values2 = new float[4];
			for (int i = 0; i < 4; i++)
				values2[i] = Float.parseFloat(values[i + 1].toString());
			values2 = CMYKtoRGB(values2);
			return getColor(values2);
		}
		else
			return Color.BLACK;
	}
	
	
	/**
	 * Each channel is (1 - ink) * (1 - k). For example cyan [1,0,0,0] gives [0,1,1], and
	 * [0,0,0,0.5] gives mid gray [0.5,0.5,0.5].
	 */
	public static float[] CMYKtoRGB (float[] cmyk) {
		return new float[] {(1-cmyk[0])*(1-cmyk[3]), (1-cmyk[1])*(1-cmyk[3]), (1-cmyk[2])*(1-cmyk[3])};
	}
	
	/**
	 * Works on components where 1 is full intensity. For example [1,0,0] gives k=0 and cmyk
	 * [0,1,1,0].
	 */
	public static float[] RGBtoCMYK (int[] rgb) {
		float[] cmyk =new float[4];
	    cmyk[3] = 1 - Math.max (rgb[0], Math.max(rgb[1], rgb[2]));
	    cmyk[0] = (1 - rgb[0] - cmyk[3]) / (1 - cmyk[3]);
	    cmyk[1] = (1 - rgb[1] - cmyk[3]) / (1 - cmyk[3]);
	    cmyk[2] = (1 - rgb[2] - cmyk[3]) / (1 - cmyk[3]);
	    return cmyk;
	}

	@Override
	public String getClassName() {
		return "Color";
	}
	
	/**
	 * Both arguments go through ValueConverter.toArray and getJavaColor, so they are compared by
	 * their rendered RGB and not by space name or array identity.
	 */
	public Boolean jsFunction_equal(Object value1, Object value2) {
		Object[] values1 = ValueConverter.toArray(value1);
		Object[] values2 = ValueConverter.toArray(value2);
		
		int color1 =  getJavaColor(values1);
		int color2 =  getJavaColor(values2);
		
		return (color1 == color2);
	}
	
	public Object jsGet_black() {
		return black;
	}
	
	public Object[] jsGet_blue() {
		return blue;
	}
	
	public Object jsGet_cyan() {
		return cyan;
	}
	
	public Object jsGet_dkGray() {
		return dkGray;
	}
	
	public Object jsGet_gray() {
		return gray;
	}
	
	public Object[] jsGet_green() {
		return green;
	}
	
	public Object jsGet_ltGray() {
		return ltGray;
	}
	
	public Object jsGet_magenta() {
		return magenta;
	}
	public Object[] jsGet_red() {
		return red;
	}
	
	public Object jsGet_transparent() {
		return transparent;
	}
	
	public Object jsGet_white() {
		return white;
	}
	
	public Object jsGet_yellow() {
		return yellow;
	}
	
	
	
}
