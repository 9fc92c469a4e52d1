package com.solvalio.android.pdf.form.fields;

import android.util.Log;

import com.solvalio.android.xml.XmlException;
import com.solvalio.android.xml.XmlNode;
import com.solvalio.android.logging.AppLog;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.FormWidget;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfValue;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.path.PdfObjectParser;
import com.solvalio.android.pdf.path.XRefReader;
import com.solvalio.android.pdf.util.ContentStreamBase;
import com.solvalio.android.pdf.util.PdfFileUtil;
import com.solvalio.android.pdf.util.PdfUtil;
import com.solvalio.android.pdf.util.PdfWriter;
import com.solvalio.android.pdf.signature.SignatureValidator;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.content.PageContext;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Implementation of the AcroForm interface
 */
public class AcroFormImpl implements AcroForm {
	/**
	 * Document owning the acroform
	 */
	private PDFDocument document;

	private static final String FIELDS_KEY = "Fields";

	public static final String FIELDS_TAG = "fields";

	public static final String FIELD_TAG = "field";

	public static final String NAME_TAG = "name";

	public static final String VALUE_TAG = "value";

	/**
	 * Dictionary containing all the acroform related metadata.
	 */
	private PdfDictionary acroFormDict;

	/**
	 * Vector of top level form fields in this acroform
	 */
	private Vector fields;

	/**
	 * Fields Quadding( Alignment)
	 */
	private int quadding = 2;

	/**
	 * Quick Lookup table of fields by full name.
	 */
	private Hashtable fieldsByName;

	/**
	 * Calculation order array.
	 */
	private Vector calculationOrder;

	private ValueSource xfaForm;

	/**
	 * Default Appearance For new widget annotations
	 */
	private String defaultAppearance;

	/**
	 * Indicates whether appearances should be regenerated automatically.
	 */
	private boolean needAppearances = false;

	/**
	 * SigFlags
	 */
	public int sigFlags = 0;

	/**
	 * Bit values; callers combine them with OR, as addField does.
	 */
	public static final int FLAG_SIGNATURES_EXIST = 1, FLAG_APPEND_ONLY = 2;

	/**
	 * New empty AcroForm
	 */
	public AcroFormImpl(PDFDocument document) {
		acroFormDict = new PdfDictionary();
		acroFormDict.put(FIELDS_KEY, new PdfArray());
		fields = new Vector();
		fieldsByName = new Hashtable();
		this.document = document;
	}

	/**
	 * New AcroForm (initial load of existing document)
	 */
	public AcroFormImpl(PDFDocument document, XRefReader reader,
			PdfDictionary acroForm, PageContext context, Destinations destinations) throws PDFException {

		xfaForm = ValueSource.create(acroForm);

		this.acroFormDict = acroForm;
		fields = new Vector();
		fieldsByName = new Hashtable();
		this.document = document;

		PdfString da = (PdfString) acroForm.get("DA");
		if (da != null) {
			defaultAppearance = da.getText();
		}

		// PDF Q 0, 1 and 2 (left, centred, right) map to the internal values 2, 0 and 4. Any other
		// Q value leaves the quadding unchanged, so it keeps its default of 2, the same result as
		// Q 0.
		if (acroForm.get("Q") != null) {
			int qValue = PdfUtil.toInt(acroForm.get("Q"));
			if (qValue == 0) {
				this.setQuadding(2);
			} else if (qValue == 1) {
				this.setQuadding(0);
			} else if (qValue == 2) {
				this.setQuadding(4);
			}
		}
		sigFlags = PdfUtil.toIntOrDefault(acroForm.get("SigFlags"), 0);
		needAppearances = PdfUtil.parseBooleanOr(acroForm.get("NeedAppearances"), false);

		PdfArray fieldList = (PdfArray) acroForm.get(FIELDS_KEY);

		PageResources drResources = createDrResources(acroForm);

		if (fieldList != null && fieldList.size() > 0) {
			// Only the top-level Fields entries are tracked here. A reference listed twice is
			// loaded once, and entries that are not indirect references are ignored.
			HashSet/* <PdfReference> */nodes = new HashSet();
			for (int i = 0; i < fieldList.size(); i++) {
				PdfValue item = fieldList.getRaw(i);
				if (!(item instanceof PdfReference))
					continue;
				if (nodes.contains(item)) {
					// Circular reference. This annotation is already
					// part of the form.
					continue;
				}
				nodes.add(item);
				BaseFormField ff = createFieldFromAnnot(drResources, (PdfReference) item, context, destinations);

				// A field that fails to load does not stop the form from loading. The message
				// counts entries from 1.
				if (ff == null && AppLog.isEnabled()) {
					System.out.println("Couldn't Add Acroform Field " + (i + 1));
				}
			}
		}

		// Calculation order is resolved by full name, so this must run after the field loop has
		// filled fieldsByName. CO entries whose name matches no loaded field are dropped. If CO is
		// missing or empty, calculationOrder stays null rather than becoming an empty vector.
		PdfArray calculationArray = (PdfArray) acroFormDict.get("CO");
		if (calculationArray != null && calculationArray.size() > 0) {
			calculationOrder = new Vector();
			for (int i = 0; i < calculationArray.size(); i++) {
				PdfDictionary fielddict = (PdfDictionary) calculationArray
						.getItem(i);
				String fname = BaseFormField.buildFullName(fielddict);
				if (fieldsByName.get(fname) != null) {
					calculationOrder.add(fieldsByName.get(fname));
				}

			}
		}

	}

