/*
 * Runs the host widget's keystroke actions on each edit of an EditText and writes their result
 * back into the text. beforeTextChanged records the text about to be replaced. onTextChanged
 * records where the edit starts, the new text and the text outside it, and marks whether the new
 * text differs from the old. afterTextChanged then hands a real change to applyKeystrokeActions on
 * a new thread and posts the replacement back on the UI thread.
 */
package com.solvalio.viewer.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.solvalio.notes.views.annotcomps.editors.WidgetComponent;

public class TextChangeWatcher implements TextWatcher {
	
	private boolean changed;
	private int start;
	private int replacedLength;
	private String textBefore;
	private EditText editText;
	private String previousText;
	private String changedText;
	private WidgetComponent host;
	
	public TextChangeWatcher(EditText edit, WidgetComponent host){
		editText = edit;
		this.host = host;
	}

	@Override
	public synchronized void afterTextChanged (final Editable editable){
		if (!changed) {
			return;
		}
		
		// The fields are copied into locals so the thread works on this edit's values even if a
		// later edit overwrites the fields.
		final int start = this.start, replacedLength = this.replacedLength;
		final String changedText = this.changedText, textBefore = this.textBefore;
		(new Thread(new Runnable() {
			@Override
			public void run() {
				final String replacement = host.getWidget().applyKeystrokeActions(changedText, textBefore, start);
				
				Activity a = (Activity) editText.getContext();
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// only while the range still holds the text the keystroke put there
						if (editable.toString().startsWith(changedText, start))
							editable.replace(start, start + replacedLength, replacement);										
					}
				});
			}
		})).start();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Example: typing "x" at the end replaces nothing, so count is 0 and previousText is
		// empty.
		previousText = s.subSequence(start, start + count).toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		this.start = start;
		replacedLength = count;
		
		// text outside the changed region
		textBefore = s.subSequence(0, start).toString();
		// append the part after the changed region
		if (s.length() > start + count){
			textBefore += s.subSequence(start + count, s.length());
		}
		
		changedText = s.subSequence(start, start + count).toString();
		// Example: selecting "ab" and typing "c" gives previousText "ab" and changedText "c", so
		// changed is true. Replacing text with identical text gives false, and afterTextChanged
		// then does nothing.
		changed = !previousText.equals(changedText);
	}

}
