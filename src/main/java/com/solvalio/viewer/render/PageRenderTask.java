/*
 * Renders one tile of a PDF page into a slot bitmap kept in TileCache. run first hands the page
 * view its annotations that are not drawn into tiles, then returns early if the tile already has a
 * slot or the subclass's canRender refuses, unless forceRender is set. Otherwise it reuses or
 * creates the page's PageDrawable under the drawables lock and picks a slot from the free pool or
 * by scanning slots in use. It then draws page content and tile annotations at the tile's offset
 * and scale; the finally block caches the bitmap, stores the slot on the tile, releases it and
 * calls onTileRendered. The static slots and bitmaps in TileCache are shared by all tasks and are
 * only touched while synchronized on those objects.
 */
package com.solvalio.viewer.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.FormWidget;
import com.solvalio.android.pdf.annotations.markup.NonInteractiveWidget;
import com.solvalio.android.pdf.annotations.markup.RubberStampAnnotation;
import com.solvalio.android.pdf.annotations.markup.TextMarkupAnnotation;
import com.solvalio.android.pdf.path.PathPicture;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.RotationTransform;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

/**
 * A runnable that renders a tile of a PDF page to a cached bitmap<br>
 * <br>
 * Subclasses decide whether rendering may proceed and are notified once a tile is rendered
 */
public abstract class PageRenderTask implements Runnable {
	/**
	 * the tile to render: its bounds on the page and its scale
	 */
	protected TileRequest tile;
	PDFPageView pageView;
	TileCache tileCache;
	/**
	 * When true, run ignores both an existing slot on the tile and canRender, and repaints anyway.
	 */
	boolean forceRender;

	public PageRenderTask(TileRequest t, PDFPageView pv, TileCache tc, boolean fr){
		tile = t;
		pageView = pv;
		tileCache = tc;
		forceRender = fr;
	}

	private static Paint backgroundPaint = null;

	/**
	 * Consulted by run only when forceRender is false; returning false ends run before any
	 * drawing.
	 */
	protected abstract boolean canRender();
	
	/**
	 * called once the tile is rendered to a bitmap
	 */
	protected abstract void onTileRendered();
	
	/**
	 * finds an unused slot, should only be called after ensuring synchronization
	 * on slots
	 */
	private int findFreeSlot(){
		// Marks each slot index held by a non-null entry, then returns the lowest unmarked index:
		// entries holding slots 0 and 2 give 1. Each stored slot must lie within 0..slotCount-1,
		// or the marking throws.
		Object[] drawableArr = tileCache.getSlots();
		int[] slotsInUse = new int[TileCache.slotCount];
		for(int i = 0; i < drawableArr.length; i++){
			if(drawableArr[i] != null){
				slotsInUse[((TileRequest)drawableArr[i]).getSlot()] = 1;
			}
		}

		for(int i = 0; i < slotsInUse.length; i++){
			if(slotsInUse[i] != 1){
				return i;
			}
		}

		// Every slot is taken.
		return -1;
	}

	private void fillBackground(Canvas canvas, int width, int height){
		// Created on first use and shared by all tasks, since the field is static.
		if(backgroundPaint == null) {
			backgroundPaint = new Paint();
			backgroundPaint.setColor(Color.WHITE); //  background color of page
			backgroundPaint.setStyle(Paint.Style.FILL);
		}

		canvas.drawRect(0, 0, width, height,
				backgroundPaint);
	}

	/**
	 * True for rubber stamps, text markup and form widgets other than non-interactive ones;
	 * drawAnnotations paints these into tiles, while loadAnnotations gives the page view the rest.
	 */
	public static boolean shouldDrawAnnotation(Annotation a) {
		return (a instanceof RubberStampAnnotation) || (a instanceof TextMarkupAnnotation)
				|| ((a instanceof FormWidget) && !(a instanceof NonInteractiveWidget));
	}

	private PageDrawable createPageDrawable(){
		// Any Throwable while loading the page picture is turned into a page-sized white picture
		// with a red two-line error message, so the tile still gets content.
		try {
			PathPicture pp = pageView.getPage().getPicture();
			return new PageDrawable(pp, pageView.getPage());
		} catch (Throwable t) {
			Log.e("error", Log.getStackTraceString(t));

			int width = (int)pageView.getPage().getDisplayWidth();
			int height = (int)pageView.getPage().getDisplayHeight();

			Picture pic = new Picture();
			Canvas canvas = pic.beginRecording(width, height);
			Paint painter = new Paint();
			painter.setColor(Color.WHITE);
			painter.setStyle(Style.FILL);
			canvas.drawRect(0, 0, width, height, painter);

			String header = "Error Loading:";
			painter.setColor(Color.RED);
			painter.setTextSize(22f);
			painter.setAntiAlias(true);
			String bottom = t.getMessage();
			if (bottom == null) {
				bottom = t.toString();
			}
			Rect msgBounds = new Rect();
			Rect underBounds = new Rect();

			// draw the exception message onscreen
			painter.getTextBounds(header, 0, header.length(), msgBounds);
			painter.getTextBounds(bottom, 0, bottom.length(), underBounds);

			// Centers each line horizontally: width 600 and a 140-pixel header give x = 230. With
			// height 800, header height 20 and message height 16, the header baseline is 800/2 -
			// 10 - 8 = 382 and the message one header height lower at 402.
			int leftHeader = width / 2 - msgBounds.width() / 2;
			int leftBottom = width / 2 - underBounds.width() / 2;
			int topHeader = height / 2 - msgBounds.height() / 2 - underBounds.height() / 2;
			int topBottom = topHeader + msgBounds.height();

			canvas.drawText(header, leftHeader, topHeader, painter);
			canvas.drawText(bottom, leftBottom, topBottom, painter);

			pic.endRecording();

			return new PageDrawable(pic, pageView.getPage());
		}
	}

