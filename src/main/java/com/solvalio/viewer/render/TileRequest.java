package com.solvalio.viewer.render;

import android.graphics.Rect;

/**
 * A tile of a page view: its bounds in the view's pixels, the scale it is drawn at, and the TileCache slot
 * that holds its pixels (-1 while it has none).
 */
public class TileRequest {
	public final Rect bounds;
	public final float scale;
	private final Object tileId;
	/**
	 * -1 while no slot holds its pixels; Slots.takeFree sets it back to -1 when it gives the slot
	 * to another tile.
	 */
	private int slot = -1;

	/**
	 * @param tileId the page the tile belongs to, as PageDrawable.tileId
	 */
	public TileRequest(Rect bounds, float scale, Object tileId) {
		this.bounds = bounds;
		this.scale = scale;
		this.tileId = tileId;
	}

	public int getSlot() {
		return slot;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public Object getTileId() {
		return tileId;
	}
}
