/*
 * Push-button form widget whose appearance is an image file. setImagePath stores the path and
 * calls updateAppearance, which runs the superclass update and then notifies listeners.
 * renderAppearance turns the path into a form stream: a BBox sized to the widget rectangle, a
 * Matrix when the widget is rotated, and the image scaled to keep its aspect ratio. That stream
 * becomes the normal appearance under AP and is wrapped in an appearance holder. draw uses the
 * holder's custom renderer when it has one, and otherwise paints highlight boxes.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.util.MathUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.WidgetPushButton;
import com.solvalio.android.pdf.annotations.actions.AppearanceHolder;
import com.solvalio.android.pdf.form.fields.BaseFormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.RotationTransform;
import com.solvalio.android.pdfProcess.content.ContentPainter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfViewer.content.CustomRenderer;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.viewer.render.ViewerUtils;

public class ImagePushButton extends WidgetAnnotation implements
		WidgetPushButton{

	/**
	 * Image file to embed. A null value makes renderAppearance drop the appearance, while
	 * hasImageFile and isImageMissing also treat a blank value as no image.
	 */
	private String imagePath;

	public ImagePushButton(float pageHeight, BaseFormField field)
	{
		super(pageHeight, field);
	}
	
	/**
	 * Writes BBox and, when rotated, Matrix into the stream, then draws the image as large as fits
	 * in bounds without distorting it.
	 */
	private void writeImageStream(PageContentWriter pageContentWriter, ContentPainter contentPainter) throws PDFException
	{
		RotationTransform transform = PdfUtil.buildRectTransform(getRotation(), getRectangle());

		PdfArray bbox = new PdfArray();
		bbox.add(new PdfNumber(0.0));//x
		bbox.add(new PdfNumber(0.0));//y
		// abs keeps the box extents non-negative whatever sign the rotation transform gives its
		// size.
		bbox.add(new PdfNumber(Math.abs(transform.size.x)));  //taken from the rotation transform
		bbox.add(new PdfNumber(Math.abs(transform.size.y))); //taken from the rotation transform
		
		pageContentWriter.setEntry("BBox", bbox); //$NON-NLS-1$

		//if there is a rotation, add the matrix for that rotation
		if (getRotation() != 0)
		{
			PdfArray matrix = new PdfArray();
			MathUtil.writeMatrix(matrix, transform.matrix);
			pageContentWriter.setEntry("Matrix", matrix); //$NON-NLS-1$
		}

		int width, height;
		
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeFile only reads the image dimensions into options
			// and allocates no pixels.
			options.inJustDecodeBounds =  true;
			BitmapFactory.decodeFile(imagePath, options);
			float fPicRatio = (float) options.outWidth / options.outHeight;
	
			// Wide images fit the width first. With bounds 200x100 and a 400x100 image (ratio 4),
			// that gives 200x50. If the height then overflows, the height is fitted instead.
			if(fPicRatio > 1)
			{
				width = (int)bounds.width();
				height = (int)(bounds.width() / fPicRatio);
				if(height > bounds.height())
				{
					height = (int)bounds.height();
					width = (int)(fPicRatio * bounds.height());
				}			
			}
			else
			{
				// Tall or square images fit the height first. With bounds 200x100 and a 100x200
				// image (ratio 0.5), that gives 50x100. If the width then overflows, the width is
				// fitted instead.
				width = (int)(bounds.height() * fPicRatio);
				height = (int)bounds.height();
				if(width > bounds.width())
				{
					width = (int) bounds.width();
					height = (int)(bounds.width() / fPicRatio);
				}
			}
	
			contentPainter.drawImage(imagePath, null, pageContentWriter, width, height);
		}catch(Exception ex){
			// Any failure is logged and swallowed, so the stream keeps its BBox and Matrix but has
			// no image drawn.
			Log.e("Exception setting image", Log.getStackTraceString(ex)); //$NON-NLS-1$
		}
	
	}	
	
	/**
	 * Reads the IF dictionary inside MK. Returns 0 when SW is /N, whatever S is. Otherwise returns
	 * 1 when S is /A, and 2 in every other case, including missing dictionaries or a PDFException.
	 */
	private int getScaleMode()
	{
		try {
			PdfDictionary pwidgetdict = (PdfDictionary)getDictionary().get("MK"); //$NON-NLS-1$
			if (pwidgetdict != null){
				PdfDictionary ifdict = (PdfDictionary)pwidgetdict.get("IF"); //$NON-NLS-1$
				if (ifdict != null)
				{
					int noScale = 2;
					PdfName scaleWhen = (PdfName)ifdict.get("SW"); //$NON-NLS-1$
					if (scaleWhen != null && scaleWhen.getName().equals("N")){ //$NON-NLS-1$
						noScale = 0;
					}
					if (noScale != 0)
					{
						PdfName scaleWhenNeeded = (PdfName)ifdict.get("S"); //$NON-NLS-1$
						if (scaleWhenNeeded != null)
							if (scaleWhenNeeded.getName().equals("A"))//"A" is the key for "Anamorphic scaling" //$NON-NLS-1$
								return 1;
						return noScale;
					}
					else
						return noScale;
				}
			}	
		} catch (PDFException e) {
		}
		return  2;
	}

	@Override
	public void updateAppearance() throws PDFException {
		
		// The superclass update runs first so listeners notified afterwards see the new
		// appearance.
		super.updateAppearance();
		notifyAppearanceChanged();

	}
	
	@Override
	public void draw(Canvas canvas, boolean printing) {
		
		// A custom renderer in the holder takes priority and draws into the widget rectangle. Its
		// exceptions are logged, not thrown.
		if(appearanceHolder != null && (appearanceHolder.getRenderer() instanceof CustomRenderer))
		{
			try {
				((CustomRenderer)appearanceHolder.getRenderer()).render(canvas, getRectangle());
			} catch (PDFException e) {
				ViewerUtils.logThrowable(e);
			}
		}
		else if (PDFRenderHints.isHighlightFields() && hasImageFile())
		{	
			// Highlight and selection boxes cover the widget from 0,0 to its own width and height.
			canvas.drawRect(0, 0, bounds.width(), bounds.height(), highlightPaint);	
			if (isSelected()){
				canvas.drawRect(0, 0, bounds.width(), bounds.height(), borderPaint);
			}
		}
	}

	
	@Override
	public void setAppearanceHolder(AppearanceHolder ah)
	{
		this.appearanceHolder = ah;
	}
	
	@Override
	protected void renderAppearance(PageContentWriter pageContentWriter, ContentPainter contentPainter) throws PDFException {
		if(imagePath != null)
		{
			// The passed-in painter is replaced by one over the field's document, with a rectangle
			// at the origin the size of the widget.
			contentPainter=new ContentPainter(((BaseFormField)getField()).getAcroForm().getDocument(), null, new RectF(0,0, getRectangle().width(), getRectangle().height()));
			PageContentWriter imagePCW = new PageContentWriter(new android.graphics.Matrix(), null);
			writeImageStream(imagePCW, contentPainter);
			PdfDictionary apDict = new PdfDictionary();
			// A fresh AP dictionary replaces any existing one and holds only the normal (N)
			// appearance.
			getDictionary().put("AP", apDict); //$NON-NLS-1$
			apDict.putStream("N", imagePCW); //$NON-NLS-1$
			// The holder is rebuilt from the new AP so that draw uses the image just written.
			appearanceHolder = AppearanceBuilder.buildAppearance(apDict, new PageContext(), null, getRectangle());			
		}
		else
		{	
			// Without a path, both the AP entry and the holder are cleared, which makes
			// isImageMissing true.
			getDictionary().remove("AP"); //$NON-NLS-1$
			appearanceHolder = null;
		}
	}
	
	@Override
	protected boolean hasImageFile()
	{
		// A blank path defers to the superclass, so an image known there still counts.
		if (ViewerUtils.isBlank(imagePath))
			return super.hasImageFile();
		else
			return true;
	}
	
	public void setImagePath(String imagePath) throws PDFException
	{
		this.imagePath = imagePath;
		updateAppearance();
	}
	
	public boolean isImageMissing()
	{
		// True only when there is no path and also no appearance holder. An appearance loaded or
		// built earlier therefore keeps this false.
		return ViewerUtils.isBlank(imagePath) && appearanceHolder == null;
	}

}
