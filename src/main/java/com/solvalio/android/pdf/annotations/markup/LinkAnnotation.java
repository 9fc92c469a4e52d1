package com.solvalio.android.pdf.annotations.markup;

/**
 * A link: a rectangle of the page whose actions (/A, /Dest) run when it is tapped; it draws nothing of its own.
 */
public class LinkAnnotation extends AnnotationImpl {

	public LinkAnnotation(float pageHeight) {
		super(pageHeight);
	}

	@Override
	public String getSubtype() {
		// The /Subtype name of this annotation, written without the slash.
		return "Link"; //$NON-NLS-1$
	}
}
