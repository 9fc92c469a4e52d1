/*
 * Gives Rhino scripts an object of script class "Event", filled from a Hashtable whose keys are
 * the string constants below. Rhino maps the jsGet_ and jsSet_ methods to script properties.
 * Scripts can read all seventeen properties, but they can write only change, rc, selStart, selEnd
 * and value. Those writable fields are the ones a handler can change for the Java side to read
 * back after the script runs.
 */
package com.solvalio.notes.script;

import java.util.Hashtable;

import org.mozilla.javascript.ScriptableObject;

public class JsEvent extends ScriptableObject {

	/**
	 * Each constant is both the Hashtable key read by jsConstructor and the label printed by
	 * toString.
	 */
	public static final String KEY_DOWN = "keyDown";
	public static final String MODIFIER = "modifier";
	public static final String SHIFT = "shift";
	public static final String TARGET_NAME = "targetName";
	public static final String NAME = "name";
	public static final String TARGET = "target";
	public static final String SOURCE = "source";
	public static final String VALUE = "value";
	public static final String WILL_COMMIT = "willCommit";
	public static final String CHANGE = "change";
	public static final String CHANGE_EX = "changeEx";
	public static final String TYPE = "type";
	public static final String SEL_END = "selEnd";
	public static final String SEL_START = "selStart";
	public static final String COMMIT_KEY = "commitKey";
	public static final String RC = "rc";
	public static final String SILENCE_ERRORS = "silenceErrors";

	/**
	 * Apart from rc and silenceErrors, every field stays null until jsConstructor sets it, and
	 * stays null if its key is absent.
	 */
	private Boolean modifier;
	private String targetName;
	private Object source;
	private Object target;
	private Object value;

	private String change;
	private Object changeEx;

	private Boolean keyDown;
	private Boolean shift;
	private Integer selEnd;
	private Integer selStart;
	private Integer commitKey;
	private String type;
	private Boolean willCommit;
	private String name;
	/**
	 * rc starts true and silenceErrors false; these two keep their defaults when the Hashtable has
	 * no entry for them.
	 */
	private Boolean rc = Boolean.TRUE;
	private Boolean silenceErrors = Boolean.FALSE;

	@Override
	public String getClassName() {
		return "Event";
	}

	/**
	 * Rhino calls this as the script constructor. obj must be a Hashtable, and each value must
	 * have its field's type, or the cast throws ClassCastException. A Hashtable cannot store null
	 * values, so a missing key is the only way a field ends up null.
	 */
	public void jsConstructor(Object obj) {
		Hashtable hash = (Hashtable) obj;

		this.change = (String) hash.get(CHANGE);
		this.changeEx = hash.get(CHANGE_EX);
		this.commitKey = (Integer) hash.get(COMMIT_KEY);
		this.keyDown = (Boolean) hash.get(KEY_DOWN);
		this.modifier = (Boolean) hash.get(MODIFIER);
		this.name = (String) hash.get(NAME);

		// Checking for null first stops a missing key from replacing the default true with null.
		if (hash.get(RC) != null)
			this.rc = (Boolean) hash.get(RC);

		this.selEnd = (Integer) hash.get(SEL_END);
		this.selStart = (Integer) hash.get(SEL_START);
		this.shift = (Boolean) hash.get(SHIFT);

		if (hash.get(SILENCE_ERRORS) != null)
			this.silenceErrors = (Boolean) hash.get(SILENCE_ERRORS);

		this.source = hash.get(SOURCE);
		this.target = hash.get(TARGET);
		this.targetName = (String) hash.get(TARGET_NAME);
		this.type = (String) hash.get(TYPE);
		this.value = hash.get(VALUE);
		this.willCommit = (Boolean) hash.get(WILL_COMMIT);
	}

	/**
	 * Getters return the stored objects directly, so a property whose key was absent reads as
	 * null.
	 */
	public String jsGet_change() {
		return this.change;
	}

	public Object jsGet_changeEx() {
		return this.changeEx;
	}

	public Integer jsGet_commitKey() {
		return this.commitKey;
	}

	public Boolean jsGet_keyDown() {
		return this.keyDown;
	}

	public Boolean jsGet_modifier() {
		return this.modifier;
	}

	public String jsGet_name() {
		return this.name;
	}

	public Boolean jsGet_rc() {
		return this.rc;
	}

	public Integer jsGet_selEnd() {
		return this.selEnd;
	}

	public Integer jsGet_selStart() {
		return this.selStart;
	}

	public Boolean jsGet_shift() {
		return this.shift;
	}

	public Boolean jsGet_silenceErrors() {
		return this.silenceErrors;
	}

	public Object jsGet_source() {
		return this.source;
	}

	public Object jsGet_target() {
		return this.target;
	}

	public String jsGet_targetName() {
		return this.targetName;
	}

	public String jsGet_type() {
		return this.type;
	}

	public Object jsGet_value() {
		return this.value;
	}

	public Boolean jsGet_willCommit() {
		return this.willCommit;
	}

	/**
	 * Only these five setters exist; a script that assigns to any other property does not reach
	 * the matching field.
	 */
	public void jsSet_change(String v) {
		this.change = v;
	}

	public void jsSet_rc(Boolean v) {
		this.rc = v;
	}

	public void jsSet_selEnd(Integer v) {
		this.selEnd = v;
	}

	public void jsSet_selStart(Integer v) {
		this.selStart = v;

	}

	public void jsSet_value(Object v) {
		this.value = v;
	}

	/**
	 * Prints every property on its own line as "name: value", and a null shows as "null".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(CHANGE).append(": ").append(this.change);
		sb.append("\n").append(CHANGE_EX).append(": ").append(this.changeEx);
		sb.append("\n").append(COMMIT_KEY).append(": ").append(this.commitKey);
		sb.append("\n").append(KEY_DOWN).append(": ").append(this.keyDown);
		sb.append("\n").append(MODIFIER).append(": ").append(this.modifier);
		sb.append("\n").append(NAME).append(": ").append(this.name);
		sb.append("\n").append(RC).append(": ").append(this.rc);
		sb.append("\n").append(SEL_END).append(": ").append(this.selEnd);
		sb.append("\n").append(SEL_START).append(": ").append(this.selStart);
		sb.append("\n").append(SHIFT).append(": ").append(this.shift);
		sb.append("\n").append(SILENCE_ERRORS).append(": ").append(this.silenceErrors);
		sb.append("\n").append(SOURCE).append(": ").append(this.source);
		sb.append("\n").append(TARGET).append(": ").append(this.target);
		sb.append("\n").append(TARGET_NAME).append(": ").append(this.targetName);
		sb.append("\n").append(TYPE).append(": ").append(this.type);
		sb.append("\n").append(VALUE).append(": ").append(this.value);
		sb.append("\n").append(WILL_COMMIT).append(": ").append(this.willCommit);

		return sb.toString();
	}
}
