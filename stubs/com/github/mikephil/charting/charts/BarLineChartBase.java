/* Stand-in for the MPAndroidChart 3.0.3 API, which no registry here serves: it keeps what the app gives it and draws a plain placeholder. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

public abstract class BarLineChartBase<T extends ChartData<?>> extends View {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String noDataText = "";
    private T data;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(36f);
    }

    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public XAxis getXAxis() { return xAxis; }
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public T getData() { return data; }
    public String getNoDataText() { return noDataText; }

    public void setNoDataText(String text) { noDataText = text; invalidate(); }
    public void setNoDataTextColor(int color) { paint.setColor(color); }
    /**
     * Tap and drag highlighting, double-tap zoom, drag friction, the visible range and the
     * viewport moves below are all ignored here, while MPAndroidChart applies each of them to
     * touch handling and the viewport.
     */
    public void setHighlightPerTapEnabled(boolean enabled) { }
    public void setHighlightPerDragEnabled(boolean enabled) { }
    public void setDoubleTapToZoomEnabled(boolean enabled) { }
    public void setDragDecelerationFrictionCoef(float coef) { }
    public void setVisibleXRange(float min, float max) { }
    public void moveViewToX(float x) { }
    public void fitScreen() { }
    public void notifyDataSetChanged() { invalidate(); }
    public void clear() { data = null; invalidate(); }
    public void setData(T data) { this.data = data; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            canvas.drawText(noDataText, 16f, getHeight() / 2f, paint);
        } else {
            canvas.drawColor(Color.rgb(240, 240, 240));
        }
    }
}
