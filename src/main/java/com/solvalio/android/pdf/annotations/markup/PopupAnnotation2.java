package com.solvalio.android.pdf.annotations.markup;

/**
 * The popup of a markup annotation, with the group it belongs to.
 */
public class PopupAnnotation2 extends PopupAnnotation {

	public PopupAnnotation2(AnnotationImpl[] group, AnnotationImpl markup, AnnotationImpl parent) {
		super(false);
	}
}
