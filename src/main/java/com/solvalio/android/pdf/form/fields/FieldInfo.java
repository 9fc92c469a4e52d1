/*
 * Works out a field's default appearance from its /DA text, searching from the field up through
 * its /Parent chain and falling back to a given default. It parses the text for the font name and
 * size (Tf) and for a gray (g) or RGB (rg) text colour. It then resolves the font from the page
 * resources, or from a built Helvetica dictionary when the name is not found.
 */
package com.solvalio.android.pdf.form.fields;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.PdfFont;

/**
 * A field's default appearance (/DA, inherited from its parents or the form): the font, its size and the text
 * colour.
 */
public class FieldInfo {
	private String appearanceString;
	/**
	 * Used when /DA has no Tf operator.
	 */
	private String fontName = "Helv"; //$NON-NLS-1$
	/**
	 * Stays 0 when /DA has no Tf operator.
	 */
	private float fontSize;
	private String colorString;
	private int textColor = Color.BLACK;
	private PdfFont font;

	/**
	 * Helvetica at size 0, with no page context and no appearance string.
	 */
	public FieldInfo() {
		font = PdfFont.create(helvetica(), 0, null);
	}

	public FieldInfo(PdfDictionary fieldDict, PageResources resources, PageContext context, String defaultDA) throws PDFException {
		String da = defaultDA;
		// The nearest /DA wins: the field's own, then each parent's in turn. defaultDA applies
		// only when none is found.
		for (PdfDictionary dict = fieldDict; dict != null; dict = (PdfDictionary) dict.get("Parent")) { //$NON-NLS-1$
			PdfValue entry = dict.get("DA"); //$NON-NLS-1$
			if (entry != null) {
				da = entry.getText();
				break;
			}
		}
		appearanceString = da;
		if (da != null) {
			parse(da);
		}
		// A font name missing from the resources falls back to the built Helvetica dictionary.
		PdfDictionary fontDict = resources != null ? resources.findFontDict(fontName) : null;
		font = PdfFont.create(fontDict != null ? fontDict : helvetica(), fontSize, context);
	}

	private static PdfDictionary helvetica() {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("BaseFont", new PdfName("Helvetica")); //$NON-NLS-1$ //$NON-NLS-2$
		return dict;
	}

	/**
	 * Each operator reads the tokens before it, and a later operator overrides an earlier one.
	 * "/Helv 12 Tf 0.5 g" gives font Helv, size 12, and gray round(127.5) = 128. An unparsable
	 * number leaves the earlier value in place, though the font name is already set when a Tf size
	 * fails to parse.
	 */
	private void parse(String da) {
		String[] tokens = da.trim().split("\\s+"); //$NON-NLS-1$
		for (int i = 0; i < tokens.length; i++) {
			String op = tokens[i];
			try {
				if (op.equals("Tf") && i >= 2) { //$NON-NLS-1$
					fontName = tokens[i - 2].startsWith("/") ? tokens[i - 2].substring(1) : tokens[i - 2]; //$NON-NLS-1$
					fontSize = Float.parseFloat(tokens[i - 1]);
				} else if (op.equals("g") && i >= 1) { //$NON-NLS-1$
					int v = Math.round(Float.parseFloat(tokens[i - 1]) * 255);
					textColor = Color.rgb(v, v, v);
					colorString = tokens[i - 1] + " g"; //$NON-NLS-1$
				} else if (op.equals("rg") && i >= 3) { //$NON-NLS-1$
					textColor = Color.rgb(Math.round(Float.parseFloat(tokens[i - 3]) * 255), Math.round(Float.parseFloat(tokens[i - 2]) * 255),
							Math.round(Float.parseFloat(tokens[i - 1]) * 255));
					colorString = tokens[i - 3] + " " + tokens[i - 2] + " " + tokens[i - 1] + " rg"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			} catch (NumberFormatException e) {
			}
		}
	}

	public PdfFont getFont() {
		return font;
	}

	public float getFontSize() {
		return fontSize;
	}

	public String getFontName() {
		return fontName;
	}

	public String getAppearanceString() {
		return appearanceString;
	}

	public String getColorString() {
		return colorString;
	}

	public int getTextColor() {
		return textColor;
	}
}
