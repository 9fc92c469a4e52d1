package com.solvalio.android.pdf.form;

/**
 * A list box: one or, with multiple selection, several choices.
 */
public interface ListField extends ChoiceField {
}
