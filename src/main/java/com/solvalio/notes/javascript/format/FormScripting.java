package com.solvalio.notes.javascript.format;

import android.app.Activity;
import android.util.Log;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.notes.script.FieldFormatter;
import com.solvalio.notes.script.JsApp;
import com.solvalio.notes.script.JsColor;
import com.solvalio.notes.script.JsConsole;
import com.solvalio.notes.script.JsDoc;
import com.solvalio.notes.script.JsEvent;
import com.solvalio.notes.script.JsGlobal;
import com.solvalio.notes.script.JsUtil;
import com.solvalio.notes.script.ScriptFormField;
import com.solvalio.notes.settings.prefs.Preferences;
import com.solvalio.viewer.render.ViewerUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs document and form-field JavaScript through Rhino against one PDF document. Each instance
 * owns its own shared scope, but activity and fieldEventActive are static and shared by every
 * instance.
 */
public class FormScripting {
	
	/** JavaScript field event name for calculates */
	public final static String CALCULATE = "Calculate"; //$NON-NLS-1$

	/** JavaScript field event name for formats */
	public final static String FORMAT = "Format"; //$NON-NLS-1$

	/**JavaScript field event name for keystrokes */
	public final static String KEYSTROKE = "Keystroke"; //$NON-NLS-1$

	/** JavaScript field event name for field validation */
	public final static String VALIDATE = "Validate"; //$NON-NLS-1$
	/** JavaScript field event name for mouse down */
	public final static String MOUSE_DOWN = "MouseDown"; //$NON-NLS-1$
	
	/** JavaScript field event name for mouse exit */
	public final static String MOUSE_EXIT = "MouseExit"; //$NON-NLS-1$
	/** JavaScript field event name for mouse up */
	public final static String MOUSE_UP = "MouseUp"; //$NON-NLS-1$
	
	/** JavaScript field event name for focus*/
	public final static String FOCUS = "Focus"; //$NON-NLS-1$
	/** JavaScript field event name for blur */
	public final static String BLUR = "Blur"; //$NON-NLS-1$
	/** JavaScript field event name for opening  a document */
	public final static String OPEN = "Open"; //$NON-NLS-1$
	public final static String MOUSE_ENTER = "MouseEnter"; //$NON-NLS-1$
	
	/** The pdf document the scripts will manipulate */
	private PDFDocument pdfDocument;
	
	private ScriptableObject scope;
	
	private JsDoc docObject;
	
	private static Activity activity;
	
	static {
		// Installed once, at class load, so every Context entered afterwards asks
		// ScriptContextFactory about dynamic scope. Rhino allows the global factory to be set only
		// once per process.
		ContextFactory.initGlobal(new ScriptContextFactory());
	}
	
	/**
	 * Read by ScriptContextFactory to turn dynamic scope on. Field events set it to true; doc open
	 * and initScope clear it. It stays true after a field event until one of those runs.
	 */
	private static boolean fieldEventActive;
	
	/** JavaScript event type for field events */
	public final static String FIELD = "Field"; //$NON-NLS-1$
	
	/** JavaScript document object class name and event type */
	public final static String DOC = "Doc"; //$NON-NLS-1$
	
	
	/**
	 * Create an instance of FormScripting to perform field, doc and console calculate, format, validate and keystrokes
	 * scripts. This object is bound to one document.
	 * @param doc - the document to script
	 * @param act - the activity used to report script errors
	 */
	public FormScripting(PDFDocument doc, Activity act) {
		pdfDocument = doc;
		activity = act;
		initScope();
	}

	/**
	 * Returns the event object so the caller can read what the script changed on it. Field events
	 * get a fresh scope chain per call; other events write event into the shared scope, where it
	 * stays until the next dispatch replaces it.
	 */
	private JsEvent dispatchEvent(JSAction action, Hashtable evt, String sourceName) {
		if (fieldEventActive) {
			return dispatchWithDocScope(action, evt, sourceName);
		} 
		JsEvent event = createEvent(evt, scope);
		scope.put("event", scope, event);
		
		runScript(docObject, action, sourceName);
		return event;
	}

