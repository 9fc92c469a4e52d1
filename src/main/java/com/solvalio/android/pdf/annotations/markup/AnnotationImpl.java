package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.annotations.Annotation;

/**
 * The annotation class under the name some kinds use; Annotation2 holds its body.
 */
public abstract class AnnotationImpl implements Annotation {
}
