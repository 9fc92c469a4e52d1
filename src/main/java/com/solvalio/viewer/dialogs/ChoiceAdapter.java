package com.solvalio.viewer.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * The options of a choice field in a dialog's list, in white on the dialog's dark background.
 */
class ChoiceAdapter extends ArrayAdapter<String> {

	ChoiceAdapter(Context context, int rowRes, Vector<String> options) {
		super(context, rowRes, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Colored on every call, since a recycled row comes back through convertView; a row whose
		// root is not a TextView is returned as is.
		View view = super.getView(position, convertView, parent);
		if (view instanceof TextView) {
			((TextView) view).setTextColor(Color.WHITE);
		}
		return view;
	}
}
