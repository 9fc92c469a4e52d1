package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Text;
import com.solvalio.android.pdf.annotations.actions.AnnotationIcon;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

/**
 * A note-style text annotation, coloured opaque yellow and flagged so that it ignores zoom and
 * rotation. Its picture is recorded lazily from the icon into drawingPicture and reused on later
 * draws, while buildAppearance writes a PDF path version of a page with a folded corner and three
 * text lines. Open, Name, State and StateModel are mirrored between fields and the dictionary.
 * Loading reads these entries first, sizes the bounds to the icon plus a 2-unit margin, and then
 * runs the superclass loader.
 */
public class TextAnnotation extends ContentsAnnotation implements Text {

	private String iconName = "Note";//$NON-NLS-1$			// name of the icon - see the predefined icons.
	private boolean initialOpen;
	private boolean locked = false;         // locked annotation
	/**
	 * These mirror the dictionary's "StateModel" and "State" entries; they are written as
	 * PdfString and read back with asString.
	 */
	private String stateModel;              
	private String state;               
	/**
	 * Both constructors set this to NOTE. It supplies the icon size and the recorded picture.
	 */
	private AnnotationIcon icon;
		
		
	public TextAnnotation(float pageHeight) {
		super(pageHeight);
		setColor(0xffffff00);
		setNoZoom(true);
		setNoRotate(true);
		icon = AnnotationIcon.NOTE;
		setRectangle(bounds);
	}
	
	
	/**
	 * The page height is 0. The contents, Open and Name setters write into the dictionary only if
	 * one already exists.
	 */
	public TextAnnotation(String text,	boolean initialOpen, String iconType) {
		super(0);
		setContents(text);
		setInitialOpen(initialOpen);
		setIconName(iconType);
		setColor(0xffffff00);
		setNoZoom(true);
		setNoRotate(true);
		icon = AnnotationIcon.NOTE;
		setRectangle(bounds);
	}
	
	@Override
	public void drawAnnotation(Canvas canvas,boolean printing) {
		// getDrawingPicture here always returns a picture, so only the invisibility flag decides
		// whether anything is drawn.
		if (getDrawingPicture() != null && !isInvisible())
			canvas.drawPicture(getDrawingPicture());
	}
	@Override
	public void copyTo(AnnotationImpl ann) {
		super.copyTo(ann);
		((TextAnnotation)ann).setInitialOpen(isInitialOpen());
	}
	
	@Override
	public void buildAppearance(PageContentWriter app, ContentPainter ex) {
		// The note outline runs from (1,1) to (17,20), with the top-right corner cut diagonally
		// from (17,15) to (12,20). Both paths are built against the rectangle height.
		PDFPath annoPathFill = new PDFPath(getRectangle().height());
		annoPathFill.moveTo(1, 1);
		annoPathFill.lineTo(17, 1);
		annoPathFill.lineTo(17, 15);
		annoPathFill.lineTo(12, 20);
		annoPathFill.lineTo(1, 20);
		annoPathFill.lineTo(1, 1);		
		
		PDFPath annoPathStroke = new PDFPath(getRectangle().height());
		annoPathStroke.moveTo(1, 1);
		annoPathStroke.lineTo(17, 1);
		annoPathStroke.lineTo(17, 15);
		annoPathStroke.lineTo(12, 20);
		annoPathStroke.lineTo(1, 20);
		annoPathStroke.lineTo(1, 1);		
		
		// Three text lines at y=5, 9 and 13, the last one shorter (x 4 to 10).
		annoPathStroke.moveTo(4, 5);
		annoPathStroke.lineTo(13, 5);

		annoPathStroke.moveTo(4, 9);
		annoPathStroke.lineTo(13, 9);
		
		annoPathStroke.moveTo(4, 13);
		annoPathStroke.lineTo(10, 13);
		
		// Draws the inner edges of the folded corner, meeting at (12,15).
		annoPathStroke.moveTo(17, 15);
		annoPathStroke.lineTo(12, 15);
		annoPathStroke.lineTo(12, 20);

		PDFPaint pdfPaintFill = new PDFPaint();
		pdfPaintFill.setFillColor(getColor());
		// The outline is black but keeps the alpha of the annotation colour.
		pdfPaintFill.setStrokeColor(Color.argb(Color.alpha(getColor()), 0, 0, 0));
		pdfPaintFill.setStyle(PDFPaint.Style.FILL); 
		// The fill is written before the stroke, so the outline sits on top. The same paint is
		// reused with only its style switched.
		app.fillBytes(annoPathFill.getBytes(), pdfPaintFill);

		pdfPaintFill.setStyle(PDFPaint.Style.STROKE);
		app.fillBytes(annoPathStroke.getBytes(), pdfPaintFill);
		
	}
	public void setPosition(float x, float y) {
		// Places the note with its top-left at (x,y) and sizes it to the icon plus the 2-unit
		// margin.
		super.setRectangle(new RectF(x, y,x + getIconWidth(),y + getIconHeight()));
	}
	
