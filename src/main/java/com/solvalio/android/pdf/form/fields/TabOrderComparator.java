package com.solvalio.android.pdf.form.fields;

import com.solvalio.android.pdf.annotations.markup.FormWidget;

import java.util.Comparator;

/**
 * Orders a page's widgets by its /Tabs: rows (R) top to bottom then left to right, columns (C) left to right then
 * top to bottom.
 */
class TabOrderComparator implements Comparator {
	private final String tabOrder;

	TabOrderComparator(String tabOrder) {
		this.tabOrder = tabOrder;
	}

	/**
	 * Only R and C call for sorting; any other value, or null, does not.
	 */
	static boolean needsSort(String tabOrder) {
		return "R".equals(tabOrder) || "C".equals(tabOrder); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public int compare(Object a, Object b) {
		FormWidget w1 = (FormWidget) a;
		FormWidget w2 = (FormWidget) b;
		// Sorts ascending by the rectangles' top, then by left. The other key breaks ties, and
		// widgets equal in both compare as 0.
		int byRow = Float.compare(w1.getRectangle().top, w2.getRectangle().top);
		int byColumn = Float.compare(w1.getRectangle().left, w2.getRectangle().left);
		if ("C".equals(tabOrder)) { //$NON-NLS-1$
			return byColumn != 0 ? byColumn : byRow;
		}
		return byRow != 0 ? byRow : byColumn;
	}
}
