package com.solvalio.android.pdfViewer.pattern;

/**
 * Base of the shading patterns.
 */
public abstract class ShadingPattern implements Shading {
}