	private PageResources createDrResources(PdfDictionary acroForm)
			throws PDFException {
		if (acroForm == null) {
			return null;
		}
		Object drDict = acroForm.get("DR");
		if (drDict == null || !(drDict instanceof PdfDictionary)) {
			return null;
		}
		return new PageResources(null, (PdfDictionary) drDict);
	}

	/**
	 * Renames only when the name is already taken. It prefixes "n" and a counter until the result
	 * is unused, e.g. "Total" becomes "n1Total", or "n2Total" if "n1Total" also exists.
	 */
	private void renameConflictingName(PdfDictionary dict, String key,
			HashSet nodes) throws PDFException {
		if (nodes == null) {
			return;
		}

		PdfValue nameObj = dict.get(key);
		if (nameObj == null) {
			return;
		}

		String name = nameObj.asString();
		if (name == null) {
			return;
		}

		if (!nodes.contains(name)) {
			return;
		}
		int i = 1;
		String newName = "";
		do {
			newName = "n" + i + name;
			i++;
		} while ((nodes.contains(newName)));

		dict.put(key, new PdfString(newName));
	}

	/**
	 * T is checked against the partial field names and TM against the mapping names. The check
	 * repeats down through Kids, and every kid is expected to be a dictionary.
	 */
	private void renameConflictingNames(PdfDictionary dict, HashSet nodes,
			HashSet mapNodes) throws PDFException {
		renameConflictingName(dict, "T", nodes);
		renameConflictingName(dict, "TM", mapNodes);

		PdfValue kidsObject = dict.get("Kids");
		if (!(kidsObject instanceof PdfArray)) {
			return;
		}

		PdfArray kids = (PdfArray) kidsObject;
		for (int j = 0; j < kids.size(); j++) {
			PdfDictionary kid = (PdfDictionary) kids.getItem(j);
			renameConflictingNames(kid, nodes, mapNodes);
		}
	}

	/**
	 * Names are gathered from the fields already in this form first, so that only the imported
	 * dictionaries get renamed.
	 */
	private void renameAllFields(PdfArray parenFieldsArray) throws PDFException {
		HashSet nodes = new HashSet();
		HashSet mapNodes = new HashSet();
		for (int i = 0; i < fields.size(); i++) {
			collectFieldNames((BaseFormField) fields.get(i), nodes, mapNodes);
		}

		for (int i = 0; i < parenFieldsArray.size(); i++) {
			PdfDictionary fielddict = (PdfDictionary) parenFieldsArray
					.getItem(i);
			renameConflictingNames(fielddict, nodes, mapNodes);
		}
	}

	/**
	 * Rebuilds a field hierarchy under fresh references. The old Kids array is detached before the
	 * dictionary is registered. A new Kids array is then filled as each kid is registered in turn,
	 * so every kid's Parent points to the reference just returned for this dictionary. Parent is
	 * only rewritten where one was already present, so a top-level field gains no Parent entry.
	 */
	private void relinkKids(PdfReference parentRef, PdfArray parenFieldsArray,
			PdfDictionary fieldDict) throws PDFException {

		if (fieldDict.getRaw("Parent") != null) {
			fieldDict.put("Parent", parentRef);
		}

		PdfArray kids = (PdfArray) fieldDict.get("Kids");
		fieldDict.remove("Kids");

		PdfReference newDictRef = parenFieldsArray.addReference(fieldDict);
		if (kids != null) {
			PdfArray newKids = new PdfArray();
			fieldDict.put("Kids", newKids);
			for (int i = 0; i < kids.size(); i++) {
				PdfDictionary kid = (PdfDictionary) kids.getItem(i);
				relinkKids(newDictRef, newKids, kid);
			}
		}
	}

