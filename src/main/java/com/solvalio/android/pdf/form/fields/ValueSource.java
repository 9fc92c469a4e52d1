package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.xml.XmlNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The XFA form behind an AcroForm (/XFA): its template, bound to its data (the datasets packet), which holds the
 * field values; commit writes the data back into the datasets stream.
 */
public class ValueSource {
	private final PdfStream datasetsStream;
	private XmlNode datasets;
	private TemplateNode root;

	/**
	 * Binding happens at once; it does nothing when there is no template or no data.
	 */
	private ValueSource(PdfStream datasetsStream, XmlNode template, XmlNode datasets) {
		this.datasetsStream = datasetsStream;
		this.datasets = datasets;
		if (template != null) {
			root = new TemplateNode(null, template, true);
		}
		bind();
	}

	/**
	 * The XFA form of an AcroForm dictionary, or null when it has none.
	 */
	public static ValueSource create(PdfDictionary acroForm) {
		try {
			PdfValue xfa = acroForm.get("XFA"); //$NON-NLS-1$
			if (!(xfa instanceof PdfArray)) {
				return null;
			}
			PdfArray packets = (PdfArray) xfa;
			XmlNode template = null;
			XmlNode datasets = null;
			PdfStream datasetsStream = null;
			// The /XFA array alternates packet name and stream. A trailing name with no stream is
			// ignored, and an entry that is not a stream is skipped. A later packet of the same
			// name replaces an earlier one.
			for (int i = 0; i + 1 < packets.size(); i += 2) {
				String name = packets.get(i).getText();
				PdfValue stream = packets.get(i + 1);
				if (!(stream instanceof PdfStream)) {
					continue;
				}
				if ("template".equals(name)) { //$NON-NLS-1$
					template = read((PdfStream) stream);
				} else if ("datasets".equals(name)) { //$NON-NLS-1$
					datasetsStream = (PdfStream) stream;
					datasets = read(datasetsStream);
				}
			}
			// Without datasets there is nowhere to hold values, so this gives null even when a
			// template exists. Without a template, findNodes gives null.
			return datasets != null ? new ValueSource(datasetsStream, template, datasets) : null;
		} catch (Exception e) {
			AppLog.log(e);
			return null;
		}
	}

	private static XmlNode read(PdfStream stream) throws Exception {
		XmlNode node = new XmlNode();
		node.read(new ByteArrayInputStream(stream.getDecodedBytes()));
		return node;
	}

	private XmlNode getData() {
		XmlNode data = datasets.getChild("xfa:data"); //$NON-NLS-1$
		// The data root is the first child of xfa:data. When xfa:data has no children, xfa:data
		// itself is used; when it is missing, the result is null.
		return data != null && data.getChildCount() > 0 ? data.getChildAt(0) : data;
	}

	private void bind() {
		if (root != null && getData() != null) {
			root.setData(getData());
			root.bindData(getData());
		}
	}

	/**
	 * The template and data nodes of a field, by its name in the template.
	 */
	public TemplateNode findNodes(BaseFormField field) {
		// Takes the first instance (index 0) by the field's name; null when there is no template
		// or no name.
		return root != null && field.getFieldName() != null ? root.getInstance(field.getFieldName(), 0, false) : null;
	}

	/**
	 * The data node of this name, under the data's root, with no template.
	 */
	public TemplateNode findNodesByName(String name) {
		XmlNode data = getData();
		XmlNode node = data != null ? data.getChild(name) : null;
		if (node == null) {
			return null;
		}
		// Only direct children of the data root are found. The result carries the data under a
		// bare template node holding just the name.
		TemplateNode nodes = new TemplateNode(null, new XmlNode(name), false);
		nodes.setData(node);
		return nodes;
	}

	/**
	 * The datasets packet, whose child xfa:data holds the values.
	 */
	public XmlNode getNode() {
		return datasets;
	}

	/**
	 * New datasets are bound to the template again, and commit writes these.
	 */
	public void loadDatasets(XmlNode datasets) {
		this.datasets = datasets;
		bind();
	}

	/**
	 * Serialises the whole datasets packet, not just xfa:data, and replaces the stream's bytes. An
	 * IOException becomes a PDFException with its message.
	 */
	public void commit() throws PDFException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			datasets.write(out);
		} catch (IOException e) {
			throw new PDFException(e.getMessage());
		}
		datasetsStream.setData(out.toByteArray());
	}
}
