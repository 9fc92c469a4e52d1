/*
 * Wraps an Android MotionEvent behind a pointer API. fromEvent returns the multi-pointer subclass
 * where the platform accepts it, and otherwise this base wrapper, which reports one pointer with
 * id 0 and rejects any pointer index above 0.
 */
package com.solvalio.viewer.render;

import android.view.MotionEvent;

public class MotionEventWrapper {
	protected MotionEvent event;

	protected MotionEventWrapper(MotionEvent event) {
		this.event = event;

	}

	public static MotionEventWrapper fromEvent(MotionEvent event) {
		MotionEventWrapper mew = null;

		try {
			// use the multi-pointer implementation where the platform supports it
			mew = new MotionEventInput(event);
		} catch (VerifyError e) {
			// resort back to the base class if this version is not supported
			mew = new MotionEventWrapper(event);
		}
		return mew;
	}

	/**
	 * Any index above 0 throws IllegalArgumentException, because the base wrapper only exposes the
	 * event's primary coordinates.
	 */
	private void checkPointerIndex(int pointerIndex) {
		if (pointerIndex > 0) {
			throw new IllegalArgumentException("Invalid pointer index for Donut/Cupcake");
		}
	}

	public float getX() {
		return event.getX();
	}

	public float getYAt(int pointerIndex) {
		checkPointerIndex(pointerIndex);
		return getY();
	}

	public int getPointerCount() {
		return 1;
	}

	public float getY() {
		return event.getY();
	}

	public float getXAt(int pointerIndex) {
		checkPointerIndex(pointerIndex);
		return getX();
	}

	public int getAction() {
		return event.getAction();
	}

	public int getPointerId(int pointerIndex) {
		checkPointerIndex(pointerIndex);
		return 0;
	}

}
