/*
 * Draws one page as a grid of tiles, each at most TileCache.SIZE pixels square. zoomChanged cuts
 * the page's scaled size into tiles. onDraw paints each tile from its cached bitmap; a tile with
 * no slot yet is painted white and gets a PageRenderTask on one background thread. When a render
 * finishes, the view is invalidated, so the next onDraw finds the bitmap. Annotations given to
 * setAnnots and search highlights are then painted in page coordinates, mapped by the scale and
 * the page's rotation. The cache and the render thread are static, so every page view shares them
 * and renders run one at a time.
 */
package com.solvalio.viewer.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.render.PageRenderTask;
import com.solvalio.viewer.render.TextSelectionHighlight;
import com.solvalio.viewer.render.TileCache;
import com.solvalio.viewer.render.TileRequest;

import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A page of the document, drawn at the viewer's scale from tiles that a background thread renders into the TileCache,
 * with the annotations that the tiles leave out drawn on top.
 */
public class PDFPageView extends View {
	private static final TileCache tileCache = new TileCache();
	/**
	 * One thread, so renders of all pages run one after another in the order onDraw queued them.
	 */
	private static final ExecutorService renderer = Executors.newSingleThreadExecutor();
	/**
	 * White fill for tiles not yet rendered, made by the first constructor and reused by every
	 * view.
	 */
	private static Paint blank;

	private QPDFViewerView viewer;
	private PDFPage page;
	private float scale;
	/**
	 * Replaced as a whole by zoomChanged; render tasks check membership in canRender, so tiles
	 * from an earlier zoom are skipped.
	 */
	private Vector<TileRequest> tiles = new Vector<TileRequest>();
	/**
	 * Tiles with a render task pending, so a tile drawn many times before its task ends is queued
	 * once; added in onDraw and removed through post, so it is only touched on the UI thread.
	 */
	private HashSet<TileRequest> queued = new HashSet<TileRequest>();
	private Vector<Annotation> annots;
	private boolean annotsInited = false;
	private Vector<TextSelectionHighlight> highlights = new Vector<TextSelectionHighlight>();

	public PDFPageView(QPDFViewerView viewer, PDFPage page, float scale) {
		super(viewer.getContext());
		this.viewer = viewer;
		this.page = page;
		if (blank == null) {
			blank = new Paint();
			blank.setColor(Color.WHITE);
		}
		zoomChanged(scale);
	}

	public PDFPage getPage() {
		return page;
	}

	public QPDFViewerView getViewer() {
		return viewer;
	}

	/**
	 * Where the page view stands in this view that holds it.
	 */
	public PointF getOffsetIn(View ancestor) {
		float x = getLeft(), y = getTop();
		// Adds each ancestor's position less its scroll, stopping at the ancestor or at a parent
		// that is not a View. Example: a page at left 10 in a container at left 0 scrolled by 40
		// gives x = 10 + 0 - 40 = -30.
		for (View v = (View) getParent(); v != null && v != ancestor; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			x += v.getLeft() - v.getScrollX();
			y += v.getTop() - v.getScrollY();
		}
		return new PointF(x, y);
	}

	public boolean isAnnotsInited() {
		return annotsInited;
	}

	/**
	 * The page's annotations that the tiles do not draw, or null.
	 */
	public void setAnnots(Vector<Annotation> annots) {
		this.annots = annots;
		annotsInited = true;
	}

	/**
	 * Sizes the view to the page at this scale and cuts it into new tiles.
	 */
	public void zoomChanged(float scale) {
		this.scale = scale;
		Vector<TileRequest> newTiles = new Vector<TileRequest>();
		// Example: a page 612 wide at scale 1.5 gives 918 pixels, cut at x 0, 256, 512 and 768, so
		// the last column is only 150 wide.
		int width = Math.round(page.getDisplayWidth() * scale);
		int height = Math.round(page.getDisplayHeight() * scale);
		for (int y = 0; y < height; y += TileCache.SIZE) {
			for (int x = 0; x < width; x += TileCache.SIZE) {
				// Edge tiles are clipped to the page's width and height; each tile keeps the scale
				// it was cut at and the page as its id.
				newTiles.add(new TileRequest(new Rect(x, y, Math.min(x + TileCache.SIZE, width), Math.min(y + TileCache.SIZE, height)), scale, page));
			}
		}
		// New tiles start with no slot, so every one is rendered again at the new scale; the old
		// ones are no longer drawn.
		tiles = newTiles;
		// onMeasure derives the size from the scale, so layout must run again.
		requestLayout();
		invalidate();
	}