	@Override
	public boolean equals(Object another){
		// True only for the very TileRequest instance this task renders, so a task can be matched
		// against a tile request.
		return another instanceof TileRequest && tile == another; 
	}

	private void drawAnnotations(Canvas canvas) {
		try {
			// Maps PDF page coordinates into the rotated, origin-shifted space of the page
			// content; this is applied on top of the tile's translate and scale already set on the
			// canvas in run.
			RotationTransform rt = PdfUtil.buildRotationTransform(pageView.getPage().getPageRotation(),
					pageView.getPage().getCropBox().width(), pageView.getPage().getCropBox().height());
			canvas.concat(rt.matrix);
			canvas.translate(-pageView.getPage().getDisplayX(), -pageView.getPage().getDisplayY());

			Vector<Annotation> annots = pageView.getPage().getAnnotations();

			for (Annotation ant : annots) {
				// only annotations rendered into the tile are drawn here
				if (!shouldDrawAnnotation(ant)) {
					continue;
				}

				// Saving and restoring around each annotation keeps its translation to its
				// rectangle's top-left from carrying over to the next one.
				int rc = canvas.save();
				RectF recf = ant.getRectangle();
				canvas.translate(recf.left, recf.top);
				ant.paint(canvas, false);
				canvas.restoreToCount(rc);
			}
		} catch (PDFException p) {
			// A PDFException stops the remaining annotations, but content already drawn stays on
			// the bitmap.
			Log.e("Exception", Log.getStackTraceString(p));
		}
	}

	@Override
	public void run() {
		// Runs before the early-exit checks, so even a tile that is skipped initializes the page
		// view's annotation list.
		if(!pageView.isAnnotsInited()){
			loadAnnotations();
		}

		if(tile == null || (tile.getSlot() != -1 && !forceRender) || (!canRender() && 
				!forceRender)){
			return;
		}

		PageDrawable pageDrawable = null;

		// Drawables are matched by tile id; a hit is touched in the cache and a miss creates a new
		// drawable and adds it, all while holding the drawables lock.
		synchronized(tileCache.drawables){
			Object[] drawableArr = tileCache.drawables.snapshot();
			for(Object o : drawableArr){
				if(o != null && ((PageDrawable)o).tileId == tile.getTileId()){
					pageDrawable = (PageDrawable)o;
					break;
				}
			}

			if(pageDrawable == null){
				pageDrawable = createPageDrawable();
				tileCache.drawables.add(pageDrawable);
			} else {
				tileCache.drawables.touch(pageDrawable);
			}
		}

		// A slot of -1 means this tile has not been painted yet; a painted tile reuses its own
		// slot when forced.
		int slot = tile.getSlot();
		if(slot == -1){
			// only look for free slots if this tile has not been painted to
			synchronized(TileCache.slots){
				// check for a free slot
				slot = TileCache.slots.hasFree() ? 
						TileCache.slots.takeFree() : 
							findFreeSlot();
			}
		}

		// Drawing into this bitmap happens outside any lock; only caching it back takes the
		// bitmaps lock.
		Bitmap permBitmap = TileCache.bitmaps.getCachingBitmap(slot);

		Canvas canvas = new Canvas(permBitmap);
		// Translate then scale maps a page point p to p * scale - bounds origin: with scale 2 and
		// bounds.left 400, page x 250 lands at pixel 100.
		canvas.translate(-tile.bounds.left, -tile.bounds.top);
		canvas.scale(tile.scale, tile.scale);

		try{
			// Content is a recorded Picture for the error fallback or a PathPicture otherwise; any
			// other type draws nothing before the annotations.
			if(pageDrawable.content instanceof Picture){
				((Picture)pageDrawable.content).draw(canvas);
			} else if(pageDrawable.content instanceof PathPicture){
				((PathPicture)pageDrawable.content).draw(canvas);
			}
			
			drawAnnotations(canvas);
		} catch(Exception e){
			ViewerUtils.logThrowable(e);
			// On a drawing failure the tile area is painted with the white background paint.
			fillBackground(canvas, tile.bounds.width(), tile.bounds.height());
		} finally {
			synchronized(TileCache.bitmaps){
				TileCache.bitmaps.cacheBitmap(permBitmap, slot);
			}

			// set the slot and release the tile
			synchronized(TileCache.slots){
				// Setting the slot and releasing the tile under the slots lock keeps them
				// consistent for other tasks choosing slots.
				tile.setSlot(slot);
				TileCache.slots.release(tile);
			}

			onTileRendered();
		}
	}

	/**
	 * Keeps only annotations that shouldDrawAnnotation rejects, the inverse of what tiles draw,
	 * and passes null when the page has none or loading fails.
	 */
	private void loadAnnotations(){
		Vector<Annotation> pageAnnotations = new Vector<Annotation>();

		try{
			Vector<Annotation> annotations = pageView.getPage().getAnnotations();
			if (annotations != null && annotations.size() > 0) {
				for (int i = 0; i < annotations.size(); i++) {
					if (!shouldDrawAnnotation(annotations.get(i))) {
						pageAnnotations.add(annotations.get(i));
					}
				}
			} else {
				pageAnnotations = null;
			}
		} catch (Exception e1) {
			Log.e("exception", Log.getStackTraceString(e1));
			pageAnnotations = null;
		}
		pageView.setAnnots(pageAnnotations);
		// postInvalidate lets the page view redraw with the new annotations even though run may be
		// on a worker thread.
		pageView.postInvalidate();
	}
}
