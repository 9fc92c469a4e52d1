/*
 * Keeps a column of blocks in insertion order with a running bounding box; the blocks serve as
 * segments, so BaseShape walks their glyphs in that order.
 */
package com.solvalio.android.pdf.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Blocks stacked in one column, top to bottom.
 */
public class Curve extends BaseShape implements Block<Curve> {
	protected List<Block<?>> blocks = new ArrayList<Block<?>>();
	protected Bounds bounds;

	public Curve(Block<?> first) {
		add(first);
	}

	protected void add(Block<?> b) {
		blocks.add(b);
		bounds = bounds == null ? b.getBounds().clone() : bounds.union(b.getBounds());
	}

	@Override
	public List<? extends TextShape> getSegments() {
		return blocks;
	}

	@Override
	public Bounds getBounds() {
		return bounds;
	}
}