	/**
	 * Adds only leaf fields, depth first. Container fields themselves are never added, and a
	 * container with no kids contributes nothing.
	 */
	private void collectTerminalFields(ContainerField field, Vector fields) {
		Vector kids = field.getKids();
		if (kids == null) {
			return;
		}
		for (int i = 0; i < kids.size(); i++) {
			BaseFormField kid = (BaseFormField) kids.get(i);
			if (kid instanceof ContainerField) {
				collectTerminalFields((ContainerField) kid, fields);
			} else {
				fields.add(kid);
			}
		}
	}

	/**
	 * Collects partial names (T) and mapping names (TM) of a field and all its descendants, not
	 * full dotted names.
	 */
	private void collectFieldNames(BaseFormField field, HashSet nodes,
			HashSet mapNodes) {

		String name = field.getFieldName();
		if (name != null) {
			nodes.add(name);
		}

		String mapName = field.getMapFieldName();
		if (mapName != null) {
			mapNodes.add(mapName);
		}

		if (!field.hasKids()) {
			return;
		}

		Vector kids = field.getKids();

		for (int i = 0; i < kids.size(); i++) {
			collectFieldNames((BaseFormField) kids.get(i), nodes, mapNodes);
		}
	}

	/**
	 * Create a field from a reference pointing to either a field or an
	 * annotation.
	 */
	public BaseFormField createField(PdfReference ref, PageContext context, Destinations destinations) throws PDFException {

		BaseFormField ff = createFieldFromAnnot(
				createDrResources(acroFormDict), ref, context, destinations);

		if (ff == null && AppLog.isEnabled()) {
			System.out.println("Couldn't Add Acroform Field.");
		}

		return ff;
	}

	public BaseFormField createFieldFromAnnot(PageResources resources,
			PdfReference ref, PageContext context, Destinations destinations)
			throws PDFException {

		PdfDictionary fieldDict = (PdfDictionary) ref.getObject();
		if (fieldDict == null) {
			return null;
		}

		BaseFormField ff = null;

		// Any failure while building the field is logged and swallowed. The caller then sees null
		// and nothing is registered.
		try {
			ff = BaseFormField.createField(this, null, fieldDict, resources, context, ref
							.getObjectNumber(), ref.getGeneration(), destinations);
		} catch (Exception e) {
			Log.e("error creating field", Log.getStackTraceString(e));
		}

		// Every name in the field's table is added for lookup. A name that is already present is
		// overwritten by this field.
		if (ff != null) {
			fields.add(ff);
			fieldsByName.putAll(ff.getFieldTable());
		}

		return ff;
	}

	/**
	 * Return the widgets in the order specified by the page's annotation tab
	 * property. If the tab property is unspecified, return the widgets in
	 * document order. For XFA forms the widgets follow the field order.
	 */
	public Vector getWidgetsByTabOrder(Vector widgets, String tabOrder) {
		// For XFA forms the order comes from the flattened field tree. Only widgets present in the
		// given vector are returned, and widgets belonging to no field are dropped.
		if (this.xfaForm != null) {

			Vector sorted = new Vector();
			for (int i = 0; i < fields.size(); i++) {
				BaseFormField field = (BaseFormField) fields.get(i);
				sorted.add(field);
				field.collectTabOrder(sorted);
			}

			Vector ordered = new Vector();
			HashSet widgetSet = new HashSet(widgets);
			for (int i = 0; i < sorted.size(); i++) {
				BaseFormField field = (BaseFormField) sorted.get(i);

				if (field.hasWidgets()) {
					for (int j = 0; j < field.getWidgets().size(); j++) {
						FormWidget widget = (FormWidget) field.getWidgets().get(j);
						if (widgetSet.contains(widget)) {
							ordered.add(widget);
						}
					}
				}
			}

			return ordered;
		}

		// Sorts a copy, so the caller's vector keeps its order.
		Vector sortedWidgets = new Vector();
		sortedWidgets.addAll(widgets);

		if (TabOrderComparator.needsSort(tabOrder)) {
			Collections.sort(sortedWidgets, new TabOrderComparator(tabOrder));
		}

		return sortedWidgets;
	}

	/**
	 * Walk every field and its kids in the document
	 */
	public void refreshAllFields() {
		for (int i = 0; i < fields.size(); i++) {
			BaseFormField field = (BaseFormField) fields.get(i);
			refreshField(field);
		}
	}

	public void setSigFlags(int sigFlags) {
		this.sigFlags = sigFlags;
		if (acroFormDict != null) {
			// A value of zero or less removes SigFlags instead of writing 0.
			if (sigFlags > 0) {
				acroFormDict.put("SigFlags", new PdfInteger(sigFlags));
			} else {
				acroFormDict.remove("SigFlags");
			}
		}
	}

	public void setDrResources(PdfValue dr) throws PDFException {

		if (acroFormDict != null) {
			if (dr != null) {
				acroFormDict.set("DR", dr);
			} else {
				acroFormDict.remove("DR");
			}
		}
	}

