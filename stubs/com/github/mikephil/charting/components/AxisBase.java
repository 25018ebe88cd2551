/* Stand-in for the MPAndroidChart 3.0.3 API, which no registry here serves: it keeps what the app gives it and draws a plain placeholder. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private IAxisValueFormatter valueFormatter;

    public void setDrawGridLines(boolean enabled) { }
    public void setGranularity(float granularity) { }
    public void setAxisMaximum(float max) { }
    public void setValueFormatter(IAxisValueFormatter f) { valueFormatter = f; }
    public IAxisValueFormatter getValueFormatter() { return valueFormatter; }
}
