package com.solvalio.android.pdfViewer.view;

/**
 * The canvas an image placeholder is drawn for (ErrorImage.drawError); it carries nothing yet.
 */
public class PlaceholderCanvas {
}
