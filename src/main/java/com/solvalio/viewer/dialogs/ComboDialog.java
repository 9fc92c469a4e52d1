/*
 * Edits a choice form field through a dialog that offers the field's fixed options as a list and
 * also has a free-text box for a custom value. The constructor builds the views and fills the list
 * with the field's display options. It then checks the row whose export option equals the current
 * value; if no option matches, it puts that value's display text in the edit box instead. Tapping
 * a row writes the export value at that row. The OK button or the keyboard's Done key writes the
 * typed text as it stands. Every path then closes the dialog, and a PDFException from the write is
 * shown as an error toast through the host's viewer activity.
 */
package com.solvalio.viewer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.solvalio.android.resources.ResourceStrings;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.ChoiceWidget;
import com.solvalio.android.pdf.form.fields.ChoiceFormField;
import com.solvalio.notes.views.annotcomps.editors.WidgetComponent;
import com.solvalio.viewer.render.ViewerUtils;

import java.util.Vector;

public class ComboDialog extends Dialog implements OnClickListener, OnItemClickListener, OnEditorActionListener {

	protected ListView lvChoices;
	private Button okButton;
	private EditText customEdit;
	protected Vector<String> m_Values;
	private ChoiceWidget annotation;
	private WidgetComponent host;

	public ComboDialog(Context c, ChoiceWidget combo, WidgetComponent host) {
		super(c);
		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// createLayout assigns lvChoices, okButton and customEdit, so it has to run before any of
		// the lines below touch those fields.
		setContentView(createLayout(c));

		lvChoices.setCacheColorHint(Color.BLACK);
		lvChoices.setBackgroundColor(Color.BLACK);

		this.host = host;
		annotation = combo;

		// These are display labels. Row i must line up with export option i, because the current
		// value is looked up in getExportOptions and a tapped row is written back through
		// getExportValue(position).
		m_Values = ((ChoiceFormField) annotation.getField()).getDisplayOptions();

		okButton.setOnClickListener(this);
		customEdit.setOnEditorActionListener(this);
		customEdit.addTextChangedListener(new TextChangeWatcher(customEdit, this.host));

		lvChoices.setOnItemClickListener(this);
		ChoiceAdapter arrayAdapter = new ChoiceAdapter(
				c, android.R.layout.simple_list_item_single_choice,
				m_Values);
		lvChoices.setAdapter(arrayAdapter);
		String value = ((ChoiceFormField) annotation.getField()).getValue();

		// Example: with export options [A, B] and value "B", index is 1 and the second row is
		// checked. A value of "X" gives -1 and goes to the custom box.
		int index = ((ChoiceFormField) annotation.getField()).getExportOptions().indexOf(value);
		if (index > -1) {
			lvChoices.setItemChecked(index, true);
		}
		else {
			// value is not one of the options: show it as a custom entry
			customEdit.setText(((ChoiceFormField) annotation.getField()).getDisplayValue(value));
		}
	}

	/**
	 * Puts a horizontal row holding the edit box and the OK button above the full-width list. The
	 * edit box has weight 1, so it takes whatever width the weight-0 button leaves.
	 */
	private View createLayout(Context c) {
		lvChoices = new ListView(c);
		lvChoices.setDrawSelectorOnTop(false);
		lvChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		LinearLayout.LayoutParams list_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lvChoices.setLayoutParams(list_params);
		
		okButton = new Button(c);
		okButton.setText(c.getString(android.R.string.ok));
		LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		button_params.weight = 0;
		okButton.setLayoutParams(button_params);
		
		customEdit = new EditText(c);
		customEdit.setHint(ResourceStrings.getString("entercustomvalue..."));
		// A single-line box with IME_ACTION_DONE shows a Done key, and onEditorAction treats that
		// key as committing the custom text.
		customEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		customEdit.setSingleLine();
		customEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		
		LinearLayout layout = new LinearLayout(c);
		layout.setPadding(ViewerUtils.dpToPixels(5, c), 0, ViewerUtils.dpToPixels(5, c), 0);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(customEdit);
		layout.addView(okButton);
		
		LinearLayout layout2 = new LinearLayout(c);
		layout2.setOrientation(LinearLayout.VERTICAL);
		layout2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout2.addView(layout);
		layout2.addView(lvChoices);
		
		return layout2;
	}

	@Override
	public void onClick(View v) {
		// Only okButton is registered with this click listener. It commits whatever the edit box
		// holds, including empty text.
		if (v.equals(okButton)) {
			updateWidget(true);
			dismiss();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean bRet = false;
		// Any other editor action returns false, so the system handles it as usual.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			updateWidget(true);
			dismiss();
			bRet = true;
		}
		return bRet;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// In single-choice mode ListView records the tapped row as checked before it calls this
		// listener, so updateWidget sees the new row through getCheckedItemPosition.
		updateWidget(false);
		dismiss();
	}

	/**
	 * When createCustomEntry is true, the edit box text is stored as the raw value. When it is
	 * false, the checked row is turned back into its export value.
	 */
	protected void updateWidget (boolean createCustomEntry) {
		try {
			if (createCustomEntry){
				((ChoiceFormField) annotation.getField()).setValue(customEdit.getText().toString());
			} else {
				// This is -1 (ListView.INVALID_POSITION) when no row is checked.
				int listSelection = lvChoices.getCheckedItemPosition();
				((ChoiceFormField) annotation.getField()).setValue(((ChoiceFormField) annotation.getField()).getExportValue(listSelection));
			}
		} catch (PDFException x) {
			// The error is reported, not rethrown, so the caller still dismisses the dialog
			// afterwards.
			Activity a = host.getViewer().getActivity();
			ViewerUtils.showErrorToast(a, x);
		} 
	}
}
