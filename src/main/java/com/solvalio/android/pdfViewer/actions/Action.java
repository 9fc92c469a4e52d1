package com.solvalio.android.pdfViewer.actions;

/**
 * An action of a link, an annotation or a form field; so far a type the viewer hands on.
 */
public abstract class Action {
}
