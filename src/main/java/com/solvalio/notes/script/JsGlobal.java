/*
 * Registers an empty script class named "Global", with a no-argument constructor and no members of
 * its own.
 */
package com.solvalio.notes.script;

import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
public class JsGlobal extends ScriptableObject {

	@Override
	public String getClassName() {
		return "Global";
	}
	
	public void jsConstructor () {
	}
	

}
