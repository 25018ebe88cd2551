/*
 * Maps chart axis values to labels by truncating the value to an index. For example, 2.7 yields
 * labels[2], and -0.5 truncates to 0 and yields labels[0]. Null labels or out-of-range indices
 * yield an empty string.
 */
package ru.alrolor.bp.util;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class IndexedAxisFormatter implements IAxisValueFormatter
{
	private String[] labels;

	public IndexedAxisFormatter(String[] strings)
	{
		labels = strings;
	}

	@Override
	public String getFormattedValue(float value, AxisBase axis)
	{
		int i = (int)value;
		return labels != null && i >= 0 && i < labels.length ? labels[i] : "";
	}
}
