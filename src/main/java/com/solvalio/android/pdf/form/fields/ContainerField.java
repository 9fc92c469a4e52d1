/*
 * Field that holds only child fields and has no value of its own: config loading, data writing,
 * PDF output, export and config saving are each forwarded to the kids list, while the value,
 * default and dictionary hooks do nothing. Config arrives as field nodes matched to kids by name.
 * Data is written either into a new node named after this field or flattened into the caller's
 * node. Export joins kid values with '&'. A container never reports itself empty and has no field
 * type of its own.
 */
package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.XmlNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

public class ContainerField extends BaseFormField {
	public static final String CONTAINER_TYPE = "Container"; //$NON-NLS-1$

	protected ContainerField(AcroFormImpl form, BaseFormField parent, PdfDictionary fieldDict, PageResources rsrcs, 
			PageContext renderContext, int objNum, int gen, Destinations destinations, boolean topLevelField, Stack<BaseFormField> fieldStack) throws PDFException {
		super(form, parent, fieldDict, rsrcs, renderContext, objNum, gen, destinations, topLevelField, fieldStack);
	}

	@Override
	public void recalculate() throws PDFException {
		// Nothing needed
	}

	@Override
	protected void loadFromConfig(XmlNode formNode) throws PDFException {
		// Hand each field node to the kid with the same name
		Vector fieldNodes = formNode.getChildren("field"); //$NON-NLS-1$
		
		// Nodes without a name attribute, or whose name matches no kid, are skipped without error,
		// so config for fields not present here loads quietly.
		if (fieldNodes != null && fieldNodes.size() > 0) {
			for (int i = 0; i < fieldNodes.size(); ++i) {
				XmlNode childNode = (XmlNode) fieldNodes.get(i);
				
				if (childNode == null) {
					continue;
				}
				
				String name = PdfUtil.toStringOrNull(childNode.getAttribute("name")); //$NON-NLS-1$
				
				if (name != null) {
					BaseFormField child = findKid(name);
					
					if (child != null) {
						child.loadConfig(childNode);
					}
				}
			}
		}
	}

	@Override
	protected void loadFromNodes(XmlNode valueNode, XmlNode configNode) throws PDFException {
	}

	@Override
	protected void writeDataNode(XmlNode parentNode, boolean writeNew) {
		XmlNode containerNode = parentNode;
		
		if (writeNew) {
			containerNode = new XmlNode(this.getSafeName());
			parentNode.addChild(containerNode);
		}

		if (kids != null){
			for (int i = 0; i < kids.size(); ++i) {
				((BaseFormField) kids.get(i)).writeDataNode(containerNode, writeNew);
			}
		}
	}

	@Override
	protected void writeTo(PdfWriter out) throws PDFException, IOException {
		if (kids != null){
			out.write("/Kids [\n"); //$NON-NLS-1$
			for (int i = 0; i < kids.size(); i++) {
				BaseFormField kid = (BaseFormField) kids.get(i);
				out.write("<<\n"); //$NON-NLS-1$
				kid.writeFieldHeader(out);
				out.write(">>\n"); //$NON-NLS-1$
			}
			out.write("]\n"); //$NON-NLS-1$
		}
	}

	@Override
	protected void loadFromDict(BaseFormField parentField, PdfDictionary fieldDict) {
		// Nothing needed
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		// Nothing needed
	}

	@Override
	protected void appendValue(StringBuffer values, boolean exportEmpty) throws UnsupportedEncodingException {
		if (kids == null || kids.size() <= 0){
			return;
		}

		// The separator goes before every exported kid except the first. For kids A, B and C where
		// B is not exported, the result is A's output, then '&', then C's output.
		boolean insertAnd = false;

		for (int i = 0; i < kids.size(); i++) {
			BaseFormField kid = (BaseFormField) kids.get(i);
			
			if (!kid.shouldExport(exportEmpty)) {
				continue;
			}
			
			if (insertAnd) {
				values.append('&');
			}
			
			kid.appendValue(values, exportEmpty);
			insertAnd = true;
		}
	}

	@Override
	protected void saveConfig(XmlNode formNode) {
		if (kids != null){
			for (int i = 0; i < kids.size(); ++i) {
				((BaseFormField) kids.get(i)).writeNode(formNode);
			}
		}
	}

	@Override
	protected void updateDataNode(XmlNode dataNode) {
		// Nothing needed
	}

	@Override
	public String getFieldTypeDesc() {
		return "Container";
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	protected void applyDefaultValue() throws PDFException {
		// Nothing needed
	}

	@Override
	public String getFieldType() {
		return null;
	}

	@Override
	protected boolean isValueEmpty() {
		return false;
	}
}
