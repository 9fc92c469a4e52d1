package com.solvalio.android.pdf.form;

/**
 * A combo box: one choice, which may be typed in when the field is editable.
 */
public interface ComboField extends ChoiceField {
}