	public void updateSignatures(ContentStreamBase stream) throws IOException {
		Vector fields = getFieldList();
		Vector signatures = new Vector();
		// Only signed signature fields whose verification raised no exception take part in the
		// byte digest.
		for (int i = 0; i < fields.size(); i++) {
			if (!(fields.get(i) instanceof SignatureFormField)) {
				continue;
			}
			SignatureFormField sig = (SignatureFormField) fields.get(i);
			if (sig.hasBeenSigned()) {
				SignatureValidator sv = sig.getValidator();
				sv.verify();

				if (sv.getResult().getException() == null)
					signatures.add(sv);
			}
		}

		// With nothing to update, the stream is not read at all.
		if (signatures.size() == 0)
			return;

		byte[] b = new byte[1024];
		int offset = 0, length = stream.read(b);

		// The stream is read in 1024-byte chunks until read returns a negative length. finish is
		// called only after the whole stream has been consumed.
		while (length >= 0) {

			for (int i = 0; i < signatures.size(); i++) {
				((SignatureValidator) signatures.get(i)).update(b, offset, length);
			}

			offset += length;
			length = stream.read(b);
		}

		for (int i = 0; i < signatures.size(); i++) {
			((SignatureValidator) signatures.get(i)).finish();
		}
	}

	/**
	 * Walk a particular field and its kids
	 */
	public void refreshField(BaseFormField field) {
		for (int i = 0; i < field.getKids().size(); i++) {
			refreshField((BaseFormField) field.getKids().get(i));
		}
	}

	/**
	 * Import the fields of the specified acroform into this acroform.
	 */
	public void mergeFields(AcroFormImpl imported, XRefReader reader,
			PageContext context, Destinations destinations, Hashtable map) throws PDFException {

		PdfArray importedFields = (PdfArray) imported.acroFormDict
				.get(FIELDS_KEY);
		if (importedFields == null || importedFields.size() == 0) {
			return;
		}

		PdfArray parentFields = (PdfArray) acroFormDict.get(FIELDS_KEY);
		// If this form has no fields yet, the whole imported Fields array is imported as one
		// reference and replaces the entry. No field objects are created in this branch.
		if (parentFields == null || parentFields.size() == 0) {

			PdfReference ref = reader.importReference(null, importedFields, map);

			acroFormDict.put(FIELDS_KEY, ref);

		} else {

			// Otherwise, conflicting imported names are renamed first. Then each field dictionary
			// that has a reference is imported, appended and built. Entries without a reference
			// are skipped.
			renameAllFields(importedFields);
			for (int i = 0; i < importedFields.size(); i++) {
				PdfValue obj = importedFields.getItem(i);
				if (!(obj instanceof PdfDictionary)) {
					continue;
				}

				PdfDictionary fieldDict = (PdfDictionary) obj;
				PdfReference ref = fieldDict.getReference();
				if (ref != null) {
					ref = reader.importReference(ref, fieldDict, map);
					parentFields.add(ref);

					createField(ref, context, destinations);
				}
			}
		}
		
		PdfDictionary parentDR = getDrDict();
		PdfDictionary childDR = imported.getDrDict();
		// The imported DR is adopted as is when this form has none. Otherwise it is merged using
		// the same object map as the fields.
		if(childDR != null){
			if(parentDR == null){
				acroFormDict.set("DR", childDR);
			} else {
				parentDR.mergeFrom(childDR, map);
			}
		}
		
		// Only the DA entry is written here. getDefaultAppearance keeps returning the value held
		// before the merge.
		if(getDefaultAppearance() == null && imported.getDefaultAppearance() != null){
			acroFormDict.put("DA", new PdfString(imported.getDefaultAppearance()));
		}
	}

	public void addField(XRefReader reader, PdfReference ref, BaseFormField field)
			throws PDFException {

		// Make sure the field name is unique.

		String baseName = field.getFieldName();
		// The suffix is always applied to the original name, not stacked. If "Text" is taken the
		// field becomes "Text_1", and if that is taken too it becomes "Text_2".
		int counter = 1;
		while (fieldsByName.containsKey(field.getFieldName())) {
			field.setFieldName(baseName + "_" + counter);
			counter++;
		}

		// The field is registered in memory even when there is no acroform dictionary to update.
		fields.add(field);
		fieldsByName.putAll(field.getFieldTable());
		field.acroForm = this;

		if (acroFormDict == null) {
			return;
		}

		PdfArray fieldArray = (PdfArray) acroFormDict.get("Fields");
		if (fieldArray == null) {
			fieldArray = new PdfArray();
			acroFormDict.put("Fields", fieldArray);

		}

		// Move (and relink) any kids to the main object list in the acroform.
		// Then, recursively move the kids until the whole field hierarchy
		// has been added.

		// Old kids array is substituted with a new empty array. Old Array
		// will be discarded.
		relinkKids(ref, fieldArray, field.getDictionary());
		// Adding a signature field sets the signatures-exist bit and keeps any other bits.
		if (field instanceof SignatureFormField) {
			setSigFlags(getSigFlags() | FLAG_SIGNATURES_EXIST);
		}
	}