	@Override
	public void loadFromDictionary(PdfDictionary dict, PageContext pageCntx,	PageResources rsrcs, Destinations destinations, float pageHeight) throws PDFException {
		// Open defaults to false and Name defaults to "Note". A missing StateModel or State leaves
		// the field unchanged.
		initialOpen = PdfUtil.parseBooleanOr(dict.get("Open"),false);    //$NON-NLS-1$
		iconName =(dict.get("Name") != null ) ?dict.get("Name").asString() : "Note";//$NON-NLS-1$ //$NON-NLS-2$ 

		PdfValue stateModelNow = dict.get("StateModel");//$NON-NLS-1$
		if (stateModelNow != null)
			stateModel = stateModelNow.asString();

		PdfValue stateNow = dict.get("State");//$NON-NLS-1$
		if (stateNow != null)
			state = stateNow.asString();
		if (getDrawingPicture() == null) {
			super.setBounds(bounds.left, bounds.top, getIconWidth(), getIconHeight());
		}
		// The superclass load runs after the note-specific entries and the bounds are set.
		super.loadFromDictionary(dict, pageCntx, rsrcs, destinations, pageHeight);
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * The copy starts with null text, closed, and the "Note" icon name before copyTo fills it in.
	 */
	public AnnotationImpl copyText() {
		TextAnnotation ta = new TextAnnotation(null, false, "Note"); //$NON-NLS-1$
		copyTo(ta);
		
		return ta;
	}
	
	@Override
	public Picture getDrawingPicture() {
		
		// Recorded once and cached. The canvas size is the rectangle truncated to ints. With no
		// icon an empty picture is still stored, so later calls do not record again.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			if (icon != null) {
				Canvas canvas = drawingPicture.beginRecording((int)getRectangle().width(), (int)getRectangle().height());
				icon.draw(canvas, 0, 0, getColor(), Color.BLACK, false);
			}
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}
	
	@Override
	public String getIconName() {
		return iconName;
	}
	
	@Override
	public String getState() {
		return state;
	}

	@Override
	public String getStateModel() {
		return stateModel;
	}

	@Override
	public String getSubtype() {
		return "Text"; //$NON-NLS-1$
	}

	public boolean isLocked() {
		return this.locked;
	}
	
	/**
	 * The icon width plus a 2-unit margin; getIconHeight applies the same margin.
	 */
	public float getIconWidth() {
		return icon.getWidth() + 2;
	}
	

	@Override
	public boolean isInitialOpen() {
		return initialOpen;
	}


	@Override
	public boolean isPrintable() {
		return false;
	}
	
	public void refreshText() {
	}

	public float getIconHeight() {
		return icon.getHeight() + 2;
	}
	
	@Override
	public String getLabel() {
		return "Text";//$NON-NLS-1$
	}
	
	/**
	 * A null name removes the "Name" key; without a dictionary only the field changes.
	 */
	@Override
	public void setIconName(String iconName) {
		this.iconName = iconName;
		if (dictionary != null) {
			if (iconName != null) {
				dictionary.put("Name", new PdfName(iconName));//$NON-NLS-1$
			} else {
				dictionary.remove("Name");//$NON-NLS-1$
			}
		}
	}
	
	@Override
	public void setInitialOpen(boolean initOp) {
		// When a dictionary exists, Open is always written, including false.
		this.initialOpen = initOp;
		if (dictionary != null) {
			dictionary.put("Open", new PdfBoolean(initOp)); //$NON-NLS-1$
		}
	}


	@Override
	public void setState(String stateNow) {
		if (stateNow != null) {
			dictionary.put("State", new PdfString(stateNow)); //$NON-NLS-1$
		} else {
			dictionary.remove("State"); //$NON-NLS-1$
		}
		this.state = stateNow;
	}


	@Override
	public void setStateModel(String stateModelNow) {
		if (stateModelNow != null) {
			dictionary.put("StateModel", new PdfString(stateModelNow)); //$NON-NLS-1$
		} else {
			dictionary.remove("StateModel"); //$NON-NLS-1$
		}
		this.stateModel = stateModelNow;
	}
}
