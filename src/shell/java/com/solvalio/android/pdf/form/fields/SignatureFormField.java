package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdf.signature.SignatureValidator;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.XmlNode;

import java.util.Stack;

/**
 * Build shell, not the real class: src/main/java holds SignatureFormField.java, which pom.xml excludes until the
 * signatures issue brings it and pdf.signature into the build; that issue deletes this shell. Until then a signature
 * field loads with its widget and reads as not signed.
 */
public class SignatureFormField extends BaseFormField implements SignatureField {

	public SignatureFormField(AcroFormImpl form, BaseFormField parent, PdfDictionary dict, PageResources resources, PageContext pageContext, int objNum, int gen,
			Destinations dests, boolean runCalcFromDoc, Stack<BaseFormField> list) throws PDFException {
		super(form, parent, dict, resources, pageContext, objNum, gen, dests, runCalcFromDoc, list);
	}

	public boolean hasBeenSigned() {
		return false;
	}

	public SignatureValidator getValidator() {
		return null;
	}

	@Override
	public String getFieldType() {
		return "Sig"; //$NON-NLS-1$
	}

	@Override
	public String getFieldTypeDesc() {
		return "Signature"; //$NON-NLS-1$
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	protected boolean isValueEmpty() {
		return true;
	}

	@Override
	public void recalculate() {
	}

	@Override
	protected void loadFromDict(BaseFormField parent, PdfDictionary dict) {
	}

	@Override
	protected void applyDefaultValue() {
	}

	@Override
	protected void applyValue(Object value) {
	}

	@Override
	protected void loadAppearance(XmlNode node) {
	}

	@Override
	protected void loadFromNodes(XmlNode node, XmlNode config) {
	}

	@Override
	protected void loadFromConfig(XmlNode config) {
	}

	@Override
	protected void applyFlag(XmlNode parent, boolean value) {
	}

	@Override
	protected void writeTo(PdfWriter writer) {
	}

	@Override
	protected void appendValue(StringBuffer buf, boolean xml) {
	}

	@Override
	protected void saveConfig(XmlNode node) {
	}
}