	/**
	 * Drops the rendered tiles, so the page is drawn again: after a layer or an annotation was shown or hidden.
	 */
	public void redraw() {
		// Rebuilding the tiles at the same scale leaves every tile without a slot, so the whole
		// page is rendered again, and the annotations are marked as needing to be set again.
		annotsInited = false;
		zoomChanged(scale);
	}

	/** Draws a search match's outline over the page from now on. */
	public void addHighlight(TextSelectionHighlight highlight) {
		highlights.add(highlight);
		postInvalidate();
	}

	public void removeHighlight(TextSelectionHighlight highlight) {
		highlights.remove(highlight);
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the specs and uses the same rounding as zoomChanged, so the tiles cover the view
		// exactly.
		setMeasuredDimension(Math.round(page.getDisplayWidth() * scale), Math.round(page.getDisplayHeight() * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (final TileRequest tile : tiles) {
			Bitmap bitmap = null;
			synchronized (TileCache.slots) {
				if (tile.getSlot() != -1) {
					bitmap = TileCache.bitmaps.getBitmap(tile.getSlot());
				}
			}
			if (bitmap != null) {
				// The source rect is the tile's size from the bitmap's top-left corner, so an edge
				// tile narrower than SIZE uses only part of its bitmap.
				canvas.drawBitmap(bitmap, new Rect(0, 0, tile.bounds.width(), tile.bounds.height()), tile.bounds, null);
				continue;
			}
			canvas.drawRect(tile.bounds, blank);
			// add returns false when the tile is already pending, so each tile has at most one
			// task in flight.
			if (queued.add(tile)) {
				renderer.execute(new PageRenderTask(tile, this, tileCache, false) {
					@Override
					protected boolean canRender() {
						// Checked on the render thread: skips tiles dropped by a later zoom or
						// scrolled out of sight before their turn came.
						return tiles.contains(tile) && viewer.getViewHandler().getCurrentLayout().isTileVisible(PDFPageView.this, tile);
					}

					@Override
					protected void onTileRendered() {
						postInvalidate();
					}

					@Override
					public void run() {
						try {
							super.run();
						} finally {
							// Runs in finally, so a failed or skipped render is still removed from
							// queued and can be queued again on a later draw.
							post(new Runnable() {
								@Override
								public void run() {
									queued.remove(tile);
								}
							});
						}
					}
				});
			}
		}

		if (annots != null) {
			for (Annotation annot : annots) {
				// Each annotation gets its own save and restore: page units are scaled to pixels,
				// rotated like the page, shifted by the page's display origin, then moved to the
				// annotation's corner, so paint draws relative to its rectangle.
				int rc = canvas.save();
				canvas.scale(scale, scale);
				canvas.concat(PdfUtil.buildRotationTransform(page.getPageRotation(), page.getCropBox().width(), page.getCropBox().height()).matrix);
				canvas.translate(-page.getDisplayX(), -page.getDisplayY());
				RectF rect = annot.getRectangle();
				canvas.translate(rect.left, rect.top);
				annot.paint(canvas, false);
				canvas.restoreToCount(rc);
			}
		}

		if (!highlights.isEmpty()) {
			// Highlights share one transform, the same as the annotations' but without a per-item
			// offset, so each draws in page coordinates.
			int rc = canvas.save();
			canvas.scale(scale, scale);
			canvas.concat(PdfUtil.buildRotationTransform(page.getPageRotation(), page.getCropBox().width(), page.getCropBox().height()).matrix);
			canvas.translate(-page.getDisplayX(), -page.getDisplayY());
			for (TextSelectionHighlight highlight : highlights) {
				highlight.draw(canvas);
			}
			canvas.restoreToCount(rc);
		}
	}
}
