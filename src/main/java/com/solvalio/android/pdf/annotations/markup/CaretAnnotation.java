/*
 * Implements a caret markup annotation. It draws either the recorded drawing Picture or, when
 * there is none, an AnnotationIcon chosen from the width field. Loading, setRectangle and setWidth
 * keep only the left and top of the bounds and resize them to that icon's dimensions, so the
 * rectangle always matches the icon. The intent is stored in the "IT" dictionary entry only when a
 * dictionary exists and the text is not blank. buildAppearance writes nothing, so this class
 * produces no PDF appearance stream.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Caret;
import com.solvalio.android.pdf.annotations.actions.AnnotationIcon;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

public class CaretAnnotation extends ContentsAnnotation implements Caret {
	private String intent = ""; //$NON-NLS-1$
	/**
	 * Chooses the caret icon through AnnotationIcon.forWidth and is reported by getWidth; the
	 * default is 10 until a constructor or the loader sets it.
	 */
	protected int width = 10;
	
	/**
	 * The border width is fixed at 1. setIntent only takes effect if the superclass has already
	 * created a dictionary; otherwise the intent stays "".
	 */
	public CaretAnnotation(float pageHeight,String intent, int width) {
		super(pageHeight);
		this.width = width;
		setBorderWidth(1);
		setIntent(intent);		
		
	}	
	
	/**
	 * Builds a caret from its text with a page height of 0; the contents and intent are written
	 * through the same dictionary-aware setters.
	 */
	public CaretAnnotation(String contents,String intent, int width) {
		super(0);
		this.width = width;
		setBorderWidth(1);
		setContents(contents);
		setIntent(intent);		
	}

	private AnnotationIcon getCaretStyle() {
		return AnnotationIcon.forWidth(width);
	}
	@Override
	public void drawAnnotation(Canvas canvas, boolean printing){
		// A recorded picture is drawn at its own origin. Otherwise the icon is painted at (0,0)
		// with the annotation colour and black.
		if (getDrawingPicture() != null)
			canvas.drawPicture(getDrawingPicture());
		else {
			
			Paint paint = new Paint();
			getCaretStyle().draw(canvas, 0, 0, getColor(), Color.BLACK, false, paint);
		}		
	}

	/**
	 * The picture is fitted into a rectangle of its own size placed at the offset; for example, a
	 * 20x12 picture with delta (5,7) fills RectF(5,7,25,19).
	 */
	protected void drawAnnotationAt(Canvas canvas, boolean b, int deltaX,
			int deltaY) {
		if (getDrawingPicture() != null)
			canvas.drawPicture(getDrawingPicture(), new RectF(deltaX, deltaY, deltaX + getDrawingPicture().getWidth(), deltaY + getDrawingPicture().getHeight()));
		else {
			
			Paint paint = new Paint();
			getCaretStyle().draw(canvas, deltaX, deltaY, getColor(), Color.BLACK, false, paint);
		}
	}
	@Override
	public void buildAppearance(PageContentWriter app, ContentPainter ex) {
		
	}
	
	@Override
	protected void loadFromDictionary(PdfDictionary dict, PageContext pageCntx, PageResources rsrcs,
			Destinations destinations, float pageHeight) throws PDFException {
		
		// The width comes from the current bounds before the superclass has read the dictionary,
		// and the int cast truncates, so 12.8 becomes 12.
		width = (int) bounds.width();

		// Only the icon path resizes the bounds: left and top are kept, and the width and height
		// become the icon's size.
		if (getDrawingPicture() == null) {
			AnnotationIcon icon = getCaretStyle();
			super.setBounds(bounds.left, bounds.top, icon.getWidth(), icon.getHeight());
		}
		
		// The superclass load runs last, after the width and bounds have been set from the earlier
		// state.
		super.loadFromDictionary(dict, pageCntx, rsrcs, destinations, pageHeight);
		
	}

	@Override
	public Picture getDrawingPicture() {
		return drawingPicture;
	}
	
	@Override
	public String getIntent() {
		return intent;
	}
	
	@Override
	public String getSubtype() {
		return "Caret"; //$NON-NLS-1$
	}
	
	@Override
	public int getWidth() {
		return width;
	}
	
	public void setIntent(String intent) {
		// A blank intent, or no dictionary, leaves both the "IT" entry and the intent field
		// unchanged.
		if (dictionary == null || PdfUtil.isBlank(intent))
			return;
		
		dictionary.put("IT", new PdfName(intent)); //$NON-NLS-1$
		this.intent = intent;
	}

	@Override
	public String getLabel() {
		return "Insert text"; //$NON-NLS-1$
	}
	
	public AnnotationImpl copyCaret() {
		// The empty intent is ignored by setIntent, so the copy starts with intent "" and the same
		// width, and copyTo then transfers the shared state.
		CaretAnnotation ca = new CaretAnnotation(getContents(), "", getWidth()); //$NON-NLS-1$
		copyTo(ca);
		return ca;
	}
	
	@Override
	public PopupAnnotation getPopup() {
		if (popup == null) {

			// the intent check has no effect and no popup is created here
			boolean replace = false;
			if (dictionary != null && dictionary.getValue() != null
					&& !PdfUtil.isBlank(dictionary.getValue().toString()))
				getIntent().equals("Replace"); //$NON-NLS-1$
			
			if (replace)
				new PopupAnnotation(new AnnotationImpl[] { null, this }, null, this);
		}
		
		return popup;	
	}

	public void refreshCaret() {
		
	}
	
	@Override
	public void setRectangle(RectF rect) {

		AnnotationIcon icon = getCaretStyle();
		// Only rect.left and rect.top are used; the size always comes from the icon selected by
		// the current width.
		super.setBounds(rect.left, rect.top, icon.getWidth(), icon.getHeight());
	}
	@Override
	public void setWidth(int width) {
		this.width = width;
		// Re-applying the current bounds resizes the rectangle to the icon for the new width.
		setRectangle(bounds);
	}
}
