package com.solvalio.viewer.listeners;

import android.view.GestureDetector;

/**
 * A host's hook on the viewer's gestures, set through TouchController.setOnGestureListener.
 */
public interface OnGestureListenerExt extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
}
