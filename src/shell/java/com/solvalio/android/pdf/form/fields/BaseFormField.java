package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.util.PdfUtil;

/**
 * Build shell, not the real class: src/main/java holds BaseFormField.java, which pom.xml excludes until the forms
 * issue brings it into the build. Until then this gives the actions the member they call, with the real class's
 * body; that issue deletes it.
 */
public abstract class BaseFormField implements FormField {

	public static String buildFullName(PdfDictionary dict) throws PDFException {
		String parentName = null;
		String partialName;
		if (dict.get("T") != null) {
			partialName = ((PdfString) dict.get("T")).getText();
		} else {
			partialName = null;
		}
		if (dict.get("Parent") != null) {
			parentName = buildFullName((PdfDictionary) dict.get("Parent"));
		}
		StringBuffer buffer = new StringBuffer();
		boolean hasParentName = false;
		if (!PdfUtil.isBlank((Object) parentName)) {
			buffer.append(parentName);
			hasParentName = true;
		}
		if (partialName != null) {
			if (hasParentName) {
				buffer.append(".");
			}
			buffer.append(partialName);
		}
		return buffer.toString();
	}
}
