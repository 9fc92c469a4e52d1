/*
 * Rescales each component's samples through its decode range, overwriting the arrays in place, and
 * then passes the rows and the color sink to the wrapped filter.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.color.ColorConverter;
import com.solvalio.android.pdfViewer.images.reader.RowFilter;

public class DecodeRangePainter implements RowFilter{
	
	private RowFilter inner;
	private double[] decodeArray;
	private float maxValue;
	
	public DecodeRangePainter(double[] decodeArray, int maxValue, RowFilter inner){
		this.inner = inner;
		this.decodeArray = decodeArray;
		this.maxValue = maxValue;
	}

	@Override
	public ColorConverter getSink() {
		return inner.getSink();
	}

	@Override
	public void drawRows(int row, int[][] ds, Canvas canvas, Paint paint, ColorConverter converter) {
		for (int ix = 0; ix < ds.length; ix++){
			double min = decodeArray[ix*2];
			double max = decodeArray[ix*2 + 1];
			for (int pix = 0; pix < ds[ix].length; pix++){
				// The sample divided by maxValue gives a fraction that is mapped onto [min, max]
				// and times 255. The decode array needs two entries per component. With maxValue
				// 255 and range [1, 0], 255 becomes 0 and 0 becomes 255.
				ds[ix][pix] = (int)(255 * ((ds[ix][pix]/maxValue) * (max - min) + min));
			}
		}
		inner.drawRows(row, ds, canvas, paint, converter);
	}

}
