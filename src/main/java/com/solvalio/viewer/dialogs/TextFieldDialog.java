/*
 * Edits a text form field in a dialog. The keyboard is chosen by the field's format: a NUMERIC
 * format type gets a digits listener, and otherwise a NUMERIC formatted-field type gets the phone
 * keypad when the document has a JS handler. Multi-line fields show five lines and commit only
 * through OK. Single-line fields also commit through Done or Enter. The current value is
 * preloaded, and the soft keyboard is requested once the view is posted. Every commit goes through
 * commitAndClose, which writes the text and then dismisses, showing a PDFException as a toast.
 */
package com.solvalio.viewer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.TextFieldWidget;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.fields.TextFormField;
import com.solvalio.notes.script.FormattedField;
import com.solvalio.notes.views.annotcomps.editors.DateTimeEditor;
import com.solvalio.viewer.render.ViewerUtils;

public class TextFieldDialog extends Dialog implements OnClickListener,
		OnEditorActionListener, OnKeyListener {

	private Button okButton;
	private EditText textEdit;
	private TextFieldWidget annotation;
	private DateTimeEditor host;

	public TextFieldDialog(Context c, TextFieldWidget annotation,
			DateTimeEditor host) {
		super(c);
		setCanceledOnTouchOutside(true);
		this.host = host;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(createLayout(c));

		this.annotation = annotation;
		
		if (((TextFormField) this.annotation.getField()).getFormatType() == TextField.FormatType.NUMERIC){
			// The two true arguments accept a sign and a decimal point in addition to digits.
			textEdit.setKeyListener(new DigitsKeyListener(true, true));
		} else if (((TextFormField) this.annotation.getField()).getType()
				.equals(FormattedField.FormatType.NUMERIC)
				&& this.annotation.getFormField().getAcroForm().getDocument()
						.getJSHandler() != null) {
			textEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		textEdit.setOnKeyListener(this);
		textEdit.setOnEditorActionListener(this);
		textEdit.addTextChangedListener(new TextChangeWatcher(textEdit, host));

		if (this.annotation.isMultiLine()) {
			textEdit.setSingleLine(false);
			textEdit.setLines(5);
		} else {
			textEdit.setSingleLine();
			textEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		// Only a non-blank value is appended. The watcher is already attached, so this insert also
		// passes through TextChangeWatcher as an edit.
		if (!ViewerUtils.isBlank(this.annotation.getFormField().getValue()))
			textEdit.getText().append(this.annotation.getFormField().getValue());

		// Posting waits until the view is attached to a window, which showSoftInput needs in order
		// to open the keyboard for it.
		textEdit.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) TextFieldDialog.this.host
						.getViewer().getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(textEdit, 0, null);
			}
		});

		okButton.setOnClickListener(this);
	}

	private View createLayout(Context c) {
		int padding = ViewerUtils.dpToPixels(5, c);
		textEdit = new EditText(c);
		textEdit.setPadding(padding, padding, padding, 0);
		textEdit.setGravity(Gravity.TOP);
		// The constructor's later setKeyListener, setInputType and setSingleLine calls can replace
		// this input type.
		textEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		textEdit.setEms(15);
		textEdit.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		okButton = new Button(c);
		okButton.setText(c.getResources().getString(android.R.string.ok));
		okButton.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		okButton.setPadding(padding, 0, padding, 0);
		
		LinearLayout layout = new LinearLayout(c);
		layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(textEdit);
		layout.addView(okButton);
		return layout;
	}

	private void saveValue() {
		try {
			annotation.getFormField().setValue(textEdit.getText().toString());
		} catch (PDFException x) {
			Activity a = host.getViewer().getActivity();
			ViewerUtils.showErrorToast(a, x);
		}
	}

	private void commitAndClose() {
		// The value is written before dismiss, and an error is only toasted, so the dialog closes
		// either way.
		saveValue();
		dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(okButton)) {
			commitAndClose();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean bRet = false;
		// A multi-line field has no Done action set and ignores it here, so only the OK button
		// commits it.
		if (actionId == EditorInfo.IME_ACTION_DONE && !annotation.isMultiLine()) {
			commitAndClose();
			bRet = true;
		}
		return bRet;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean bRet = false;
		// Acting only on ACTION_DOWN commits once per Enter press. Returning true consumes the
		// key, so no newline is inserted.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& !annotation.isMultiLine() && keyCode == KeyEvent.KEYCODE_ENTER) {
			commitAndClose();
			bRet = true;
		}
		return bRet;
	}

}
