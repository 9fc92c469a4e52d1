/*
 * Represents a stamp annotation drawn in one of two ways: as a bitmap stretched over its
 * rectangle, or as an appearance renderer followed by a label text in a rounded box scaled to the
 * bounds. When loaded from a PDF dictionary without an AP entry, the Name entry is mapped to a
 * predefined label and color through resolveStampAppearance and initLabel. createDictionary and
 * setAppearance supply the renderer that draw uses. exportImage writes either a named image or the
 * bitmap. setStampName and setContents keep the fields and the dictionary entries in step once a
 * dictionary exists.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.solvalio.android.util.MathUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.RubberStamp;
import com.solvalio.android.pdf.annotations.actions.AppearanceHolder;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.RotationTransform;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.content.CustomRenderer;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.viewer.render.ViewerUtils;

import java.io.File;
import java.io.IOException;

public class RubberStampAnnotation extends ContentsAnnotation implements RubberStamp {
	
    /**
     * Display texts for the predefined stamps; resolveStampAppearance swaps a recognized stamp
     * name for one of these.
     */
    public static final String AS_IS_TEXT = "As is";
    public static final String EXPIRED_TEXT = "EXPIRED";
    public static final String CONFIDENTIAL_TEXT = "CONFIDENTIAL";
    public static final String EXPERIMENTAL_TEXT = "EXPERIMENTAL";
    public static final String APPROVED_TEXT = "Approved";
    public static final String NOT_APPROVED_TEXT = "NOTAPPROVED";
    public static final String FOR_COMMENT_TEXT = "FOR COMMENT";
    public static final String DRAFT_TEXT = "DRAFT";
    public static final String FINAL_TEXT = "FINAL";
    public static final String SOLD_TEXT = "SOLD";
    public static final String DEPARTMENTAL_TEXT = "DEPARTMENTAL";
    public static final String TOP_SECRET_TEXT = "TOP SECRET";
    public static final String FOR_PUBLIC_RELEASE_TEXT = "FOR PUBLIC RELEASE";
    public static final String NOT_FOR_PUBLIC_RELEASE_TEXT = "NOT FOR PUBLIC RELEASE";
    
    /**
     * Alternative stamp names accepted next to the short names; both forms are compared ignoring
     * case.
     */
    public static final String SB_EXPERIMENTAL_NAME = "SBExperimental";
    public static final String SB_AS_IS_NAME = "SBAsIs";
    public static final String SB_EXPIRED_NAME = "SBExpired";
    public static final String SB_CONFIDENTIAL_NAME = "SBConfidential";
    public static final String SB_APPROVED_NAME = "SBApproved";
    public static final String SB_NOT_APPROVED_NAME = "SBNotApproved";
    public static final String SB_FOR_COMMENT_NAME = "SBForComment";
    public static final String SB_DRAFT_NAME = "SBDraft";
    public static final String SB_FINAL_NAME = "SBFinal";
    public static final String SB_SOLD_NAME = "SBSold";
    public static final String SB_DEPARTMENTAL_NAME = "SBDepartmental";
    public static final String SB_TOP_SECRET_NAME = "SBTopSecret";
    public static final String SB_FOR_PUBLIC_RELEASE_NAME = "SBForPublicRelease";
    public static final String SB_NOT_FOR_PUBLIC_RELEASE_NAME = "SBNotForPublicRelease";
    
	private static final Typeface DEFAULT_TYPEFACE = Typeface.create("Arial", Typeface.BOLD_ITALIC);
	
	/**
	 * Alpha 128 makes this color half transparent; drawStampText copies the label color's alpha
	 * into the gray shadow, so these stamps also get a translucent shadow.
	 */
	private static final int GREEN_TRANSLUCENT = Color.argb(128, 64, 174, 73);
	private static final int RED = Color.argb(255, 239, 63, 35);
	private static final int BLUE = Color.argb(255, 0, 114, 188);
	private static final int GRAY = Color.argb(255, 217, 217, 217);
	
	/**
	 * Colors chosen per predefined stamp; any name that is not recognized falls back to RED.
	 */
	private static final int AS_IS_COLOR = RED;
	private static final int CONFIDENTIAL_COLOR = RED;
	private static final int APPROVED_COLOR = GREEN_TRANSLUCENT;
	private static final int DEPARTMENTAL_COLOR = BLUE;
	private static final int DRAFT_COLOR = RED;
	private static final int EXPERIMENTAL_COLOR = BLUE;
	private static final int EXPIRED_COLOR = RED;
	private static final int FINAL_COLOR = RED;
	private static final int FOR_COMMENT_COLOR = GREEN_TRANSLUCENT;
	private static final int PUBLIC_RELEASE_COLOR = GREEN_TRANSLUCENT;
	private static final int NOT_APPROVED_COLOR = RED;
	private static final int NOT_FOR_RELEASE_COLOR = RED;
	private static final int SOLD_COLOR = BLUE;
	private static final int TOP_SECRET_COLOR = RED;

	private String stampName;
    private String label;
    /**
     * Clockwise rotation read from the Rotate entry or set by setRotation; drawStampText applies
     * its negative before drawing.
     */
    private int rotation;
    /**
     * Cached copy of the contents; getContents returns this instead of asking the superclass.
     */
    private String contents;
    /**
     * When imageName is non-null, exportImage writes this named image with imageFormat instead of
     * the bitmap.
     */
    private String imageName;
	private String imageFormat;
	/**
	 * Height of the design box the label is laid out in; drawStampText later stretches this box to
	 * fit the bounds.
	 */
	private int textHeight = 60;
	private int textPadding = 15;
	/**
	 * Carried to copies by copyTo.
	 */
	private float scale = 1.0F;

    private Typeface typeface = DEFAULT_TYPEFACE;
	private float textSize = 32;

	/**
	 * Set by createDictionary or setAppearance; draw renders it before the label text.
	 */
	private CustomRenderer appearance;

	/**
	 * When non-null, draw shows only this bitmap and skips both the appearance and the label.
	 */
	private Bitmap bitmap;

    public RubberStampAnnotation(float pageHeight) {
        super(pageHeight);
        setColor(Color.RED);
        setPrintable(true);
    }

    public RubberStampAnnotation(Bitmap bitmap) {
        // Uses a page height of 0.
        this(0);
        this.bitmap = bitmap;
    }

    public RubberStampAnnotation(String stampText, int color) {
        this(0);
        // Passing true resizes the rectangle to fit the text.
        initLabel(stampText, color, true);
    }

    public RubberStampAnnotation(String resourceName, File sourceFile, Bitmap image) throws IOException {
        this(0);
        
        // If the first returned id is null, the resource name is used as the image name and the
        // format is left null.
        String[] ids = ViewerUtils.saveImageAsJpegPair(resourceName, sourceFile);
        if (ids[0] != null) {
			this.imageName = ids[0];
			this.imageFormat = ids[1];
		} else {
			this.imageName = resourceName;
			this.imageFormat = null;
		}
        
        bitmap = image;
    }

	/**
	 * Lays the label out in a design box of textPadding*2 plus the measured text width by
	 * textHeight, then scales that box to fill the bounds. For example, a text 170 wide gives a
	 * 200 by 60 box; with 100 by 30 bounds both scale factors are 0.5.
	 */
	private void drawStampText(Canvas canvas, String newLabel, int colorARGB) {
		float availableWidth = bounds.width();
		float availableHeight = bounds.height();

		// Returning early here keeps the scale factors from becoming zero or infinite.
		if (availableWidth <= 0 || availableHeight <= 0)
			return;

		int border = colorARGB;
		// Gray shadow color that keeps the alpha of the label color.
		int fill = Color.argb(Color.alpha(colorARGB), Color.red(GRAY),
				Color.green(GRAY), Color.blue(GRAY));

		// The canvas matrix is saved because concat and scale below change it; it is restored at
		// the end so later drawing is unaffected.
		Matrix oldMatrix = canvas.getMatrix();

		if (rotation != 0) {
			RotationTransform rt = PdfUtil.buildRotationTransform(-rotation,
					availableWidth, availableHeight);
			// Absolute values are taken because the rotated size may have negative components.
			availableWidth = Math.abs(rt.size.x);
			availableHeight = Math.abs(rt.size.y);
			canvas.concat(rt.matrix);
		}

		Paint p = MathUtil.createPaint(4);
		p.setAntiAlias(true);
		p.setTypeface(typeface);
		p.setTextSize(textSize);

		int width = textPadding * 2
				+ ((int) p.measureText(newLabel));
		int height = textHeight;

		float scaleX = availableWidth / width;
		float scaleY = availableHeight / height;

		canvas.scale(scaleX, scaleY);

		p.setColor(fill);
		// Shadow pass, offset 3 right and 1 down from the label. The baseline sits at 11/15 of the
		// box height: 60 * 11 / 15 = 44 in integer arithmetic.
		canvas.drawText(newLabel, textPadding + 3, height * 11 / 15 + 1, p);

		p.setColor(border);
		// The label itself is drawn over the shadow in the stamp color.
		canvas.drawText(newLabel, textPadding, height * 11 / 15, p);

		// Rounded frame inset by 2 units from the design box, drawn with the same paint as the
		// label.
		RectF border2 = new RectF(2, 2, width - 2, height - 2);
		canvas.drawRoundRect(border2, 25, 25, p);

		canvas.setMatrix(oldMatrix);
	}

    /**
     * Stores the label and color. With resize set, the rectangle moves to the origin and takes the
     * text width times 1.2 by textHeight; for example, a text 170 wide gives a 204 by 60
     * rectangle.
     */
    private void initLabel(String newLabel, int colorARGB, boolean resize) {
        label = newLabel;
        setColor(colorARGB);

        if (resize) {
			Paint p = new Paint();
			p.setTypeface(typeface);
			p.setTextSize(textSize);

			int newWidth = (int) (p.measureText(newLabel) * 1.2);
			int newHeight = textHeight;

			setRectangle(0, 0, newWidth, newHeight);
		}
    }

    /**
     * Maps the stamp name, in its short or SB form, to a predefined text and color. An
     * unrecognized name is kept as the label and drawn in RED.
     */
    private void resolveStampAppearance(boolean resize) {
		String newLabel = getStampName();
		int newColor;

		if (PdfUtil.equalsIgnoreCase(newLabel, "Approved")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_APPROVED_NAME)) {
			newLabel = APPROVED_TEXT;
			newColor = APPROVED_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "AsIs")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_AS_IS_NAME)) {
			newLabel = AS_IS_TEXT;
			newColor = AS_IS_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "Confidential")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_CONFIDENTIAL_NAME)) {
			newLabel = CONFIDENTIAL_TEXT;
			newColor = CONFIDENTIAL_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "Departmental")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_DEPARTMENTAL_NAME)) {
			newLabel = DEPARTMENTAL_TEXT;
			newColor = DEPARTMENTAL_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "Draft")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_DRAFT_NAME)) {
			newLabel = DRAFT_TEXT;
			newColor = DRAFT_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "Experimental")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_EXPERIMENTAL_NAME)) {
			newLabel = EXPERIMENTAL_TEXT;
			newColor = EXPERIMENTAL_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "Expired")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_EXPIRED_NAME)) {
			newLabel = EXPIRED_TEXT;
			newColor = EXPIRED_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "Final")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_FINAL_NAME)) {
			newLabel = FINAL_TEXT;
			newColor = FINAL_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "ForComment")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_FOR_COMMENT_NAME)) {
			newLabel = FOR_COMMENT_TEXT;
			newColor = FOR_COMMENT_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "ForPublicRelease")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_FOR_PUBLIC_RELEASE_NAME)) {
			newLabel = FOR_PUBLIC_RELEASE_TEXT;
			newColor = PUBLIC_RELEASE_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "NotApproved")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_NOT_APPROVED_NAME)) {
			newLabel = NOT_APPROVED_TEXT;
			newColor = NOT_APPROVED_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "NotForPublicRelease")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_NOT_FOR_PUBLIC_RELEASE_NAME)) {
			newLabel = NOT_FOR_PUBLIC_RELEASE_TEXT;
			newColor = NOT_FOR_RELEASE_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "Sold")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_SOLD_NAME)) {
			newLabel = SOLD_TEXT;
			newColor = SOLD_COLOR;
		} else if (PdfUtil.equalsIgnoreCase(newLabel, "TopSecret")
				|| PdfUtil.equalsIgnoreCase(newLabel, SB_TOP_SECRET_NAME)) {
			newLabel = TOP_SECRET_TEXT;
			newColor = TOP_SECRET_COLOR;
		} else {
			// Unknown stamp, use default unknown stamp color
			newColor = RED;
		}

		initLabel(newLabel, newColor,
				resize);
	}

    @Override
	public PdfDictionary createDictionary(PDFDocument doc, boolean addToDoc) {
    	PdfDictionary dict = super.createDictionary(doc, addToDoc);
    	
    	// If building the appearance throws PDFException, the exception is ignored and appearance
    	// keeps its previous value.
    	if (dict != null)
    		try {
				//	Set the appearance:
				appearance = (CustomRenderer)AppearanceBuilder.buildAppearance(dict, new PageContext(doc.getLayerManager()), null, getRectangle()).getRenderer();
			} catch (PDFException e) {
			}
    	return dict;
    }

    @Override
    public void draw(Canvas canvas, boolean printing) {
    	// Invisible stamps draw nothing.
    	if (!isInvisible())
    		if (bitmap == null) {
    			// Draw the appearance first, then the label text if there is one
    			if (appearance != null)
    				try {
						appearance.render(canvas, getRectangle());
					} catch (PDFException e) {
						ViewerUtils.logThrowable(e);
					}
    			
    			if (label != null)
    				drawStampText(canvas, label, getColor());
    		} else {
    			Matrix scale = new Matrix();
    			float width = getRectangle().width();
    			float height = getRectangle().height();
    			
    			// Stretches the bitmap to the rectangle; for example, a 400 by 400 bitmap in a 200
    			// by 100 rectangle is scaled by 0.5 and 0.25.
    			scale.preScale(width / bitmap.getWidth(), height / bitmap.getHeight());
    			canvas.drawBitmap(bitmap, scale, null);
    		}
    }

    
    @Override
    public void copyTo(AnnotationImpl annot) {
    	super.copyTo(annot);
    	
    	// The target must be a RubberStampAnnotation, or this cast throws ClassCastException;
    	// beyond the superclass copy, only the scale is carried over.
    	RubberStampAnnotation stamp = (RubberStampAnnotation)annot;
    	stamp.setScale(getScale());
    }
    
    @Override
	protected void setAppearance(AppearanceHolder holder) {
		// Holders that are null or whose renderer is not a CustomRenderer are ignored, leaving the
		// current appearance in place.
		if (holder == null || !(holder.getRenderer() instanceof CustomRenderer))
    		return;
    	appearance = (CustomRenderer)holder.getRenderer();
	}
    
    @Override
	public void exportImage(PageContentWriter paintContext,
			ContentPainter drawingContext) {
		// The rectangle's size is truncated to whole units before painting.
		if (imageName == null)
			drawingContext.drawBitmap(bitmap, paintContext, (int)getRectangle().width(), (int)getRectangle().height());
		else
			drawingContext.drawImage(imageName, imageFormat, paintContext, (int)getRectangle().width(), (int)getRectangle().height());
	}

    @Override
    protected void loadFromDictionary(PdfDictionary dict, PageContext pageContext, PageResources resources, Destinations destinations, float pageHeight) throws PDFException {
    	// Name and Rotate are read before the superclass load. A Name entry that is not a PdfName
    	// makes this cast throw.
    	if (dict.get("Name") != null)
    		stampName = ((PdfName)dict.get("Name")).getName();
    	rotation = PdfUtil.toInt(dict.get("Rotate"));
    	super.loadFromDictionary(dict, pageContext, resources, destinations, pageHeight);
    	// Contents are cached only after the superclass has loaded them.
    	contents = super.getContents();
    	// The label and color are derived only when the dictionary has no appearance stream.
    	// Passing false keeps the rectangle that was loaded.
    	if (stampName != null && dict.get("AP") == null)
    		resolveStampAppearance(false);
    }
    
    public boolean hasImage() {
    	return imageName != null;
    }
    
    public void setScale(float newScale) {
    	scale = newScale;
    }
    
    @Override
	public Picture getDrawingPicture() {
		return null;
	}

	@Override
	public String getSubtype() {
		return "Stamp";
	}

    @Override
    protected void prepare() {
    	
    }

	public void reset() {
	}

	@Override
	public int getRotation() {
		return rotation;
	}

	@Override
	public String getStampName() {
		return stampName;
	}

	@Override
	public void setRotation(int rotCW) {
		rotation = rotCW;
	}

    public String getLabel() {
		return label;
	}

	@Override
	public String getContents() {
		return contents;
	}

	@Override
	public void setStampName(String name) {
		stampName = name;
		// Before a dictionary exists only the field changes. The label is not resolved again here.
		if (dictionary != null) {
			if (name != null)
				dictionary.set("Name", new PdfName(name));
			else
				dictionary.remove("Name");
		}
	}

	@Override
	public void setContents(String contents) {
		this.contents = contents;
		// A null value removes the Contents entry rather than storing an empty string.
		if (dictionary != null) {
			if (contents != null)
				dictionary.set("Contents", new PdfString(contents));
			else
				dictionary.remove("Contents");
		}
	}

	public float getScale() {
		return scale;
	}

	@Override
	public String getTypeName() {
		return "Rubber Stamp";
	}
}
