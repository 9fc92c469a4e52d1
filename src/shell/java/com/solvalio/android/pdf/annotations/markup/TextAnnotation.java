package com.solvalio.android.pdf.annotations.markup;

/**
 * Build shell, not the real class: src/main/java holds TextAnnotation.java, which pom.xml excludes until the annotations
 * issue brings it into the build. Until then this gives the viewer the type it tests for; that issue deletes it.
 */
public abstract class TextAnnotation extends Annotation2 {
}
