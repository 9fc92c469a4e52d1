package com.solvalio.viewer.render;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedList;

/**
 * The rendered tiles: slotCount bitmaps of SIZE pixels square, each held by one TileRequest, reused oldest first;
 * and per cache, the pages' drawings most recently used.
 */
public class TileCache {
	/**
	 * Tiles are SIZE by SIZE pixels; an edge tile uses only the top-left part of its bitmap.
	 */
	public static final int SIZE = 256;
	/**
	 * Read when slots and bitmaps are built; both arrays keep that length afterwards.
	 */
	public static int slotCount = 64;
	public static final Slots slots = new Slots();
	public static final Bitmaps bitmaps = new Bitmaps();

	final Drawables drawables = new Drawables();

	/**
	 * The tile that holds each slot, or null.
	 */
	Object[] getSlots() {
		return slots.owners.clone();
	}

	public static class Slots {
		private final TileRequest[] owners = new TileRequest[slotCount];
		/**
		 * Between them, free and held list each slot once; held runs from the slot held longest to
		 * the one released last.
		 */
		private final LinkedList<Integer> free = new LinkedList<Integer>();
		private final LinkedList<Integer> held = new LinkedList<Integer>();

		Slots() {
			for (int i = 0; i < slotCount; i++) {
				free.add(i);
			}
		}

		/**
		 * True unless slotCount is 0, since a held slot can always be taken back.
		 */
		boolean hasFree() {
			return !free.isEmpty() || !held.isEmpty();
		}

		/**
		 * A free slot, else the one held longest, taken from its tile.
		 */
		int takeFree() {
			if (!free.isEmpty()) {
				return free.removeFirst();
			}
			int slot = held.removeFirst();
			owners[slot].setSlot(-1);
			owners[slot] = null;
			return slot;
		}

		/**
		 * Records that the tile's pixels are in its slot.
		 */
		void release(TileRequest tile) {
			// Boxed so that free.remove and held.remove drop this value, not the element at that
			// index.
			Integer slot = tile.getSlot();
			if (slot < 0) {
				return;
			}
			// Another tile in this slot loses it, so no two tiles point at one slot.
			if (owners[slot] != null && owners[slot] != tile) {
				owners[slot].setSlot(-1);
			}
			owners[slot] = tile;
			free.remove(slot);
			held.remove(slot);
			held.addLast(slot);
		}
	}

	public static class Bitmaps {
		private final Bitmap[] cached = new Bitmap[slotCount];
		private Bitmap spare;

		/**
		 * A white bitmap to render a tile into; cacheBitmap puts it in its slot.
		 */
		synchronized Bitmap getCachingBitmap(int slot) {
			Bitmap bitmap = spare != null ? spare : Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
			spare = null;
			bitmap.eraseColor(Color.WHITE);
			return bitmap;
		}

		/**
		 * With no slot the bitmap becomes the spare; otherwise the slot's old bitmap becomes the
		 * spare, to be reused.
		 */
		synchronized void cacheBitmap(Bitmap bitmap, int slot) {
			if (slot < 0) {
				spare = bitmap;
				return;
			}
			spare = cached[slot];
			cached[slot] = bitmap;
		}

		public synchronized Bitmap getBitmap(int slot) {
			return cached[slot];
		}
	}

	static class Drawables {
		/**
		 * Keeps the four drawings most recently added or touched; older ones drop off the end.
		 */
		private static final int MAX = 4;
		private final LinkedList<PageDrawable> list = new LinkedList<PageDrawable>();

		Object[] snapshot() {
			return list.toArray();
		}

		void add(PageDrawable drawable) {
			list.addFirst(drawable);
			while (list.size() > MAX) {
				list.removeLast();
			}
		}

		void touch(PageDrawable drawable) {
			list.remove(drawable);
			list.addFirst(drawable);
		}
	}
}
