package com.solvalio.android.pdf.form;

/**
 * A push button: no value, only its actions.
 */
public interface PushButtonField extends FormField {
}
