/* Stand-in for the MPAndroidChart 3.0.3 API, which no registry here serves: it keeps what the app gives it and draws a plain placeholder. */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class MarkerView extends RelativeLayout {
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setOffset(float x, float y) { }
    public void refreshContent(Entry e, Highlight highlight) { }
}
