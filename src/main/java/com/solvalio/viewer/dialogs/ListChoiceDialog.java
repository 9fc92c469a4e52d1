package com.solvalio.viewer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.FormWidget2;
import com.solvalio.android.pdf.form.fields.ChoiceFormField;
import com.solvalio.notes.views.annotcomps.editors.WidgetComponent;
import com.solvalio.viewer.render.ViewerUtils;

import java.util.Vector;

public class ListChoiceDialog extends Dialog implements OnClickListener, OnItemClickListener {

	protected ListView lvChoices;
	protected Vector<String> m_Values;
	private Button okButton;
	private FormWidget2 annotation;
	private WidgetComponent host;

	public ListChoiceDialog(Context c, FormWidget2 list, WidgetComponent host) {
		super(c);
		setCanceledOnTouchOutside(true);
		this.host = host;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createLayout(c));

		lvChoices.setCacheColorHint(Color.BLACK);
		lvChoices.setBackgroundColor(Color.BLACK);

		annotation = list;
		m_Values = ((ChoiceFormField) annotation.getField()).getDisplayOptions();
		
		if (((ChoiceFormField) annotation.getField()).isMultiSelect()) {
			ChoiceAdapter arrayAdapter = new ChoiceAdapter(c,
					android.R.layout.simple_list_item_multiple_choice,
					m_Values);

			lvChoices.setAdapter(arrayAdapter);

			Vector<String> curValues = ((ChoiceFormField) annotation.getField()).getValues();
			Vector<String> dispValues = new Vector<String>();
			for(String curValue : curValues){
				dispValues.add(((ChoiceFormField)annotation.getField()).getDisplayValue(curValue));
			}
			
			for(String dispValue : dispValues) {
				int position = m_Values.indexOf(dispValue);
				lvChoices.setItemChecked(position, true);
			}
		}
		else {
			okButton.setVisibility(View.GONE);
			lvChoices.setOnItemClickListener(this);
			lvChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			ChoiceAdapter arrayAdapter = new ChoiceAdapter(c,
					android.R.layout.simple_list_item_single_choice,
					m_Values);

			lvChoices.setAdapter(arrayAdapter);
			String value = ((ChoiceFormField) annotation.getField()).getValue();
			String dispVal = ((ChoiceFormField) annotation.getField()).getDisplayValue(value);
			int index = m_Values.indexOf(dispVal);
			
			lvChoices.setItemChecked(index, true);
		}
		okButton.setOnClickListener(this);
	}

	private View createLayout(Context c) {	
		lvChoices = new ListView(c);
		lvChoices.setDrawSelectorOnTop(false);
		lvChoices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		LinearLayout.LayoutParams list_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		list_params.weight = 1;
		lvChoices.setLayoutParams(list_params);

		
		okButton = new Button(c);
		okButton.setText(c.getString(android.R.string.ok));
		okButton.setPadding(ViewerUtils.dpToPixels(5, c), 0, ViewerUtils.dpToPixels(5, c), 0);
		LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		button_params.weight = 0;
		okButton.setLayoutParams(button_params);
		
		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.addView(lvChoices);
		layout.addView(okButton);
		
		return layout;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(okButton)) {
			updateWidget();
			dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		updateWidget();
		dismiss();
	}

	protected void updateWidget() {
		try {
			ChoiceFormField field = (ChoiceFormField) annotation.getField();
			
			Vector<Integer> selection = new Vector<Integer>();
			if (lvChoices.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
				selection.add(lvChoices.getCheckedItemPosition());
			}
			else {
				SparseBooleanArray checked = lvChoices.getCheckedItemPositions();
				for (int i = 0; i < m_Values.size(); ++i) {
					if (checked.get(i)) {
						selection.add(i);
					}
				}
			}
			
			int[] indices = new int[selection.size()];
			for (int i = 0; i < selection.size(); ++i) {
				indices[i] = selection.get(i);
			}
			
			Vector<String> values = field.indicesToValues(indices);
			field.setValues(values);
		} catch (PDFException x) {
			Activity a = host.getViewer().getActivity();
			ViewerUtils.showErrorToast(a, x);
		} 
	}
	
}