	/**
	 * Adds silenceErrors to the caller's table before building the Event object. The nested
	 * enter/exit is balanced by the finally.
	 */
	private JsEvent createEvent(Hashtable evt, Scriptable s) {
		Context jc = enterContext();
		try {
			
			evt.put("silenceErrors", Preferences.isSilenceErrors());
			return (JsEvent)jc.newObject(s, "Event", new Object[] {evt});
		} finally {
			Context.exit();
		}
	}

	/**
	 * Shared builder for mouse events. Target and targetName may be null and are then left out.
	 * Modifier and shift must be non-null, because Hashtable rejects null values.
	 */
	private void dispatchFieldMouseEvent(JSAction action, ScriptFormField target, Boolean modifier, Boolean shift,
			String targetName, String mouseEvent, String sourceName) {
		fieldEventActive = true;
		Hashtable evt = new Hashtable();
		evt.put("type", FIELD); //$NON-NLS-1$
		evt.put("name", mouseEvent); //$NON-NLS-1$
		if (target != null) {
			evt.put("target", target); //$NON-NLS-1$
		}
		evt.put("modifier", modifier); //$NON-NLS-1$
		evt.put("shift", shift); //$NON-NLS-1$
		if (targetName != null) {
			evt.put("targetName", targetName); //$NON-NLS-1$
		}
		dispatchEvent(action, evt, sourceName);
	}

	/**
	 * A null action does nothing. Script line numbers start at 1 under sourceName. Rhino errors
	 * are only logged, and other failures show a toast only when an activity has been set.
	 */
	private void runScript(Scriptable scriptScope, JSAction action, String sourceName) {
		if (action != null) {
			Context jc = enterContext();
			try {
				jc.evaluateString(scriptScope, action.getJavascript(), sourceName, 1, null);
			} catch (RhinoException ex) {
				Log.e("RHINO_EXCEPTION", ex.getMessage());
			} catch (PDFException ex) {
				ex.printStackTrace();
			} catch (Exception ex){
				if(activity != null)
					ViewerUtils.showErrorToast(activity, ex);
			} finally {
				Context.exit();
			}
		}
	}

	/**
	 * Builds the chain docScope -> eventScope -> shared scope, so each call sees its own event
	 * without writing into the shared scope. With dynamic scope on, functions defined in the
	 * shared scope also resolve names through this chain.
	 */
	private JsEvent dispatchWithDocScope(JSAction action, Hashtable evt, String sourceName) {
		Context jc = enterContext();
		JsEvent event;
		try {
			Scriptable eventScope = jc.newObject(scope);
			eventScope.setPrototype(scope);
			eventScope.setParentScope(null);
			event = createEvent(evt, eventScope);
			eventScope.put("event", eventScope, event);
			
			// A new Doc is made per call. Because its prototype is docObject, properties set on
			// the shared doc are still visible.
			Scriptable docScope = jc.newObject(docObject, DOC, new Object[] {pdfDocument} );
			docScope.setPrototype(docObject);
			docScope.setParentScope(eventScope);
			
			runScript(docScope, action, sourceName);
		} finally {
			Context.exit();
		}
		return event;
	}