	/**
	 * Write this acroform to the specified outputstream as an Fdf
	 */
	public void writeFdf(OutputStream outputStream, String fileName, boolean exportEmpty, List fields)
			throws PDFException, IOException {
		PdfWriter writer = new PdfWriter(outputStream);

		// FDF Header
		writer.writeString("%FDF-1.2\n");

		// Object 1. Root
		writer.writeString("1 0 obj\n");

		writer.writeString("<< /FDF 2 0 R >>\n");

		writer.writeString("endobj\n");

		// Object 2. FDF
		writer.writeString("2 0 obj\n");
		writer.writeString("<< /Fields [");

		// Objects 1 and 2 are the root and the FDF dictionary, so exported fields are numbered
		// from 3. Both loops must apply the same shouldExport filter, or the references written
		// here will not match the objects written below. For example, three exported fields are
		// referenced as 3, 4 and 5.
		int obj = 3;
		for (int i = 0; i < fields.size(); i++) {
			BaseFormField field = (BaseFormField) fields.get(i);
			if (field.shouldExport(exportEmpty)) {
				writer.writeString(obj + " 0 R ");
				obj++;
			}
		}

		writer.writeString("]\n");

		if (!PdfUtil.isBlank(fileName)) {
			writer.writeString("/F (" + fileName + ")\n");
		}

		if (document != null) {
			String id1 = document.getFileOriginalID();
			String id2 = document.getFileModifiedID();

			// The ID array is written only when both identifiers are known.
			if (id1 != null && id2 != null) {
				writer.writeString("/ID [");
				writer.write(PdfString.encode(id1.getBytes(), true, true));
				writer.writeString(" ");
				writer.write(PdfString.encode(id2.getBytes(), true, true));
				writer.writeString("]\n");
			}
		}

		writer.writeString(">>\n");
		writer.writeString("endobj\n");

		obj = 3;
		for (int i = 0; i < fields.size(); i++) {

			BaseFormField field = (BaseFormField) fields.get(i);
			if (!field.shouldExport(exportEmpty))
				continue;

			writer.writeString(obj + " 0 obj\n");
			writer.writeString("<<\n");

			field.writeFieldHeader(writer);

			writer.writeString(">>\n");
			writer.writeString("endobj\n");
			obj++;
		}

		// Trailer
		writer.writeString("trailer\n");
		writer.writeString("<< /Root 1 0 R >>\n");
		writer.writeString("%%EOF\n");

		writer.flush();
	}

	/**
	 * Write the form as an XML file
	 */
	public void writeXml(OutputStream stream, boolean binary,
			boolean extendedFields) throws IOException {

		XmlNode flatRoot = new XmlNode("Root");

		if (fields != null && fields.size() > 0) {
			for (int i = 0; i < fields.size(); i++) {
				((BaseFormField) fields.get(i)).writeDataNode(flatRoot, binary);
			}
		} else if (xfaForm != null) {
			XmlNode data = xfaForm.getNode().getChild("xfa:data");
			if (data != null) {

				flatRoot = (XmlNode) data.getChildren().get(0);
			}
		}

		// A single top-level node is written without the Root wrapper.
		if (flatRoot.getChildren().size() == 1) {
			((XmlNode) flatRoot.getChildren().get(0)).write(stream);
		} else {
			flatRoot.write(stream);
		}
	}

	/**
	 * Set the default appearance for new annotations
	 */
	public void setDefaultAppearance(String af) {
		this.defaultAppearance = af;
		if (acroFormDict != null) {
			if (af != null) {
				acroFormDict.put("DA", new PdfString(af));
			} else {
				acroFormDict.remove("DA");
			}
		}
	}

	/**
	 * Write this acroform to the specified file as an xml file
	 */
	public void writeXmlFile(String fileName, boolean binary,
			boolean extendedFields) throws IOException {

		FileOutputStream stream = null;

		try {
			stream = new FileOutputStream(fileName);
			writeXml(stream, binary, extendedFields);

		} finally {

			if (stream != null) {
				stream.close();
			}
		}
	}

	public void commitXfa() throws PDFException {
		if (xfaForm != null) {
			xfaForm.commit();
		}
	}

	public void setQuadding(int quadding) {
		this.quadding = quadding;
	}

