/*
 * Combo box form field that accepts its value either as a list of entries or as a single value and
 * hands both to the inherited choice-setting logic. The field counts as empty when its current
 * value is blank.
 */
package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.ComboField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;

import org.mozilla.javascript.NativeArray;

public class ComboBoxField extends ChoiceFormField implements ComboField {
	public static final String COMBO_BOX_TYPE = "ComboBox"; //$NON-NLS-1$
	
	public ComboBoxField(AcroFormImpl form, BaseFormField parent, PdfDictionary fieldDict, PageResources rsrcs, 
			PageContext renderContext, int objNum, int gen, Destinations destinations, boolean topLevelField, Stack<BaseFormField> fieldStack) throws PDFException {
		super(form, parent, fieldDict, rsrcs, renderContext, objNum, gen, destinations, topLevelField, fieldStack);
	}
	
	@Override
	protected void applyValue(Object value) throws PDFException {
		if (value instanceof Object[]) {
			setChoices(new Vector(Arrays.asList((Object[]) value)), false, true, null);
		} else if (value instanceof NativeArray) {
			setChoices(new Vector(Arrays.asList(((NativeArray)value).toArray())), false, true, null);			
		} else {
			setChoices(PdfUtil.toStringOrNull(value), false, true, null);			
		}
	}

	@Override
	public String getFieldTypeDesc() {
		return "ComboBox";
	}

	@Override
	public boolean isEmpty() {
		return isValueEmpty();
	}
	
	@Override
	public boolean isValueEmpty() {
		return PdfUtil.isBlank(getValue());
	}
}