	/**
	 * Order matters: each class must be defined before newObject looks it up by name, and Doc must
	 * be defined before docObject is created. If a reflection exception is thrown, the rest of the
	 * try block is skipped, but the formatter functions below are still exported.
	 */
	private void initScope() {
		fieldEventActive = false;
		final Context jc = enterContext();
		scope = jc.initStandardObjects();
		try {
			ScriptableObject.defineClass(scope, ScriptFormField.class);
			ScriptableObject.defineClass(scope, JsEvent.class);
			ScriptableObject.defineClass(scope, JsColor.class);
			ScriptableObject.defineClass(scope, JsDoc.class);
			docObject = (JsDoc)jc.newObject(scope, DOC, new Object[] {pdfDocument} );
			
			scope.put("doc", scope, docObject); //$NON-NLS-1$
			
			ScriptableObject.defineClass(scope, JsGlobal.class);
			Scriptable global = jc.newObject(scope, "Global"); 
			scope.put("global", scope, global); //$NON-NLS-1$
			
			ScriptableObject.defineClass(scope, JsApp.class); 
			Scriptable app = jc.newObject(scope, "App"); 
			scope.put("app", scope, app); //$NON-NLS-1$
			
			ScriptableObject.defineClass(scope, JsUtil.class); 
			Scriptable util = jc.newObject(scope, "Util"); 
			scope.put("util", scope, util); //$NON-NLS-1$
			
			ScriptableObject.defineClass(scope, JsConsole.class); 
			Scriptable console = jc.newObject(scope, "Console"); 
			scope.put("console", scope, console); //$NON-NLS-1$
			
			ScriptableObject.defineClass(scope, ScriptFormField.DisplayMode.class); 
			Scriptable display = jc.newObject(scope, "Field.Display"); 
			scope.put("display", scope, display); //$NON-NLS-1$
			
			ScriptableObject.defineClass(scope, ScriptFormField.BorderStyle.class); 
			Scriptable border = jc.newObject(scope, "Field.Border"); 
			scope.put("border", scope, border); //$NON-NLS-1$
			
			ScriptableObject.defineClass(scope, JsColor.class);
			Scriptable color = jc.newObject(scope, "Color"); 
			scope.put("color", scope, color); //$NON-NLS-1$
			
			// Constants that scripts can test.
			scope.put("xfa_installed", scope, false);	//$NON-NLS-1$
			scope.put("xfa_version", scope, 10); //$NON-NLS-1$
			
		} catch (IllegalAccessException e) {
			if (AppLog.isDebug()){
			    e.printStackTrace();
			}
			
		} catch (InstantiationException e) {
			if (AppLog.isDebug()){
			    e.printStackTrace();
			}
		} catch (InvocationTargetException e) {
			if (AppLog.isDebug()){
                e.printStackTrace();
            }
		} finally {
			Context.exit();
		}
		
		//Export the public static functions from the formatter into the scope
		Method[] methods = FieldFormatter.class.getDeclaredMethods();
		Vector<String> functionNames = new Vector<String>();
		for(int i = 0; i < methods.length; i++){
			if(Modifier.isPublic(methods[i].getModifiers()) && Modifier.isStatic(methods[i].getModifiers()))
				functionNames.add(methods[i].getName());
		}
		
		String[] names = new String[functionNames.size()];
		functionNames.toArray(names);
		
		// Attribute 2 is ScriptableObject.DONTENUM, so these functions are hidden from for-in
		// loops.
		scope.defineFunctionProperties(names, FieldFormatter.class, 2);

		// the same functions under the names documents call them by (Acrobat's AF functions)
		String[][] acrobatNames = { { "AFNumber_Format", "formatNumber" }, { "AFNumber_Keystroke", "keystrokeNumber" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				{ "AFRange_Validate", "validateRange" }, { "AFSimple_Calculate", "calculateField" }, { "AFPercent_Format", "formatPercent" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				{ "AFTime_Format", "formatTime" }, { "AFSpecial_Format", "formatSpecial" }, { "AFSpecial_KeystrokeEx", "keystrokeMask" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				{ "AFDate_FormatEx", "formatDate" }, { "AFDate_KeystrokeEx", "validateDate" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Each right-hand name must be one of the exported methods; otherwise the alias holds
		// NOT_FOUND instead of a function.
		for (String[] name : acrobatNames) {
			scope.put(name[0], scope, scope.get(name[1], scope));
		}
		
		// The message fields are read once here, so reassigning them later is not seen by scripts.
		scope.put("IDS_GT_AND_LT", scope, FieldFormatter.rangeMessage);
		scope.put("IDS_LESS_THAN", scope, FieldFormatter.maxMessage);
		scope.put("IDS_GREATER_THAN", scope, FieldFormatter.minMessage);
		scope.put("IDS_PM", scope, FieldFormatter.pmMarker);
		scope.put("IDS_AM", scope, FieldFormatter.amMarker);
		scope.put("IDS_MONTH_INFO", scope, FieldFormatter.monthNames);
		scope.put("IDS_INVALID_VALUE", scope, FieldFormatter.formatErrorMessage);
		scope.put("IDS_INVALID_DATE", scope, FieldFormatter.dateErrorMessage);
		
	}

	/**
	 * Returns the activity passed to the most recently constructed instance.
	 */
	public static Activity getActivity() {
		return activity;
	}
	
	/**
	 * Every call must be paired with Context.exit(). Level -1 selects the interpreter, because
	 * Rhino's compiled mode generates JVM bytecode that Android cannot load.
	 */
	public static Context enterContext() {
		Context cx = Context.enter();
		 
	    // Run scripts in interpreted mode
		cx.setOptimizationLevel(-1);
		return cx;
	}
	
	/**
	 * Asked on each feature check, so dynamic scope follows the current value of fieldEventActive.
	 */
	static class ScriptContextFactory extends ContextFactory {
		@Override
		protected boolean hasFeature(Context cx, int featureIndex) {
			if (featureIndex ==  Context.FEATURE_DYNAMIC_SCOPE) {
				return fieldEventActive; 
			} 
			return super.hasFeature(cx, featureIndex);

		}
	}
	
	/**
	 * Needs the Field class that initScope defined.
	 */
	public ScriptFormField wrapWidget(Widget w) {
		Context jc = enterContext();
		try {
			return (ScriptFormField)jc.newObject(scope, "Field", new Object[] { w });
		} finally {
			Context.exit();
		}
	}
	
	public ScriptFormField wrapFormField(FormField ff) {
		Context jc = enterContext();
		try {
			return (ScriptFormField)jc.newObject(scope, "Field", new Object[] { ff });
		} finally {
			Context.exit();
		}
	}

	/**
	 * Fire a calculate event on a field. Set the source field if that field is specified.
	 * @param script - the script to run
	 * @param target - the target field
	 * @param changedField - the field that changed. This can be null.
	 * @param targetName - the name of the target field. 
	 * @return - the event after the script has run
	 */
	public JsEvent fireCalculate(final JSAction script, final ScriptFormField target, ScriptFormField changedField, String targetName) {
		// Target and targetName must be non-null, because Hashtable rejects null values. Only
		// changedField is optional.
		fieldEventActive = true;
		Hashtable evt = new Hashtable();
		evt.put("type", FIELD); //$NON-NLS-1$
		evt.put("name", CALCULATE); //$NON-NLS-1$
		evt.put("target", target); //$NON-NLS-1$
		if (changedField != null) {
			evt.put("source", changedField); //$NON-NLS-1$
		}
		evt.put("targetName", targetName); //$NON-NLS-1$
		return dispatchEvent(script, evt, CALCULATE);
	}

	
	/**
	 * Fire off a format event on a field. 
	 * @param script - the script to run
	 * @param target - the field to format
	 * @param commitKey - the type of commit
	 * @param targetName - the name of the field associated with the event
	 * @param willCommit - true if the value will be committed
	 * @param value - the value of the target field. This can be null.
	 * @return - the event after the script has run
	 */
	public JsEvent fireFormat(final JSAction script, final ScriptFormField target, final Integer commitKey, final String targetName, final Boolean willCommit, String value) {
		// Target, commitKey, targetName and willCommit must be non-null. Value is optional.
		fieldEventActive = true;
		Hashtable evt = new Hashtable();
		evt.put("type", FIELD); //$NON-NLS-1$
		evt.put("name", FORMAT); //$NON-NLS-1$
		evt.put("target", target); //$NON-NLS-1$
		evt.put("commitKey", commitKey); //$NON-NLS-1$
		evt.put("targetName", targetName); //$NON-NLS-1$
		evt.put("willCommit", willCommit); //$NON-NLS-1$
		if (value != null) {
			evt.put("value", value);
		}
		return dispatchEvent(script, evt, FORMAT);
	}

	
	/**
	 * Fire off a keystroke event. 
	 * @param script - the script to run
	 * @param target - the target field
	 * @param commitKey - the type of commit
	 * @param change - what was changed
	 * @param changeEx - a comma delimited list of what was added to the currently selected field value
	 * @param keyDown - true if a key was pressed
	 * @param modifier - true if a modifier was down
	 * @param shift - true if shift was down
	 * @param selStart - start of user selection
	 * @param selEnd - end of user selection
	 * @param targetName - the name of the field associated with the event
	 * @param value - the value of the target field
	 * @param willCommit - true if the value will be committed
	 * @return - the event after the script has run
	 */
	public JsEvent fireKeystroke(JSAction script, ScriptFormField target, Integer commitKey, String change, String changeEx, 
			Boolean keyDown, Boolean modifier, Boolean shift, Integer selStart, Integer selEnd, String targetName, String value, Boolean willCommit) {
		// Every argument must be non-null, because each one is put into a Hashtable.
		fieldEventActive = true;
		Hashtable evt = new Hashtable();
		evt.put("type", FIELD); //$NON-NLS-1$
		evt.put("name", KEYSTROKE); //$NON-NLS-1$
		evt.put("target", target); //$NON-NLS-1$
		evt.put("commitKey", commitKey); //$NON-NLS-1$
		evt.put("change", change); //$NON-NLS-1$
		evt.put("changeEx", changeEx); //$NON-NLS-1$
		evt.put("keyDown", keyDown); //$NON-NLS-1$
		evt.put("modifier", modifier); //$NON-NLS-1$
		evt.put("shift", shift); //$NON-NLS-1$
		evt.put("selStart", selStart); //$NON-NLS-1$
		evt.put("selEnd", selEnd); //$NON-NLS-1$
		evt.put("targetName", targetName); //$NON-NLS-1$
		evt.put("value", value); //$NON-NLS-1$
		evt.put("willCommit", willCommit); //$NON-NLS-1$
		return dispatchEvent(script, evt, KEYSTROKE);
	}

	/**
	 * Fire off a validate event on a field.
	 * @param script - the script to run
	 * @param target - the field to validate
	 * @param change - what was changed
	 * @param changeEx - a comma delimited list of what was added to the currently selected field value
	 * @param keyDown - true if a key was pressed
	 * @param modifier - true if a modifier was down
	 * @param shift - true if shift was down
	 * @param targetName - the name of the field associated with the event
	 * @param value - the value of the target field
	 * @return - the event after the script has run
	 */
	public JsEvent fireValidate(JSAction script, ScriptFormField target, String change, String changeEx, 
			Boolean keyDown, Boolean modifier, Boolean shift, String targetName, String value) {
		// Every argument must be non-null, because each one is put into a Hashtable.
		fieldEventActive = true;
		Hashtable evt = new Hashtable();
		evt.put("type", FIELD); //$NON-NLS-1$
		evt.put("name", VALIDATE); //$NON-NLS-1$
		evt.put("target", target); //$NON-NLS-1$
		evt.put("change", change); //$NON-NLS-1$
		evt.put("changeEx", changeEx); //$NON-NLS-1$
		evt.put("keyDown", keyDown); //$NON-NLS-1$
		evt.put("modifier", modifier); //$NON-NLS-1$
		evt.put("shift", shift); //$NON-NLS-1$
		evt.put("targetName", targetName); //$NON-NLS-1$
		evt.put("value", value); //$NON-NLS-1$
		return dispatchEvent(script, evt, VALIDATE);
	}

	/**
	 * Fire the open event of the current document. 
	 * @param script - the script to run on opening the document
	 */
	public void fireDocOpen(JSAction script) {
		// Clearing the flag runs the open script in the shared scope, with dynamic scope off.
		fieldEventActive = false;
		Hashtable evt = new Hashtable();
		evt.put("type", DOC); //$NON-NLS-1$
		evt.put("name", OPEN); //$NON-NLS-1$
		evt.put("target", docObject); //$NON-NLS-1$
		evt.put("targetName", "OpenAction"); //$NON-NLS-1$
		dispatchEvent(script, evt, OPEN);
	}
	
	/**
	 * Fire a mouse up event on a field. 
	 * @param script - the script to run
	 * @param target - the target field
	 * @param modifier - true if a field has been clicked while a modifier key is down
	 * @param shift - true if shift was down while clicking a field
	 * @param targetName - the name of the target field. 
	 */
	public void fireMouseUp(final JSAction script, final ScriptFormField target, Boolean modifier, Boolean shift,	String targetName) {
		// The event name also serves as the script source name shown in error messages.
		dispatchFieldMouseEvent(script, target, modifier, shift, targetName, MOUSE_UP, MOUSE_UP);
	}
	
	/**
	 * Fire a blur event on a field. 
	 * @param script - the script to run
	 * @param target - the target field
	 * @param modifier - true if a field has been clicked while a modifier key is down
	 * @param shift - true if shift was down while clicking a field
	 * @param targetName - the name of the target field. 
	 */
	public void fireBlur(final JSAction script, final ScriptFormField target, Boolean modifier, Boolean shift,	String targetName) {
		// Unlike the mouse events, target must be non-null here because its value is read. The
		// value is added only when it is non-null.
		fieldEventActive = true;
		Hashtable evt = new Hashtable();
		evt.put("type", FIELD); //$NON-NLS-1$
		evt.put("name", BLUR); //$NON-NLS-1$
		evt.put("target", target); //$NON-NLS-1$
		evt.put("modifier", modifier); //$NON-NLS-1$
		evt.put("shift", shift); //$NON-NLS-1$
		evt.put("targetName", targetName); //$NON-NLS-1$
		if (target.jsGet_value() != null) {
			evt.put("value", target.jsGet_value()); //$NON-NLS-1$
		}
		dispatchEvent(script, evt, BLUR);
	}

	/**
	 * Fire a mouse exit event on a field. 
	 * @param script - the script to run
	 * @param target - the target field
	 * @param modifier - true if a field has been clicked while a modifier key is down
	 * @param shift - true if shift was down while clicking a field
	 * @param targetName - the name of the target field. 
	 */
	public void fireMouseExit(final JSAction script, final ScriptFormField target, Boolean modifier, Boolean shift,	String targetName) {
		dispatchFieldMouseEvent(script, target, modifier, shift, targetName, MOUSE_EXIT, MOUSE_EXIT);
	}
	
	/**
	 * Fire a mouse down event on a field. 
	 * @param script - the script to run
	 * @param target - the target field
	 * @param modifier - true if a field has been clicked while a modifier key is down
	 * @param shift - true if shift was down while clicking a field
	 * @param targetName - the name of the target field. 
	 */
	public void fireMouseDown(final JSAction script, final ScriptFormField target, Boolean modifier, Boolean shift,	String targetName) {
		dispatchFieldMouseEvent(script, target, modifier, shift, targetName, MOUSE_DOWN, MOUSE_DOWN);
	}
	
	/**
	 * Fire a focus event on a field. 
	 * @param script - the script to run
	 * @param target - the target field
	 * @param modifier - true if a field has been clicked while a modifier key is down
	 * @param shift - true if shift was down while clicking a field
	 * @param targetName - the name of the target field. 
	 */
	public void fireFocus(JSAction script, ScriptFormField target, Boolean modifier, Boolean shift,	String targetName) {
		// Target must be non-null because its value is read. The value is added only when it is
		// non-null.
		fieldEventActive = true;
		Hashtable evt = new Hashtable();
		evt.put("type", FIELD); //$NON-NLS-1$
		evt.put("name", FOCUS); //$NON-NLS-1$
		evt.put("target", target); //$NON-NLS-1$
		evt.put("modifier", modifier); //$NON-NLS-1$
		evt.put("shift", shift); //$NON-NLS-1$
		evt.put("targetName", targetName); //$NON-NLS-1$
		if (target.jsGet_value() != null) {
			evt.put("value", target.jsGet_value()); //$NON-NLS-1$
		}
		dispatchEvent(script, evt, FOCUS);
	}
	
	/**
	 * Fire a mouse enter event on a field. 
	 * @param script - the script to run
	 * @param target - the target field
	 * @param modifier - true if a field has been clicked while a modifier key is down
	 * @param shift - true if shift was down while clicking a field
	 * @param targetName - the name of the target field. 
	 */
	public void fireMouseEnter(JSAction script, ScriptFormField target, Boolean modifier, Boolean shift,	String targetName) {
		dispatchFieldMouseEvent(script, target, modifier, shift, targetName, MOUSE_ENTER, MOUSE_ENTER);
	}
	
	
}
