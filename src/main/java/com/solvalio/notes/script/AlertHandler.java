/*
 * Shows a blocking alert for a script call and returns the code of the button that was pressed.
 * show posts dialog construction to the UI thread and then waits on this object's monitor until
 * setResult, called from a button handler, sets answered and notifies. Arguments come either
 * positionally or from a single script object with the keys cMsg, nIcon, nType and cTitle. The
 * type argument chooses which buttons the dialog has.
 */
package com.solvalio.notes.script;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.solvalio.notes.javascript.format.FormScripting;
import com.solvalio.notes.settings.prefs.AppSettings;

import java.util.Vector;

import org.mozilla.javascript.NativeObject;

public class AlertHandler {
	
	private int result;

	private boolean answered;

	/**
	 * Must be called off the UI thread: runOnUiThread runs the Runnable at once when already on
	 * that thread, and the wait below would then block the very thread that delivers the button
	 * clicks.
	 */
	public int show(final Object[] args) {
		FormScripting.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog ad = createDialog(args);
				if (ad != null)
					ad.show();
			}
		});

		try {
			synchronized (this) {
				// The loop re-checks answered, so a spurious wakeup does not end the wait, and a
				// setResult that ran before this block does not leave the caller waiting forever.
				while (!answered)
					this.wait();
			}
		} catch (InterruptedException e) {
			// On interrupt the method returns whatever result holds, which is 0 if no button was
			// pressed.
			e.printStackTrace();
		}

		return result;
	}

	private AlertDialog createDialog(Object[] args) {
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(FormScripting.getActivity());
		dbuilder.setCancelable(false);

		// With the object form, {cMsg: "Hi", nType: 2} becomes ["Hi", null, 2, null], so the
		// positional indexes below apply to both forms.
		if (args.length > 0 && args[0] instanceof NativeObject) {
			args = argsFromObject((NativeObject) args[0]);
		}

		String msg = "";
		if (args.length > 0 && args[0] != null) {
			msg = args[0].toString();
		}
		dbuilder.setMessage(msg);

		int type = 0;
		if (args.length > 2 && args[2] != null) {
			try {
				// The type is parsed through Double, so script numbers that arrive as "2.0" give
				// 2; text that is not a number keeps type 0.
				type = Double.valueOf(args[2].toString()).intValue();
			} catch (NumberFormatException e) {
				// keep the default type
			}
		}
		// Without alert-type support, a non-zero type releases the caller with 0 and shows no
		// dialog. Type 0 logs the message and releases the caller with 1 before the dialog is
		// shown.
		if (!AppSettings.supportsAlertTypes()) {
			if (type != 0) {
				Log.e("JSException", "'type' parameter "+type+" is not supported in App.alert.");
				setResult(0);
				return null;
			} else {
				Log.e("Alert",msg);
				setResult(1);
			}
		}
		
		// Button results: 1 OK, 2 Cancel, 3 No, 4 Yes
		if (type == 2 || type == 3) {
			// Type 0 gives OK, type 1 gives OK and Cancel, type 2 gives Yes and No, and type 3
			// gives Yes, No and Cancel.
			dbuilder.setPositiveButton(FormScripting.getActivity().getString(android.R.string.yes), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(4);
				}
			});
		} else {
			dbuilder.setPositiveButton(FormScripting.getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(1);
				}
			});
		}
		

		if (type == 2 || type == 3) {
			dbuilder.setNegativeButton(FormScripting.getActivity().getString(android.R.string.no), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(3);
				}
			});
		}
		if (type == 1 || type == 3) {
			dbuilder.setNeutralButton(FormScripting.getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(2);
				}
			});
		}

		return dbuilder.create();
	}

	private static Object[] argsFromObject(NativeObject nobj) {
		Vector<Object> vret = new Vector<Object>();

		// each in its place, null where the object has none
		vret.add(nobj.get("cMsg"));
		vret.add(nobj.get("nIcon"));
		vret.add(nobj.get("nType"));
		vret.add(nobj.get("cTitle"));

		return vret.toArray();
	}
	
	/**
	 * result is written before the lock is taken. answered and notify are set under the lock, so a
	 * waiting show wakes up and reads the stored code.
	 */
	public void setResult (int result) {
		this.result = result;
		synchronized (this) {
			answered = true;
			this.notify();
		}
	}
}
