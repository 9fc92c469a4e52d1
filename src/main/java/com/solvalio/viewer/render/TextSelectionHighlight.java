/*
 * Holds the outline path of a text selection on one page and draws it with a shared one-pixel blue
 * stroke, adding a light blue fill only while highlighted.
 */
package com.solvalio.viewer.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.viewer.layout.ViewHandler;

public class TextSelectionHighlight{
	private Path outline;
	private static Paint selectionFill;
	private static Paint selectionStroke;
	private boolean highlighted = false;
	private int pageIndex;
	
	static{
		// fill
		selectionFill = new Paint();
		// MULTIPLY blending tints the page underneath instead of covering it, so selected text
		// stays visible through the fill.
		selectionFill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		selectionFill.setColor(Color.rgb(153, 204, 255));
		selectionFill.setStyle(Style.FILL);
		
		// stroke
		selectionStroke = new Paint();
		selectionStroke.setColor(Color.rgb(51, 102, 255));
		selectionStroke.setStyle(Style.STROKE);
		selectionStroke.setStrokeWidth(1f);
	}
	
	public TextSelectionHighlight(TextPosition tp, ViewHandler vh, int pageIndex){
		// The path is computed once here from the page at pageIndex; later changes to that page do
		// not update it.
		outline = tp.getSelectionPath(tp, vh.getDocumentView().getPage(pageIndex));
		this.pageIndex = pageIndex;
	}
	
	public Path getOutline(){
		return outline;
	}
	
	public void draw(Canvas c){
		// The fill is drawn before the stroke so the border stays on top.
		if(highlighted){
			c.drawPath(outline, selectionFill);
		}
		
		c.drawPath(outline, selectionStroke);
	}

	public void setHighlighted(boolean yes){
		highlighted = yes;
	}

	public int getPageIndex(){
		return pageIndex;
	}
}
