package com.solvalio.android.pdf.util;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.objects.PdfReference;

import java.util.Vector;

/**
 * A layer backed by an optional content group dictionary.  Layers of one
 * radio-button group (/RBGroups) exclude each other: turning one on turns the others off.
 */
public class PdfLayer implements Layer {
	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;

	private PdfReference reference;
	private String name;
	private int state;
	private Vector radioGroup;

	public PdfLayer(PdfReference reference, String name, int state) {
		this.reference = reference;
		this.name = name;
		this.state = state;
	}

	public PdfReference getReference() {
		return reference;
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		// Any state other than STATE_OFF counts as visible.
		return state != STATE_OFF;
	}

	public void setVisible(boolean visible) {
		state = visible ? STATE_ON : STATE_OFF;
		// Turning a layer off leaves the rest of its group as they are. Turning one on sets every
		// other member off directly, without calling their setVisible.
		if (visible && radioGroup != null) {
			for (int k = 0; k < radioGroup.size(); ++k) {
				Object other = radioGroup.get(k);
				// The group may hold other objects: only PdfLayer members change, and this layer
				// is skipped by identity.
				if (other != this && other instanceof PdfLayer)
					((PdfLayer) other).state = STATE_OFF;
			}
		}
	}

	public void setRadioGroup(Vector group) {
		radioGroup = group;
	}

	@Override
	public String toString() {
		return name;
	}
}