	/**
	 * Remove a form field from this acroform
	 */
	public void removeField(BaseFormField formField) throws PDFException {
		// Removes the field from the top-level list and its full name from the lookup table. In
		// the Fields array only the first entry that is the very same dictionary object is
		// removed.
		if (fields.contains(formField)) {
			fields.remove(formField);
		}

		if (formField.getFullFieldName() != null
				&& fieldsByName.containsKey(formField.getFullFieldName())) {
			fieldsByName.remove(formField.getFullFieldName());
		}

		if (acroFormDict == null) {
			return;
		}

		PdfArray fieldArray = (PdfArray) acroFormDict.get("Fields");
		if (fieldArray == null) {
			return;
		}

		for (int i = 0; i < fieldArray.size(); i++) {
			if (formField.getDictionary() == fieldArray.getItem(i)) {
				fieldArray.remove(i);

				return;
			}
		}
	}

	/**
	 * Write this acroform the specified outputstream as an xfdf
	 */
	public void writeXfdf(OutputStream outputStream, String fileName, boolean exportEmpty, List fields)
			throws PDFException {
		XmlNode doc = new XmlNode("xfdf");

		doc.setAttribute("xmlns", "http://ns.adobe.com/xfdf/");
		doc.setAttribute("xml:space", "preserve");

		try {

			if (!PdfUtil.isBlank(fileName)) {
				XmlNode f = new XmlNode("f");
				f.setAttribute("href", fileName);
				doc.addChild(f);
			}

			if (document != null) {
				XmlNode ids = new XmlNode("ids");

				String id0 = document.getFileOriginalID();
				if (id0 != null) {
					ids.setAttribute("original", PdfString.encode(id0.getBytes(), false, true));
				}

				String id1 = document.getFileModifiedID();
				if (id1 != null) {
					ids.setAttribute("modified", PdfString.encode(id1.getBytes(), false, true));
				}

				// The ids element is added only when at least one identifier exists.
				if (id0 != null || id1 != null) {
					doc.addChild(ids);
				}
			}

			XmlNode fieldsNode = new XmlNode("fields");
			doc.addChild(fieldsNode);

			for (int i = 0; i < fields.size(); i++) {

				BaseFormField field = (BaseFormField) fields.get(i);
				
				if (!field.shouldExport(exportEmpty))
					continue;
				
				field.writeNode(fieldsNode);
			}

			doc.write(outputStream);

		} catch (IOException e) {

			throw new PDFException("Error writing to outputstream ("
					+ e.getMessage() + ")");
		}
	}

	public PdfDictionary getDictionary() {
		return acroFormDict;
	}

	public boolean containsField(BaseFormField field) throws PDFException {
		if (acroFormDict == null) {
			return false;
		}

		PdfArray fields = (PdfArray) acroFormDict.get("Fields");
		if (fields == null || fields.size() <= 0) {
			return false;
		}

		for (int i = 0; i < fields.size(); i++) {
			// Matches by dictionary identity among top-level Fields entries only, so a kid field
			// is never found here.
			if (((PdfDictionary) fields.getItem(i)) == field.getDictionary()) {
				return true;
			}
		}
		return false;
	}

	public int getSigFlags() {
		return sigFlags;
	}

	@Override
	public void exportAsFDF(OutputStream outputStream, String fileName, boolean exportEmpty)
			throws PDFException, IOException {
		writeFdf(outputStream, fileName, exportEmpty, fields);
	}

	@Override
	public void exportAsFDF(String path, boolean exportEmpty)
			throws PDFException, IOException {
		FileOutputStream fos = new FileOutputStream(path);

		try {
			// The file reference written into the FDF is the source PDF's name relative to the
			// output file.
			exportAsFDF(fos, PdfFileUtil.relativeName(new File(path), document.getPDFSource()),
					exportEmpty);

		} finally {

			fos.close();
		}
	}

	@Override
	public void exportAsXDP(OutputStream out, String pdfHREF, boolean binary)
			throws PDFException, IOException {

		if (xfaForm == null) {
			throw new PDFException("No XFA form present.");
		}

		XmlNode root = new XmlNode("xdp:xdp");
		root.setAttribute("xmlns:xdp", "http://ns.adobe.com/xdp/");
		root.addChild(xfaForm.getNode());

		if (pdfHREF != null) {
			XmlNode pdf = new XmlNode("pdf");
			pdf.setAttribute("href", pdfHREF);
			pdf.setAttribute("xmlns", "http://ns.adobe.com/xdp/pdf/");
			root.addChild(pdf);
		}

		root.write(out);
	}

