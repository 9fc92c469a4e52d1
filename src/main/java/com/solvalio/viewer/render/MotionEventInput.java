/*
 * Adapts an Android MotionEvent to MotionEventWrapper by reading pointer count, ids and
 * coordinates from the wrapped event; a coordinate lookup that throws yields 1 instead of
 * propagating.
 */
package com.solvalio.viewer.render;

import android.view.MotionEvent;

public class MotionEventInput extends MotionEventWrapper {
	
	protected MotionEventInput(MotionEvent e){super(e);}
	
	@Override
	public float getXAt(int pointerIndex){
		// Returned unchanged if getX throws, for example for a pointer index outside the event's
		// range.
		float x = 1;
		
		try{
			x = event.getX(pointerIndex);
		} catch(Exception e){
			
		}
		
		return x;
	}
	
	@Override
	public float getYAt(int pointerIndex){
		float y = 1;
		
		try{
			y = event.getY(pointerIndex);
		} catch(Exception e){
			
		}
		
		return y;
	}

	@Override
	public int getPointerCount() {
		return event.getPointerCount();
	}

	@Override
	public int getPointerId(int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}
}
