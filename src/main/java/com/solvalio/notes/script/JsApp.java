/*
 * Script-visible "App" object. alert makes a new AlertHandler for each call and blocks until a
 * button is pressed, returning its code. beep plays a short notification tone.
 */
package com.solvalio.notes.script;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
public class JsApp extends ScriptableObject {
	
	public static Integer jsFunction_alert(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		return (new AlertHandler()).show (args);
	}

	public static void jsFunction_beep (Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// A new generator is made for each beep at full notification volume.
		final ToneGenerator tg =  new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);  
		tg.startTone(ToneGenerator.TONE_PROP_BEEP);		
		// released once the beep has played
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				tg.release();
			}
		}, 200);
	}
	
	@Override
	public final String getClassName() {
		return "App";
	}

	public void jsConstructor() {
	}
	

}
