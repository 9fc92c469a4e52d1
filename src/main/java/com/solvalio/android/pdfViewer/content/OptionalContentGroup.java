package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.util.PdfLayer;

/**
 * The visibility of content marked with an optional content group (/Type /OCG) or membership
 * dictionary (/Type /OCMD, PDF 32000 8.11.2.2), evaluated against the current layer states, so
 * toggling a layer takes effect on the next drawing.
 */
public class OptionalContentGroup {
	private final PdfDictionary dict;
	private final LayerManager layers;

	public OptionalContentGroup(PdfDictionary oc, LayerManager layers) {
		this.dict = oc;
		this.layers = layers;
	}

	public PdfDictionary getDictionary() {
		return dict;
	}

	/**
	 * True when the marked content is drawn. Errors in the dictionary leave the content visible.
	 */
	public boolean isVisible() {
		try {
			// Any exception, including runtime ones from malformed entries, leaves the content
			// visible.
			return evaluate(dict, 0);
		} catch (Exception e) {
			return true;
		}
	}

	private boolean evaluate(PdfDictionary d, int depth) throws PDFException {
		// Past depth 20 the answer is visible, which bounds recursion through deeply nested or
		// cyclic expressions.
		if (d == null || depth > 20)
			return true;
		PdfValue type = d.getEntry("Type");
		if (type != null && type.isName("OCMD")) {
			PdfValue ve = d.getEntry("VE");
			// /VE takes precedence over /OCGs and /P.
			if (ve instanceof PdfArray)
				return expression((PdfArray) ve, depth + 1);
			PdfValue ocgs = d.getEntry("OCGs");
			PdfValue p = d.getEntry("P");
			String policy = p instanceof PdfName ? ((PdfName) p).getName() : "AnyOn";
			// A single OCG dictionary is treated as a one-element array.
			if (ocgs instanceof PdfDictionary)
				ocgs = wrap(ocgs);
			if (!(ocgs instanceof PdfArray) || ((PdfArray) ocgs).size() == 0)
				return true;
			PdfArray groups = (PdfArray) ocgs;
			int on = 0, n = 0;
			for (int k = 0; k < groups.size(); ++k) {
				PdfValue g = groups.get(k);
				// Entries that are not dictionaries are not counted in n.
				if (!(g instanceof PdfDictionary))
					continue;
				++n;
				if (groupOn((PdfDictionary) g))
					++on;
			}
			if ("AllOn".equals(policy))
				return on == n;
			if ("AnyOff".equals(policy))
				return on < n;
			if ("AllOff".equals(policy))
				return on == 0;
			// AnyOn, which is also used for unknown policies: visible when any counted group is
			// on, or when none was counted.
			return n == 0 || on > 0;
		}
		// Anything not typed OCMD is treated as a single OCG.
		return groupOn(d);
	}

	private static PdfArray wrap(PdfValue o) {
		PdfArray a = new PdfArray();
		a.add(o);
		return a;
	}

	/** A visibility expression: [/And e...], [/Or e...], [/Not e] with OCGs as leaves. */
	private boolean expression(PdfArray ve, int depth) throws PDFException {
		if (ve.size() == 0 || depth > 20)
			return true;
		// Any operator other than Not and And behaves as Or.
		String op = ve.get(0).getText();
		if ("Not".equals(op))
			return ve.size() < 2 || !operand(ve.get(1), depth);
		boolean and = "And".equals(op);
		// And stops at the first false, Or at the first true. An empty And is true and an empty Or
		// is false.
		for (int k = 1; k < ve.size(); ++k) {
			boolean v = operand(ve.get(k), depth);
			if (and && !v)
				return false;
			if (!and && v)
				return true;
		}
		return and;
	}

	private boolean operand(PdfValue o, int depth) throws PDFException {
		if (o instanceof PdfArray)
			return expression((PdfArray) o, depth + 1);
		// A leaf that is neither an array nor a dictionary counts as on.
		return !(o instanceof PdfDictionary) || groupOn((PdfDictionary) o);
	}

	private boolean groupOn(PdfDictionary ocg) throws PDFException {
		if (layers == null)
			return true;
		PdfLayer layer = layers.getLayerFor(ocg);
		// Without a layer manager, or for a group it does not know, content is visible.
		return layer == null || layer.isVisible();
	}
}
