/*
 * A list-box choice field whose value can hold several selections. Array input goes to the
 * inherited applyValues and single values go to the single-value path. Configuration "value" nodes
 * rebuild the selection, and writeTo emits one /V entry for it.
 */
package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.xml.XmlNode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.ListField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.io.IOException;
import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;

import org.mozilla.javascript.NativeArray;

public class ListFormField extends ChoiceFormField implements ListField {

	public static final String LIST_TYPE = "List"; //$NON-NLS-1$

	public ListFormField(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary fieldDict, PageResources pageResources,
			PageContext pageContext, int objNum, int gen, Destinations destinations, boolean topLevelField, Stack<BaseFormField> fieldStack) throws PDFException {
		super(acroForm, parent, fieldDict, pageResources, pageContext, objNum, gen, destinations, topLevelField, fieldStack);
	}


	/**
	 * Returns false in every case; whether anything is selected is answered by isValueEmpty.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		// Java and JavaScript arrays both become a Vector of their elements for the multi-select
		// path. Anything else, including null, goes through toStringOrNull as one selection.
		if (value instanceof Object[]) {
			applyValues(new Vector(Arrays.asList((Object[]) value)), false, false, null);
		} else if (value instanceof NativeArray) {
			applyValues(new Vector(Arrays.asList(((NativeArray) value).toArray())), false, false, null);
		} else {
			applyValue(PdfUtil.toStringOrNull(value), false, false, null);
		}
	}

	@Override
	protected boolean isValueEmpty() {
		Vector values = getValues();
		return values == null || values.size() == 0;
	}

	@Override
	public String getFieldTypeDesc() {
		return LIST_TYPE;
	}

	@Override
	protected void loadFromConfig(XmlNode configNode) throws PDFException {
		// Each non-null "value" child adds its text in order; with no children the selection is
		// replaced by an empty Vector, clearing it.
		Vector valuesNodes = configNode.getChildren("value");//$NON-NLS-1$

		Vector<String> newValues = new Vector<String>();
		if (valuesNodes != null) {
			for (int i = 0; i < valuesNodes.size(); i++) {

				XmlNode vNode = (XmlNode) valuesNodes.get(i);
				if (vNode != null) {
					String v = PdfUtil.toStringOrNull(vNode.getText());
					newValues.add(v);
				}
			}
		}

		setValues(newValues);
	}

	@Override
	protected void writeTo(PdfWriter writer) throws IOException {
		Vector sel = getValues();

		// A null or empty selection writes no /V. One selection uses the parent's form, and two or
		// more follow the /V key through ListValueWriter.
		if (sel != null && sel.size() > 0) {
			if (sel.size() == 1) {
				super.writeTo(writer);
			} else {
				writer.writeText("/V\n"); //$NON-NLS-1$
				ListValueWriter.write(sel, writer);
			}
		}
	}

}