	@Override
	public void exportAsXDP(String path, boolean binary)
			throws PDFException, IOException {
		FileOutputStream fos = new FileOutputStream(path);

		exportAsXDP(fos, PdfFileUtil.relativeName(new File(path), document.getPDFSource()),
				binary);
		fos.close();
	}

	@Override
	public void exportAsXFDF(OutputStream outputStream, String pdfHRef, boolean exportEmpty)
			throws PDFException {

		writeXfdf(outputStream, pdfHRef, exportEmpty, fields);
	}

	@Override
	public void exportAsXFDF(String pathToSave, boolean exportEmpty)
			throws PDFException {

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(pathToSave);
			exportAsXFDF(fos,
					PdfFileUtil.relativeName(new File(pathToSave), document.getPDFSource()),
					exportEmpty);

		} catch (IOException e) {
			throw new PDFException("Error writing to file " + pathToSave + " ("
					+ e.getMessage() + ")");

		} finally {
			// Errors while closing are ignored, so they never replace the exception thrown inside
			// the try block.
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	/**
	 * @return the xfaForm
	 */
	public ValueSource getXfaForm() {
		return xfaForm;
	}

	@Override
	public Vector getCalculationOrder() {
		return calculationOrder;
	}

	@Override
	public FormField getField(String fullFieldName) {
		// A null name, or no lookup table, yields null.
		return fullFieldName != null && fieldsByName != null ? (BaseFormField) fieldsByName
				.get(fullFieldName) : null;
	}

	@Override
	public Vector<FormField> getFieldList() {
		// Returns a new vector of leaf fields. Containers are flattened away, so the caller may
		// modify the result freely.
		if (fields != null) {
			Vector fieldList = new Vector();
			for (int i = 0; i < fields.size(); i++) {
				BaseFormField ff = (BaseFormField) fields.get(i);
				if (ff instanceof ContainerField) {
					collectTerminalFields((ContainerField) ff, fieldList);
				} else {
					fieldList.add(ff);
				}
			}
			return fieldList;
		}
		return null;
	}

	@Override
	public Vector getSignatureFields() {
		Vector fields = getFieldList();
		Vector sigs = new Vector();
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i) instanceof SignatureFormField
					)
				sigs.add(fields.get(i));
		}
		// Returns null rather than an empty vector when there are no signature fields.
		return sigs.size() > 0 ? sigs : null;
	}

	public boolean hasSignedSignature() {
		boolean b = false;
		Vector fields = getFieldList();
		for (int i = 0; i < fields.size(); i++) {
			if (!(fields.get(i) instanceof SignatureFormField
					&& ((SignatureFormField) fields.get(i)).hasBeenSigned()))
				continue;
			b = true;
			break;
		}
		return b;
	}

	/**
	 * Indicates if the appearance streams of all widgets in this acroform
	 * should be updated automatically.
	 */
	public boolean getNeedAppearances() {
		return needAppearances;
	}

	@Override
	public void importFDF(InputStream inputStream) throws PDFException {
		try {
			PdfObjectParser fdfFile = new PdfObjectParser(inputStream);
			PdfDictionary root = fdfFile.parse();

			if (root == null) {
				throw new PDFException("Unable to parse document");
			}

			PdfDictionary catalog = (PdfDictionary) root.get("Root");
			PdfDictionary fdf = (PdfDictionary) catalog.get("FDF");
			if (fdf == null) {
				throw new PDFException("Invalid FDF File");
			}

			PdfArray fieldArray = (PdfArray) fdf
					.get(AcroFormImpl.FIELDS_KEY);
			if (fieldArray == null || fieldArray.size() <= 0) {
				return;
			}

			for (int i = 0; i < fieldArray.size(); i++) {
				PdfDictionary fieldVal = (PdfDictionary) fieldArray.getItem(i);

				// Each FDF field's T is treated as a full field name. Entries without a name, or
				// whose name matches no field, are logged and skipped.
				PdfString nameEntry = (PdfString) fieldVal.get("T");
				if (nameEntry == null || nameEntry.getText() == null) {
					AppLog.logWarning("Empty Name for Field " + (i + 1));
					continue;
				}

				BaseFormField b = (BaseFormField) getField(nameEntry.getText());

				if (b != null)
					b.applyDictionary(fieldVal);
				else
					AppLog.logWarning("Field not found: " + nameEntry.getText());
			}

		} catch (IOException ioe) {
			if (AppLog.isEnabled())
				ioe.printStackTrace();
			throw new PDFException("Error reading FDF document.");
		}
	}

	@Override
	public void importFDF(String inputPath) throws PDFException {
		try {
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(inputPath));
			importFDF(bis);
			bis.close();

		} catch (FileNotFoundException e) {
			throw new PDFException("File not found: " + inputPath);

		} catch (IOException e) {
			throw new PDFException("Error reading FDF file: " + inputPath);
		}
	}

	@Override
	public void importXDP(InputStream in) throws PDFException, IOException {
		if (xfaForm == null) {
			throw new PDFException("No XFA Form Present.");
		}

		XmlNode root = new XmlNode();
		try {
			root.read(in);
		} catch (XmlException e) {
			throw new PDFException(e.getMessage());
		}

		XmlNode datasets = root.getChild("xfa:datasets");
		if (datasets == null) {
			throw new PDFException("Invalid XDP data.");
		}

		// Datasets are loaded first so that each field's binding resolves against the new data.
		xfaForm.loadDatasets(datasets);

		// Apply the new data binding to each field

		Enumeration e = fieldsByName.elements();
		while (e.hasMoreElements()) {
			((BaseFormField) e.nextElement()).applyBinding(xfaForm);
		}
	}

	@Override
	public void importXDP(String inputPath) throws PDFException, IOException {
		FileInputStream in = new FileInputStream(inputPath);
		importXDP(in);
		in.close();
	}

	@Override
	public void importXFDF(XmlNode doc) throws PDFException {

		if (doc == null) {
			return;
		}

		XmlNode fieldsEl = doc.getChild(FIELDS_TAG);
		if (fieldsEl == null) {
			return;
		}

		Vector fields = fieldsEl.getChildren(FIELD_TAG);

		if (fields == null) {
			return;
		}

		// Only field elements directly under the fields element are visited. Their name attribute
		// is looked up as a full field name, and unknown names are ignored.
		for (int i = 0; i < fields.size(); i++) {
			XmlNode fieldEl = (XmlNode) fields.get(i);
			String fname = PdfUtil.toStringOrNull(fieldEl.getAttribute(NAME_TAG));
			if (fname != null) {
				BaseFormField field = (BaseFormField) getField(fname);
				if (field != null) {
					field.loadConfig(fieldEl);
				}

			}
		}

	}

	@Override
	public void importXFDF(InputStream inputStream) throws PDFException {
		try {

			XmlNode doc = new XmlNode();
			doc.read(inputStream);
			importXFDF(doc);

		} catch (XmlException e1) {

			throw new PDFException(e1.getMessage());

		} catch (IOException e) {

			throw new PDFException("Error reading from InputStream ("
					+ e.getMessage() + ")");
		}
	}

	@Override
	public void importXFDF(String inputPath) throws PDFException {
		try {
			XmlNode doc = new XmlNode();
			doc.read(new File(inputPath));
			importXFDF(doc);

		} catch (IOException e) {

			throw new PDFException("Error reading " + inputPath + "("
					+ e.getMessage() + ")");
		} catch (XmlException e1) {

			throw new PDFException(e1.getMessage());
		}
	}

	public PageResources getDrResources() throws PDFException {
		return createDrResources(acroFormDict);
	}

	public String getSourceName() {
		return document != null ? document.getPDFSource().getName() : null;
	}

	public PDFDocument getDocument() {
		return document;
	}

	public PdfDictionary getDrDict() throws PDFException {
		if (acroFormDict == null) {
			return null;
		}
		PdfValue dr = acroFormDict.get("DR");
		if (dr == null || !(dr instanceof PdfDictionary)) {
			return null;
		}
		return (PdfDictionary) dr;
	}

	/**
	 * @return a Vector of BaseFormField in Acroform
	 */
	public Vector<BaseFormField> getAllFields() {
		Vector<BaseFormField> allFields = new Vector<BaseFormField>();

		// Each top-level field is followed by whatever its collectTabOrder adds, giving the same
		// order the XFA tab path uses.
		for (int i = 0; i < fields.size(); i++) {
			BaseFormField field = (BaseFormField) fields.get(i);
			allFields.add(field);
			field.collectTabOrder(allFields);
		}

		return allFields;
	}

	/**
	 * Returns quadding
	 */
	public int getQuadding() {
		return quadding;
	}

	/**
	 * 
	 * @return raw fields
	 */
	public Vector getRawFields() {
		return fields;
	}
	
	public void refreshAppearances(){
		Vector fields = getFieldList();
		for(int i=0;i<fields.size();i++){
			BaseFormField field = (BaseFormField)fields.get(i);
			// Only fields that have both a value node and a config node, and use global binding,
			// are reloaded. A failure on one field is printed and the rest are still processed.
			if(field.valueNode == null || field.configNode == null)
				continue;
			if(!field.isGlobalBinding())
				continue;
			try {
				field.loadFromNodes(field.valueNode, field.configNode);
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void resetFields() throws PDFException {
		// Only top-level fields are reset directly.
		for(int i=0;i<fields.size();i++){
			((BaseFormField)fields.get(i)).reset();
		}
	}
}
