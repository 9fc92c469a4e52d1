/*
 * Script "Console" object. println writes each line to the Android log at info level under the tag
 * JS_CONSOLE. clear and hide do nothing.
 */
package com.solvalio.notes.script;

import android.util.Log;

import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
public class JsConsole extends ScriptableObject {
	
	@Override
	public String getClassName() {
		return "Console";
	}

	public void jsConstructor() {
	}
	
	public void clear() {
	}
	
	public void hide() {
	}
	
	public void jsFunction_println(String sOut) {
		Log.i("JS_CONSOLE", sOut);
	}

}
