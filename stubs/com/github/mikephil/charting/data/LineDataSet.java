/* Stand-in for the MPAndroidChart 3.0.3 API, which no registry here serves: it keeps what the app gives it and draws a plain placeholder. */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    public enum Mode { CUBIC_BEZIER }

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setDrawCircles(boolean enabled) { }
    public void setCircleColor(int color) { }
    public void setCircleRadius(float radius) { }
    public void enableDashedLine(float lineLength, float spaceLength, float phase) { }
    public void setMode(Mode mode) { }
    public void setCubicIntensity(float intensity) { }
}
